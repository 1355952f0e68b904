/*
 * Serves an in-memory byte array to Android media APIs as a MediaDataSource, copying each
 * requested range into the caller's buffer.
 */
package com.example.flutter_pag_plugin;

import android.media.MediaDataSource;

public class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        int available = data.length - (int) position;
        int readSize = Math.min(size, available);
        // At or past the end of the array, -1 tells the media framework that no bytes remain.
        if (readSize <= 0) {
            return -1;
        }
        System.arraycopy(data, (int) position, buffer, offset, readSize);
        return readSize;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {
    }
}
