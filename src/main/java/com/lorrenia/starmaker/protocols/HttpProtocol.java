/*
 * Streams an HTTP or HTTPS resource through the shared STBaseProtocol state. getInputStream opens
 * a connection and records the content length in mStreamSize, and open stores and marks the
 * stream. read copies bytes into a heap ByteBuffer while advancing mCurPosition, and seek either
 * rewinds or reopens the stream before skipping forward. open must run first, since read and seek
 * fail while mInputStream is null. Failures come back as IStreamProtocol error codes or a null
 * stream instead of exceptions.
 */
package com.lorrenia.starmaker.protocols;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class HttpProtocol extends STBaseProtocol {

    /**
     * Connect timeout in milliseconds; it limits only establishing the connection, not later
     * reads.
     */
    private final int DEFAULT_TIME_OUT = 8000;
    private String mUriString;

    public HttpProtocol() {

    }

    public HttpProtocol(String uriString) {
        mUriString = uriString;
    }

    @Override
    public int open(String uriString) {
        // A URI passed to the constructor takes precedence; the argument is used only when none
        // was set.
        if (TextUtils.isEmpty(mUriString)) {
            mUriString = uriString;
        }
        mInputStream = getInputStream(mUriString);
        if (mInputStream == null) {
            return ERROR_OPEN;
        }
        try {
            if (mInputStream.markSupported()) {
                // getInputStream must have run first, because it sets mStreamSize, which becomes
                // the mark limit that the reset in seek relies on.
                mInputStream.mark((int) mStreamSize);
            }
        } catch (Exception e) {
            return ERROR_OPEN;
        }
        return SUCCESS;
    }

    @Override
    public InputStream getInputStream(String uriString) {
        URL url = null;
        try {
            url = new URL(uriString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection conn;
        try {
            URLConnection urlConn = url.openConnection();
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlConn);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        conn.setConnectTimeout(DEFAULT_TIME_OUT);
        InputStream is = null;
        try {
            is = conn.getInputStream();
            // getContentLength returns -1 when the server sends no length; the stream is still
            // returned in that case.
            mStreamSize = conn.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public int read(ByteBuffer buffer, int dstOffset, int byteCount) {
        if (mInputStream == null) {
            return ERROR_READ;
        }

        try {
            // clear resets only position and limit. Bytes go straight into the backing array, so a
            // direct buffer makes array() throw and the call returns ERROR_READ.
            buffer.clear();
            int remain = byteCount;
            int sum = 0;
            while (remain > 0) {
                int len = mInputStream.read(buffer.array(), buffer.arrayOffset() + dstOffset, remain);
                // A short stream ends the loop early: asking for 4096 bytes when 1500 remain
                // returns 1500, and the next call returns 0.
                if (len <= 0) {
                    return sum;
                }
                dstOffset += len;
                remain -= len;
                mCurPosition += len;
                sum += len;
            }
            return sum;
        } catch (Exception e) {
            e.printStackTrace();
            return ERROR_READ;
        }
    }

    @Override
    public int seek(long offset, int whence) {
        if (mInputStream == null) {
            return ERROR_SEEK;
        }
        try {
            long streamOffset = getSeekPosition(offset, whence);
            long skip = streamOffset - mCurPosition;
            // Moving backwards, for example from 500 to 200, gives a skip of -300, so the stream
            // is rewound to 0 and skip becomes 200.
            if (skip < 0) {
                if (mInputStream.markSupported()) {
                    mInputStream.reset();
                } else {
                    mInputStream.close();

                    mInputStream = getInputStream(mUriString);
                    if (mInputStream == null) {
                        return ERROR_SEEK;
                    }
                }
                mCurPosition = 0;
                skip = streamOffset;
            }

            // whence 2 asks only for the resolved position, no skipping
            if (whence == 2) {
                return (int) streamOffset;
            }

            do {
                long skipLen = mInputStream.skip(skip);
                if (skipLen <= 0 && skip > 0) {
                    // skip() made no progress, so one byte is read to tell a pause from the end.
                    if (mInputStream.read() < 0) {
                        return ERROR_SEEK;
                    }
                    skipLen = 1;
                }
                mCurPosition += skipLen;
                skip -= skipLen;
            }
            while (skip > 0);

            return (int) mCurPosition;
        } catch (Exception e) {
            return ERROR_SEEK;
        }
    }
}
