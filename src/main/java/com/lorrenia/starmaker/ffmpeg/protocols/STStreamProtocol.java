/*
 * Picks a concrete protocol for each URL through STStreamProtocolFactory and passes every call on
 * to it. Until open succeeds, or after close, each method returns its own code: -1 from open when
 * the factory returns nothing, -2 from getSize, -3 from read and -4 from seek. These codes let the
 * caller tell which call found no protocol.
 */
package com.lorrenia.starmaker.ffmpeg.protocols;

import java.nio.ByteBuffer;

public class STStreamProtocol implements IStreamProtocol {
    private static final String TAG = "STStreamProtocol";

    private IStreamProtocol streamProtocol;

    @Override
    public int open(String url) {
        // Replaces any earlier delegate without closing it, so the caller should call close before
        // opening a new URL.
        streamProtocol = STStreamProtocolFactory.create(url);
        if (streamProtocol == null) {
            return -1;
        }
        return streamProtocol.open(url);
    }

    @Override
    public long getSize() {
        if (streamProtocol != null) {
            return streamProtocol.getSize();
        }
        return -2;
    }

    @Override
    public int read(ByteBuffer buf, int size, int respectCount) {
        if (streamProtocol != null) {
            int count = streamProtocol.read(buf, size, respectCount);
            // A count of -1 from the delegate is reported as 0; every other value passes through
            // unchanged.
            return count == -1 ? 0 : count;
        }
        return -3;
    }

    @Override
    public int seek(long offset, int whence) {
        if (streamProtocol != null) {
            return streamProtocol.seek(offset, whence);
        }
        return -4;
    }

    @Override
    public void close() {
        if (streamProtocol != null) {
            streamProtocol.close();
            // Clearing the delegate makes later calls return the no-protocol codes and makes a
            // second close do nothing.
            streamProtocol = null;
        }
    }
}
