/*
 * Static helpers that choose camera settings from what a device reports: a camera id by facing, a
 * preview size by aspect ratio and area, and the fps range nearest a wanted rate. The size pickers
 * read getSupportedPreviewSizes from the passed Camera.Parameters, then sort or filter that list
 * and return a candidate or null. VideoCamera's setup calls getBestMatchPreviewSize and
 * getSuitablePreviewFps. The nested Size class is a mutable width/height pair that the best-match
 * search refines in place while it scans.
 */
package com.lorrenia.stvideosdk.core.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraUtils {

    private static final String TAG = "CameraUtils";

    public static final int WIDTH_VGA = 640;
    public static final int HEIGHT_VGA = 480;

    public static final int DEFAULT_HEIGHT_VGA = 480;

    /**
     * 根据type 判断前置摄像头还是后置摄像头
     *
     * @param bFront true 前置 false 后置
     */
    public static int getTheCameraId(boolean bFront) {
        // Walks camera ids from 0 upward and returns the first one with a matching facing, so with
        // two front cameras only the lower id is ever returned. -1 means no camera has that
        // facing, which includes a device with zero cameras.
        final int type = bFront ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraCount;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == type) {
                return camIdx;
            }
        }
        return -1;
    }

    /**
     * Get the optimal size for the supported preview input size and preview
     * width and height
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters, int targetWidth,
            int targetHeight) {
        final float ASPECT_TOLERANCE = 0.05F;//宽高比容差
        Log.d("Alan", "targetWidth = " + targetWidth + "--->>>targetHeight = " + targetHeight
                + "--->>> targetHeight" + targetHeight);
        // Null parameters or a non-positive target return null before the size list is read; this
        // also keeps minEdge above zero for the division below.
        if (parameters == null || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes == null) {
            return null;
        }

        //升序排列
        Collections.sort(sizes, new Comparator<Camera.Size>() {

            // Orders by short edge, then by the sum of both edges: 640x480, 960x720, 1280x720,
            // 1280x960 come out in that order.
            @Override public int compare(Camera.Size lhs, Camera.Size rhs) {

                int shortEdgeLhs = Math.min(lhs.width, lhs.height);
                int shortEdgeRhs = Math.min(rhs.width, rhs.height);
                if (shortEdgeLhs == shortEdgeRhs) {
                    return lhs.width + lhs.height - (rhs.width + rhs.height);
                }
                return shortEdgeLhs - shortEdgeRhs;
            }
        });

        Camera.Size optimalSize = null;

        final int maxEdge = Math.max(targetWidth, targetHeight);
        final int minEdge = Math.min(targetWidth, targetHeight);

        // The target ratio is long edge over short edge, so 720x1280 and 1280x720 both give 1.78.
        // It is compared with each size's width over height, and closeness is then measured
        // between the size's height and the short edge.
        final float targetRatio = (float) maxEdge / minEdge;

        float minHeightDiff = Float.MAX_VALUE;

        for (Camera.Size optsize : sizes) {
            final float ratio = (float) optsize.width / optsize.height;

            Log.d("Alan", "size.width = " + optsize.width + "--->>>size.height = " + optsize.height
                    + "--->>> ratio = " + ratio);

            // A size is skipped if its width/height differs from the target by more than 0.05;
            // against 1.78, 1280x720 (1.78) passes and 1280x960 (1.33) does not.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // Sizes are ascending, so once a match exists, a matching size taller than minEdge
            // that is no closer than the best so far means later ones can only be farther.
            if (optimalSize != null) {
                //已经达到当前比例的最大值
                if (optsize.height > minEdge && optsize.height - minEdge >= minHeightDiff) {
                    break;
                }
            }
            // Strict less-than keeps the earlier size on a tie. Example: for target 1280x720 over
            // 640x480, 960x540, 1280x720 and 1920x1080, the 640x480 size is skipped for its ratio.
            // Then 960x540 (diff 180) and 1280x720 (diff 0) are taken in turn, and 1920x1080 ends
            // the loop because 360 ≥ 0.
            if (Math.abs(optsize.height - minEdge) < minHeightDiff) {
                optimalSize = optsize;
                minHeightDiff = Math.abs(optsize.height - minEdge);
            }
        }

        // When no size fits the ratio tolerance, the ratio is dropped and the size whose height is
        // nearest minEdge wins; null remains only for an empty size list.
        if (null == optimalSize) {
            minHeightDiff = Float.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - minEdge) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - minEdge);
                }
            }
        }

        return optimalSize;
    }

    /**
     * 找到满足条件的1：1尺寸
     *
     * @param parameters params
     */
    public static Camera.Size getSquarePreviewSize(Camera.Parameters parameters) {
        if (parameters == null) {
            return null;
        }

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes == null) {
            return null;
        }
        //升序排列
        Collections.sort(sizes, new Comparator<Camera.Size>() {

            @Override public int compare(Camera.Size lhs, Camera.Size rhs) {

                int shortEdgeLhs = Math.min(lhs.width, lhs.height);
                int shortEdgeRhs = Math.min(rhs.width, rhs.height);
                if (shortEdgeLhs == shortEdgeRhs) {
                    return lhs.width + lhs.height - (rhs.width + rhs.height);
                }
                return shortEdgeLhs - shortEdgeRhs;
            }
        });

        for (Camera.Size size : sizes) {

            Log.d("Alan", "size.width = " + size.width + "--->>>size.height = " + size.height);

            // Returns the first size in short-edge order whose short edge reaches HEIGHT_VGA
            // (480), i.e. the smallest such size. Only the short edge is tested, so 640x480 comes
            // back ahead of 720x720; null means no size reaches 480.
            int shortEdge = Math.min(size.width, size.height);
            if (shortEdge >= HEIGHT_VGA) {
                return size;
            }
        }
        return null;
    }

    /**
     * Lower scores are better. The ratio offset is multiplied by 20 before squaring, so a 1%
     * ratio miss costs the same as a 20% area miss (0.2² = 0.04).
     */
    public static double getScreenRating(Camera.Size size, double wantedRatio, double wantedArea) {
        double ratio = (double) (size.width) / size.height;
        double area = (double) (size.height) * (size.width);

        double ratioOffset = getNormalizedOffset(ratio, wantedRatio);
        double areaOffset = getNormalizedOffset(area, wantedArea);

        // Both offsets are relative (x/x0 − 1), so sizes 10% too large and 10% too small score the
        // same. Example: 1280x720 against ratio 4/3 and area 921600 has a ratio offset of 0.333
        // and an area offset of 0, scoring (6.67)² ≈ 44.4. A zero wantedRatio or wantedArea
        // divides by zero, giving an infinite or NaN score.
        return Math.pow(ratioOffset * 20, 2) + Math.pow(areaOffset, 2);
    }

    private static double getNormalizedOffset(double x, double x0) {
        return (x / x0 - 1.0);
    }

    public static int[] getSuitablePreviewFps(int preferFps, List<int[]> fpsList) {
        int distance = Integer.MAX_VALUE;
        int[] suitableFpsRange = null;
        // Camera fps ranges are in frames per second times 1000, so 30 becomes 30000 before
        // comparing.
        int preferFpsInMs = preferFps * 1000;
        if (fpsList != null && fpsList.size() > 0) {
            suitableFpsRange = fpsList.get(0);
            // Distance is the sum of the gaps at both ends: for 30 fps, [15000, 30000] scores
            // 15000 and [30000, 30000] scores 0, so the fixed range wins. Ties keep the earlier
            // range, and a null or empty list returns null.
            for (int[] range : fpsList) {
                int tmpDistance = Math.abs(range[0] - preferFpsInMs) + Math.abs(
                        range[1] - preferFpsInMs);
                if (tmpDistance < distance) {
                    distance = tmpDistance;
                    suitableFpsRange = range;
                }
            }
        }
        return suitableFpsRange;
    }

    /**
     * 找到与请求比例相匹配的预览大小
     * 1.找到满足条件的尺寸
     * 2.尺寸升序排列
     * 3.找到满足条件最大并且和请求的size大小最近的尺寸
     */
    public static Size getBestMatchPreviewSize(Camera.Parameters parameters, int surfaceWidth,
            int surfaceHeight, int requestWidth, int requestHeight) {
        Log.d("Alan",
                "targetWidth = " + surfaceWidth + ", targetHeight = " + surfaceHeight + ", ratio = "
                        + surfaceWidth * 1.0f / surfaceHeight + ", defaultWidth = " + requestWidth
                        + ", defaultHeight = " + requestHeight);
        if (parameters == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return null;
        }

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes == null) {
            return null;
        }

        Size goodSize = null;
        Size minimalSize;
        // The request size fixes the wanted aspect ratio and the minimum area, while the surface
        // size only serves as the area bound for choosing among the candidates.
        float ratio = requestWidth * 1.0f / requestHeight;

        List<Camera.Size> filterSizes = new ArrayList<>();
        // maxSize tracks the largest supported size of any ratio whose area is strictly below the
        // surface area. It is consulted only when both filtered candidates below come out empty.
        Size maxSize = new Size(0, 0);
        for (Camera.Size size : sizes) {
            Log.d("Alan", "size.width = " + size.width + "--->>>size.height = " + size.height);
            if (size.width * size.height < surfaceWidth * surfaceHeight
                    && size.width * size.height > maxSize.getPixels()) {
                maxSize.update(size.width, size.height);
            }
            // A kept size must match the request ratio to two truncated decimals (see
            // isTargetRatio) and have at least the request's area.
            if (!isTargetRatio(size, ratio)) {
                continue;
            }
            if (size.width * size.height < requestHeight * requestWidth) {
                continue;
            }
            filterSizes.add(size);
        }

        // Sizes whose width or height is not a multiple of 4 are dropped after the ratio filter,
        // e.g. 854x480 goes because 854 % 4 = 2.
        Iterator<Camera.Size> pictureSizeIterator = filterSizes.iterator();
        //只保留宽高都是4的倍数的尺寸
        while (pictureSizeIterator.hasNext()) {
            Camera.Size size = pictureSizeIterator.next();
            if (size.width % 4 != 0 || size.height % 4 != 0) {
                pictureSizeIterator.remove();
            }
        }

        //升序排列
        Collections.sort(filterSizes, new Comparator<Camera.Size>() {

            // Sorted by area ascending through compareInt instead of subtracting the areas.
            @Override public int compare(Camera.Size lhs, Camera.Size rhs) {

                return compareInt(lhs.width * lhs.height, rhs.width * rhs.height);
            }
        });

        // With no candidate left, the requested size is returned as is, whether or not the camera
        // lists it.
        if (filterSizes.isEmpty()) {
            return new Size(requestWidth, requestHeight);
        }

        //找到满足条件中最接近目标大小并且是最大的size
        minimalSize = null;
        int surfacePixels = surfaceWidth * surfaceHeight;

        for (Camera.Size size : filterSizes) {
            Log.d("Alan", "supportSizeList()--->>>size.width = " + size.width + "--->>>size.height = "
                    + size.height);
            int pixels = size.width * size.height;
            // One pass keeps two candidates: goodSize, the largest filtered size within the
            // surface area, and minimalSize, the smallest one above it. Example: surface 1280x720
            // (921600 pixels) and request 640x480 leave 640x480, 960x720 and 1280x960. Of these,
            // 640x480 and 960x720 fit, so 960x720 is returned.
            if (pixels <= surfacePixels) {
                if (goodSize == null) {
                    goodSize = new Size(size.width, size.height);
                } else {
                    if (pixels > goodSize.getPixels()) {
                        goodSize.update(size.width, size.height);
                    }
                }
            } else {
                if (minimalSize == null) {
                    minimalSize = new Size(size.width, size.height);
                } else {
                    if (pixels < minimalSize.getPixels()) {
                        minimalSize.update(size.width, size.height);
                    }
                }
            }
        }

        // goodSize is preferred. After it come the smallest filtered size larger than the surface,
        // then maxSize, then the request size.
        if (goodSize == null) {
            if (minimalSize != null) {
                goodSize = minimalSize;
            } else if (maxSize.getPixels() > 0) {
                goodSize = new Size(0, 0);
                goodSize.update(maxSize.width, maxSize.height);
            } else {
                //没有符合条件size，直接采用默认大小
                goodSize = new Size(requestWidth, requestHeight);
            }
        }

        Log.d("Alan",
                "final_size()--->>>size.width = " + goodSize.width + "--->>>size.height = " + goodSize.height);

        return goodSize;
    }

    /**
     * Mutable width/height pair; update overwrites it in place, so the search can refine one
     * object rather than allocate one per candidate.
     */
    public static class Size {

        public int width;
        public int height;

        public Size(int w, int h) {
            width = w;
            height = h;
        }

        public void update(int w, int h) {
            width = w;
            height = h;
        }

        /**
         * 尺寸面积 pixels
         */
        public int getPixels() {
            return width * height;
        }

    }

    public static boolean isTargetRatio(Camera.Size size, float ratio) {
        // Both ratios are scaled by 100 and truncated before comparing. So 1280x720 (177.7) and a
        // 16:9 request both become 177, and 640x480 matches 4:3 at 133. Ratios that differ only
        // from the third decimal on count as equal.
        return (int) (size.width * 100.0F / size.height) == (int) (ratio * 100.0F);
    }

    //int版本的比较大小
    public static int compareInt(int a, int b) {
        // Returns -1, 0 or 1 by comparison rather than subtraction, so large areas cannot overflow
        // the result.
        if (a < b) {
            return -1;
        } else if (a == b) {
            return 0;
        } else {
            return 1;
        }
    }
}
