/*
 * Letterboxes a tightly packed RGBA frame into a target size. It scales by the smaller axis ratio
 * and copies nearest-neighbour samples into a centered region. The borders are left at zero. A
 * caller may pass an earlier output buffer for reuse, and ResizeResult returns the buffer together
 * with its dimensions.
 */
package com.lorrenia.detector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 专门处理Detector输入RGBA图像的尺寸转换。
 * 按比例缩放到目标尺寸内并居中，其余部分以零值填充，保持图像比例不失真。
 */
final class DetectorImageBufferResizer {

    private DetectorImageBufferResizer() {
    }

    /**
     * Expects sourceBuffer to hold at least sourceWidth*sourceHeight*4 bytes row by row with no
     * padding, since indices are derived from sourceWidth alone.
     */
    static ResizeResult resizeRgbaBufferToTarget(ByteBuffer sourceBuffer,
                                                 int sourceWidth,
                                                 int sourceHeight,
                                                 int targetWidth,
                                                 int targetHeight,
                                                 ByteBuffer reuseBuffer) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }
        if (sourceBuffer == null) {
            throw new IllegalArgumentException("sourceBuffer is null");
        }

        ((Buffer) sourceBuffer).rewind();

        // At equal sizes the result is the rewound source buffer itself, not reuseBuffer, so it is
        // not a separate copy.
        if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            return new ResizeResult(sourceBuffer, sourceWidth, sourceHeight);
        }

        int outputSize = targetWidth * targetHeight * 4;
        ByteBuffer outputBuffer = reuseBuffer;
        // A reuse buffer is kept only when its capacity matches exactly; otherwise a new direct
        // buffer is allocated.
        if (outputBuffer == null || outputBuffer.capacity() != outputSize) {
            outputBuffer = ByteBuffer.allocateDirect(outputSize);
        }
        ((Buffer) outputBuffer).clear();
        for (int i = 0; i < outputSize; i++) {
            outputBuffer.put((byte) 0);
        }

        // Example: 1280x720 into 640x640 gives scale min(0.5, 0.889)=0.5. That makes a 640x360
        // region with offsetX 0 and offsetY 140, and srcY = y*720/360 = 2y.
        float scale = Math.min(
                (float) targetWidth / (float) sourceWidth,
                (float) targetHeight / (float) sourceHeight);
        // Math.max keeps at least one row and one column when a very thin source would round to
        // zero.
        int scaledWidth = Math.max(1, Math.round(sourceWidth * scale));
        int scaledHeight = Math.max(1, Math.round(sourceHeight * scale));

        int offsetX = (targetWidth - scaledWidth) / 2;
        int offsetY = (targetHeight - scaledHeight) / 2;

        // 最近邻采样
        for (int y = 0; y < scaledHeight; y++) {
            int srcY = Math.min(sourceHeight - 1, y * sourceHeight / scaledHeight);
            int dstY = offsetY + y;
            for (int x = 0; x < scaledWidth; x++) {
                int srcX = Math.min(sourceWidth - 1, x * sourceWidth / scaledWidth);
                int dstX = offsetX + x;
                int srcIndex = (srcY * sourceWidth + srcX) * 4;
                int dstIndex = (dstY * targetWidth + dstX) * 4;

                // Absolute get and put leave both buffer positions unchanged.
                outputBuffer.put(dstIndex, sourceBuffer.get(srcIndex));
                outputBuffer.put(dstIndex + 1, sourceBuffer.get(srcIndex + 1));
                outputBuffer.put(dstIndex + 2, sourceBuffer.get(srcIndex + 2));
                outputBuffer.put(dstIndex + 3, sourceBuffer.get(srcIndex + 3));
            }
        }
        ((Buffer) outputBuffer).rewind();
        return new ResizeResult(outputBuffer, targetWidth, targetHeight);
    }

    static final class ResizeResult {
        final ByteBuffer buffer;
        final int width;
        final int height;

        ResizeResult(ByteBuffer buffer, int width, int height) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
        }
    }
}
