/*
 * Adapts a subclass's InputStream to IStreamProtocol's open, read, seek, size and position calls.
 * open keeps the URI so seek can open the stream again, since a plain stream only moves forward.
 * mCurPosition counts the bytes read or skipped since the stream was last opened, and both
 * getPosition and seek work from it.
 */
package com.lorrenia.starmaker.protocols;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A protocol over an {@link InputStream} that the subclass opens: sequential reads, and seeks by
 * skipping (backwards by opening the stream again).
 */
public abstract class STBaseProtocol implements IStreamProtocol {
    protected InputStream mInputStream;
    protected long mCurPosition;
    protected long mStreamSize = -1;
    private String mBaseUriString;

    /**
     * Opens the stream of the URI, or null when it can't be opened.
     */
    protected abstract InputStream getInputStream(String uriString);

    @Override
    public int open(String uriString) {
        mBaseUriString = uriString;
        mCurPosition = 0;
        mInputStream = getInputStream(uriString);
        if (mInputStream == null) {
            return ERROR_OPEN;
        }
        // The size is measured only while it is still unknown; once set, later opens keep that
        // value.
        if (mStreamSize < 0) {
            try {
                mStreamSize = mInputStream.available();
            } catch (IOException e) {
                return ERROR_OPEN;
            }
        }
        return SUCCESS;
    }

    @Override
    public long getSize() {
        if (mInputStream == null || mStreamSize < 0) {
            return ERROR_GET_SIZE;
        }
        return mStreamSize;
    }

    @Override
    public long getPosition() {
        return mInputStream == null ? IStreamProtocol.super.getPosition() : mCurPosition;
    }

    @Override
    public int read(ByteBuffer buffer, int dstOffset, int byteCount) {
        if (mInputStream == null) {
            return ERROR_READ;
        }
        try {
            int sum = 0;
            while (sum < byteCount) {
                // buffer.array() needs a heap buffer; a buffer without a backing array throws,
                // which is caught and reported as ERROR_READ.
                int len = mInputStream.read(buffer.array(), buffer.arrayOffset() + dstOffset + sum, byteCount - sum);
                // End of stream (-1) or no progress stops the loop, so the result can be shorter
                // than byteCount, and is 0 at the end.
                if (len <= 0) {
                    break;
                }
                sum += len;
                mCurPosition += len;
            }
            return sum;
        } catch (Exception e) {
            return ERROR_READ;
        }
    }

    /**
     * Target position of a seek: whence 0 from the start, 1 from the current position, 2 from
     * the end.
     */
    protected long getSeekPosition(long offset, int whence) {
        switch (whence) {
            case 1:
                return mCurPosition + offset;
            case 2:
                return mStreamSize + offset;
            default:
                return offset;
        }
    }

    @Override
    public int seek(long offset, int whence) {
        if (mInputStream == null) {
            return ERROR_SEEK;
        }
        try {
            long target = getSeekPosition(offset, whence);
            if (target < 0) {
                return ERROR_SEEK;
            }
            // A backward seek reopens the stream and skips from 0. For example, at position 100,
            // seek(-30, 1) reopens and skips 70.
            if (target < mCurPosition) {
                mInputStream.close();
                mInputStream = getInputStream(mBaseUriString);
                mCurPosition = 0;
                if (mInputStream == null) {
                    return ERROR_SEEK;
                }
            }
            while (mCurPosition < target) {
                long skipped = mInputStream.skip(target - mCurPosition);
                // skip may move less than asked; a return of 0 or less, as at the end of the
                // stream, ends the loop where skipping stopped.
                if (skipped <= 0) {
                    break;
                }
                mCurPosition += skipped;
            }
            // The result is the position reached, which is less than the target when the stream
            // ended first.
            return (int) mCurPosition;
        } catch (Exception e) {
            return ERROR_SEEK;
        }
    }

    @Override
    public void close() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
            // Cleared so that later reads and seeks return errors and getPosition falls back to
            // the IStreamProtocol default.
            mInputStream = null;
        }
    }
}
