/*
 * Accepts URIs prefixed with SCHEME, strips that prefix, and on open forwards every call to a
 * protocol chosen by STStreamProtocolFactory. Before open and after close the delegate is null, so
 * each call returns its error code instead.
 */
package com.lorrenia.starmaker.protocols;

import android.text.TextUtils;

import java.nio.ByteBuffer;

public class STStreamProtocol implements IStreamProtocol, Cloneable {
    private static final String TAG = "STStreamProtocol";
    public static final String SCHEME = "stmedia:";
    private IStreamProtocol streamProtocol;

    /**
     * Builds the form that open expects, so "/a.mp4" becomes "stmedia:/a.mp4"; null or empty input
     * gives null.
     */
    public static String getStreamProtocolScheme(String pathUrl) {
        if (TextUtils.isEmpty(pathUrl)) {
            return null;
        }
        return SCHEME + pathUrl;
    }

    @Override
    public int open(String uriString) {
        // replace drops every occurrence of SCHEME, not only a leading one.
        uriString = uriString.replace(SCHEME, "");
        streamProtocol = STStreamProtocolFactory.create(uriString);
        if (streamProtocol == null) {
            return ERROR_OPEN;
        }
        return streamProtocol.open(uriString);
    }

    @Override
    public long getSize() {
        if (streamProtocol != null) {
            return streamProtocol.getSize();
        }
        return ERROR_GET_SIZE;
    }

    @Override
    public long getPosition() {
        if (streamProtocol != null) {
            return streamProtocol.getPosition();
        }
        return IStreamProtocol.super.getPosition();
    }

    @Override
    public int read(ByteBuffer buffer, int dstOffset, int byteCount) {
        if (streamProtocol != null) {
            int length = streamProtocol.read(buffer, dstOffset, byteCount);
            // A delegate's -1 is reported as 0, the end-of-stream value that the interface
            // promises.
            if (length == -1) {
                return 0;
            } else {
                return length;
            }
        }
        return ERROR_READ;
    }

    @Override
    public int seek(long offset, int whence) {
        if (streamProtocol != null) {
            return streamProtocol.seek(offset, whence);
        }
        return ERROR_SEEK;
    }

    @Override
    public void close() {
        if (streamProtocol != null) {
            streamProtocol.close();
            // Nulling the delegate makes later calls fail with error codes, makes a second close
            // do nothing, and lets open pick a new delegate.
            streamProtocol = null;
        }
    }
}
