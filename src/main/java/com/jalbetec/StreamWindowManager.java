/*
 * Assigns on-screen slots to stream windows and converts slot constants into rectangles for
 * full-screen, split/PK, multi-connection, multi-PK, private-call and 6/9/12-cell grid layouts.
 * Each instance keeps a uid-keyed map of SubWindowModel entries, and the slot-picking methods read
 * each stored index to choose between slot 0 and slot 1. The static rectangle methods ignore the
 * map. They take tile sizes from fixed tables in base units and scale them to the full window size
 * from getFullWindowWidth/getFullWindowHeight, which use an external override when one is set and
 * otherwise the screen metrics. Several layout methods call getGridStreamRectByIndex or
 * getStreamRectByIndex for base rectangles and then scale the result.
 */
package com.jalbetec;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StreamWindowManager {
    /**
     * One entry per uid; adding a model whose uid is already present replaces the old entry.
     * HashMap iteration order is unspecified, so the slot loops that depend on "the last
     * non-creator entry visited" can give different answers when several such entries exist.
     */
    protected Map<String, SubWindowModel> mMapSubWindowModel = new HashMap<String, SubWindowModel>();

    //占位
    public static final int INVALID_SLOT = -2;

    //PK主播索引
    public static final int PK_LEFT_STREAMER_SLOT = 20;
    public static final int PK_RIGHT_STREAMER_SLOT = 21;
    /**
     * Multi-PK slots 40 to 43 are read by getMultiPkMcuRectByIndex, getMultiPkStreamerRectByIndex,
     * getMultiPkStreamRectByIndex and getMultiPkRectByIndex, which lay out 2, 3 or 4 streams as
     * two columns.
     */
    public static final int MULTI_PK_STREAMER_HOST_SLOT = 40;
    public static final int MULTI_PK_STREAMER_1_SLOT = 41;
    public static final int MULTI_PK_STREAMER_2_SLOT = 42;
    public static final int MULTI_PK_STREAMER_3_SLOT = 43;

    //1v1私密通话成员索引
    public static final int MCU_PRIVATE_CALL_LEFT_STREAMER_SLOT = 30;
    public static final int MCU_PRIVATE_CALL_RIGHT_STREAMER_SLOT = 31;

    //互动直播主播索引
    public static final int MUlTI_CONN_FIRST_SECONDARY_STREAMER_SLOT = 0;
    /**
     * Slots 0 and 1 are the only values getStreamerSlot and checkValidInPublishEx hand out for
     * video, and mainStreamerGetRectByindex stacks them as two square tiles, slot 1 directly above
     * slot 0.
     */
    public static final int MUlTI_CONN_SECOND_SECONDARY_STREAMER_SLOT = 1;
    //连麦主播索引
    public static final int SPLIT_CONN_MAIN_STREAMER_SLOT = 10;
    public static final int SPLIT_CONN_SECONDARY_STREAMER_SLOT = 11;
    //游戏成员索引
    public static final int GAME_STREAMER_SLOT = 2000;
    //全屏主播索引
    public static final int FULL_SCREEN_MAIN_STREAMER_SLOT = -1;

    //6宫格、9宫格索引归为大格子类
    public static final int MUlTI_GRID_6_CONN_MAIN_0_STREAMER_SLOT = 600;
    /**
     * Grid slot values are the grid size times 100 plus the cell position, so 600 to 605 are the
     * six cells of the 6-cell grid, with cell 0 spanning two rows and two columns in
     * getGridStreamRectByIndex.
     */
    public static final int MUlTI_GRID_6_CONN_SECONDARY_1_STREAMER_SLOT = 601;
    public static final int MUlTI_GRID_6_CONN_SECONDARY_2_STREAMER_SLOT = 602;
    public static final int MUlTI_GRID_6_CONN_SECONDARY_3_STREAMER_SLOT = 603;
    public static final int MUlTI_GRID_6_CONN_SECONDARY_4_STREAMER_SLOT = 604;
    public static final int MUlTI_GRID_6_CONN_SECONDARY_5_STREAMER_SLOT = 605;


    /**
     * In the 9-cell grid, cells 900 to 908 run row by row, three to a row. Each row is 182 base
     * units high in getGridStreamRectByIndex, except the last, which is 180.
     */
    public static final int MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT = 900;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT = 901;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT = 902;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT = 903;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT = 904;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT = 905;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT = 906;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT = 907;
    public static final int MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT = 908;

    //12宫格索引归为小格子类
    public static final int MUlTI_GRID_12_CONN_MAIN_0_STREAMER_SLOT = 1200;
    /**
     * In the 12-cell grid, cells 1200 to 1211 run row by row, four to a row, over three rows of
     * 180 base units, against the 720-unit width of MCU_GRID_12_BASE_W.
     */
    public static final int MUlTI_GRID_12_CONN_SECONDARY_1_STREAMER_SLOT = 1201;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_2_STREAMER_SLOT = 1202;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_3_STREAMER_SLOT = 1203;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_4_STREAMER_SLOT = 1204;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_5_STREAMER_SLOT = 1205;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_6_STREAMER_SLOT = 1206;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_7_STREAMER_SLOT = 1207;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_8_STREAMER_SLOT = 1208;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_9_STREAMER_SLOT = 1209;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_10_STREAMER_SLOT = 1210;
    public static final int MUlTI_GRID_12_CONN_SECONDARY_11_STREAMER_SLOT = 1211;


    //主播数量上下限
    public static final int STREAMER_MIN_COUNT = 1;
    /**
     * getStreamerSlot stops handing out video slots to new uids once the map holds
     * STREAMER_MAX_COUNT entries, creator included.
     */
    public static final int STREAMER_MAX_COUNT = 3;

    public static final String TAG = "StreamWindowManager";

    //宽
    public static final float MCU_BASE_W = 352.0f;
    //高
    public static final float MCU_BASE_H = 640.0f;

    //MCU相对基准尺寸 - 大格子
    public static float MCU_GRID_TOP_RATIO = 0.17916666f;
    /**
     * MCU_GRID_TOP is 172, which equals MCU_GRID_BASE_H (960) times MCU_GRID_TOP_RATIO. Both are
     * non-final, and assigning one does not update the other. getGridStreamRectByIndex reads
     * MCU_GRID_TOP on each call, while mainStreamerGetRectByindex reads the ratio.
     */
    public static float MCU_GRID_TOP = 172.0f;
    //宽
    public static final float MCU_GRID_BASE_W = 544.0f;
    //高
    private static final float MCU_GRID_BASE_H = 960.0f;

    //MCU相对基准尺寸 - 小格子
    public static float MCU_GRID_12_TOP_RATIO = 0.179164070f;
    /**
     * 229.33 is MCU_GRID_12_BASE_H (1280) times MCU_GRID_12_TOP_RATIO. getGridStreamRectByIndex
     * truncates it to 229 before adding the row offsets 0, 180 or 360.
     */
    public static float MCU_GRID_12_TOP = 229.33f;
    //宽
    public static final float MCU_GRID_12_BASE_W = 720.0f;
    //高
    private static final float MCU_GRID_12_BASE_H = 1280.0f;

    //切片相关
    public static final float SLICING_BASE_W = 360.0f;
    public static final float SLICING_BASE_H = 640.0f;
    public static final float SLICING_GRID_9_TOP_RATIO = 0.17916666f;
    public static final float SLICING_GRID_12_TOP_RATIO = 0.17916407f;
    public static final float SLICING_VC_304 = 304.0f;
    public static final float SLICING_VC_260 = 252.0f;
    public static final float SLICING_VC_233 = 233.0f;
    public static final float SLICING_VC_444 = 444.0f;
    public static final float SLICING_VC_98 = 98.0f;
    public static final float SLICING_VC_130 = 98.0f;
    public static final float SLICING_VC_10 = 0.0f;

    public static final float MCU_SLICING_W_RATIO = 0.9777778f;
    public static final float MCU_SLICING_H_RATIO = 1.0f;
    public static final float MCU_VC_304 = 304.0f;
    public static final float MCU_VC_260 = 246.4f;
    public static final float MCU_VC_233 = 233.0f;
    public static final float MCU_VC_444 = 444.0f;
    public static final float MCU_VC_98 = 95.82222f;
    public static final float MCU_VC_130 = 98.0f;
    public static final float MCU_VC_10 = 0.0f;

    //分别的大小比例尺
    public static final float MCU_VC_SCALE_W = 0.27222222f;
    /**
     * MCU_VC_SCALE_W sets the side of the square tiles for multi-connection slots 0 and 1 as a
     * fraction of the window width. A 1000-pixel-wide window gives 272-pixel tiles.
     */
    public static final float MCU_VC_SCALE_H = 0.153125f;

    //左上角点坐标基准点位置比例尺
    public static final float MCU_VC_SCALE_X = 0.7f;
    /**
     * The multi-connection tiles start at 70 percent of the window width. With the offset at 0,
     * nothing is added to the slot 0 top.
     */
    public static final float MCU_VC_SCALE_OFFSET = 0.0f;

    //主播放大
    public static final float MCU_MAIN_STREAMER_SCALE_Y1 = 0.3640625f;
    //连麦主播
    public static final float MCU_SECONDARY_STREAMER_SCALE_Y1 = 0.475f;

    public static final float MCU_PK_STREAMER_W_H_RATIO = 1.3913044f;
    /**
     * 95 of 640 matches the 95-unit top that getStreamRectByIndex and getPkStreamRectByIndex use
     * when offsetFromLeft is false.
     */
    public static final float MCU_PK_TOP_RATIO = 95.0f / 640.0f;

    public static final float MCU_MULTI_PK_WIDTH = 720.0f;
    public static final float MCU_MULTI_PK_HEIGHT = 640.0f;
    /**
     * 1.125 is 720 divided by 640. getMultiPkStreamerRectByIndex divides the window width by this
     * ratio to get the canvas height in pixels, so the 720x640 canvas keeps its shape when scaled.
     */
    public static final float MCU_MULTI_PK_W_H_RATIO = 1.125f;

    public static final float MCU_SPLIT_CONNECT_STREAMER_W_H_RATIO = 1.3913044f;
    public static final float MCU_SPLIT_CONNECT_TOP_RATIO = 95.0f / 640.0f;

    /**
     * Zero or any negative value means no override, and the getters then fall back to the screen
     * metrics. These fields are static, so every instance and every static layout method shares
     * them.
     */
    private static int externalFullWindowWidth = 0;
    private static int externalFullWindowHeight = 0;

    /**
     * A slot record for one uid. index holds the slot value that the slot-picking methods read;
     * only whether it equals 0 matters to their alternation loop.
     */
    public static class SubWindowModel {
        public String uid;
        public int index;
        public boolean isVideo;
        public int role;
        public SurfaceView surfaceView = null;
        public boolean useTextureView;

        public TextureView textureView = null;
        public SurfaceHolder.Callback surfaceHolderCallback = null;
        public ViewTreeObserver.OnGlobalLayoutListener textureLayoutListener = null;
        public MixStreamSlotInfo.Layout layout = null;

        public SubWindowModel() {
        }

        /**
         * role, the view fields, layout and useTextureView keep their Java defaults (0, null,
         * false).
         */
        public SubWindowModel(String uid, int index, boolean isVideo) {
            this.uid = uid;
            this.index = index;
            this.isVideo = isVideo;
            this.surfaceView = null;
        }

        public SubWindowModel(String uid, int index, boolean isVideo, SurfaceView surfaceV) {
            this.uid = uid;
            this.index = index;
            this.isVideo = isVideo;
            this.surfaceView = surfaceV;
        }
    }

    /**
     * The constructor takes top, left, width, height in that order. Values are in base units or in
     * pixels, depending on which method built the rectangle.
     */
    static public class CRect {
        public int top;
        public int left;
        public int width;
        public int height;

        public CRect(int top, int left, int width, int height) {
            this.top = top;
            this.left = left;
            this.width = width;
            this.height = height;
        }

        /**
         * Reads the full window size at call time, so the result follows any external override set
         * before the call.
         */
        public void resetFullWindow() {
            AMSLog.i(TAG, "resetFullWindow");
            this.top = 0;
            this.left = 0;
            this.width = getFullWindowWidth();
            this.height = getFullWindowHeight();
        }

        /**
         * Builds a JSON object string with the four integer fields, in the form
         * {"top":..,"left":..,"width":..,"height":..}.
         */
        public String toString() {
            return "{\"" + "top" + "\":" + top + ",\"" + "left" + "\":" + left + ",\"" + "width" + "\":" + width + ",\"" + "height" + "\":" + height + "}";
        }
    }

    /**
     * Float version of CRect, needed where multi-PK rows split an odd height, for example 253 / 2
     * = 126.5 in getMultiPkStreamRectByIndex.
     */
    static public class CRectFloat {
        public float top;
        public float left;
        public float width;
        public float height;

        public CRectFloat(float top, float left, float width, float height) {
            this.top = top;
            this.left = left;
            this.width = width;
            this.height = height;
        }

        public void resetFullWindow() {
            AMSLog.i(TAG, "resetFullWindow");
            this.top = 0;
            this.left = 0;
            this.width = getFullWindowWidth();
            this.height = getFullWindowHeight();
        }

        public String toString() {
            return "{\"" + "top" + "\":" + top + ",\"" + "left" + "\":" + left + ",\"" + "width" + "\":" + width + ",\"" + "height" + "\":" + height + "}";
        }
    }

    /**
     * isReused is true only when checkValidInPublishEx finds the uid already stored. slotIndex
     * starts at 0 and stays 0 when no branch assigns it.
     */
    public static class ConfigResult {
        public boolean isReused = false;
        public int slotIndex;
    }

    /**
     * The Context argument is not stored. creatorId is the uid that the slot loops skip when
     * choosing between slot 0 and slot 1.
     */
    public StreamWindowManager(Context context, String creatorId) {
        mCreatorId = creatorId;
    }


    /**
     * Reads windowModel.uid, so a null model throws NullPointerException. A later add with the
     * same uid overwrites the earlier model.
     */
    public void addSubWindowModel(SubWindowModel windowModel) {
        mMapSubWindowModel.put(windowModel.uid, windowModel);
    }

    public boolean containsKey(String uid) {
        if (mMapSubWindowModel != null) {
            return mMapSubWindowModel.containsKey(uid);
        } else {
            return false;
        }
    }

    public int getSubWindowModelSize() {
        if (mMapSubWindowModel != null) {
            return mMapSubWindowModel.size();
        } else {
            return 0;
        }
    }

    /**
     * Logs only when either value changes but always stores both. Passing 0 or a negative value
     * clears the override, so the getters go back to the screen size.
     */
    public static void setExternalFullWindowSize(int width, int height) {
        if (externalFullWindowWidth != width || externalFullWindowHeight != height) {
            AMSLog.i(TAG, "setExternalFullWindowSize width:" + width + " height:" + height);
        }
        externalFullWindowWidth = width;
        externalFullWindowHeight = height;
    }

    public static void setExternalFullWindowWidth(int width) {
        if (externalFullWindowWidth != width) {
            AMSLog.i(TAG, "setExternalFullWindowWidth width:" + width);
        }
        externalFullWindowWidth = width;
    }

    public static void setExternalFullWindowHeight(int height) {
        if (externalFullWindowHeight != height) {
            AMSLog.i(TAG, "setExternalFullWindowHeight height:" + height);
        }
        externalFullWindowHeight = height;
    }

    /**
     * Re-reads SystemUtils on every call without an override, so rotation or resize is picked up.
     * An override of, for example, 720 is returned unchanged regardless of the screen.
     */
    public static int getFullWindowWidth() {
        if (externalFullWindowWidth <= 0) {
            return SystemUtils.getScreenWidth();
        } else {
            return externalFullWindowWidth;
        }
    }

    /**
     * Without an override, the height comes from the display metrics of the context that
     * SystemUtils holds. That context must be available before any layout method runs.
     */
    public static int getFullWindowHeight() {
        if (externalFullWindowHeight <= 0) {
            return SystemUtils.getContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            return externalFullWindowHeight;
        }
    }

    public void removeSubWindowModel(String uid) {
        mMapSubWindowModel.remove(uid);
    }

    public void clear() {
        mMapSubWindowModel.clear();
    }

    /**
     * Returns null for a uid that has never been added or that has been removed.
     */
    public SubWindowModel getSubWindowByUID(String uid) {
        return mMapSubWindowModel.get(uid);
    }

    /**
     * The key set is a live view of the map: it reflects later adds and removes, and removing a
     * key from it removes that entry.
     */
    public Set<String> getKeys() {
        return mMapSubWindowModel.keySet();
    }

    /**
     * Returns a slot for a uid. Video gets 0 or 1 from the alternation loop, subject to the
     * capacity check. Non-video gets the stored index, and any uid not in the map ends with
     * INVALID_SLOT on every path.
     */
    public int getStreamerSlot(String uid, boolean isVideo) {
        int index = StreamWindowManager.INVALID_SLOT;
        if (isVideo) {
            // A slot is handed out only for a uid already stored, or while the map holds fewer
            // than STREAMER_MAX_COUNT entries. A new uid in a full map gets INVALID_SLOT.
            if (mMapSubWindowModel.containsKey(uid) || mMapSubWindowModel.size() < StreamWindowManager.STREAMER_MAX_COUNT) {
                //取与最后一个非创建者窗口相对的槽位
                index = 0;
                // The loop does not skip the uid being asked about. With {creator, A at index 0},
                // a new uid B gets 1, and asking for A itself also gives 1, because A is the last
                // non-creator visited. With only the creator stored, the result stays 0.
                for (SubWindowModel model : mMapSubWindowModel.values()) {
                    if (model.uid.equals(mCreatorId)) {
                        continue;
                    }
                    if (model.index == 0) {
                        index = 1;
                    } else {
                        index = 0;
                    }
                }
            }
        } else {
            // For an absent uid, a map of one entry or fewer sets -2, the INVALID_SLOT value. With
            // more entries, the lookup of the absent uid gives null, so index keeps its
            // INVALID_SLOT start value.
            if (!mMapSubWindowModel.containsKey(uid)) {
                if (mMapSubWindowModel.size() <= StreamWindowManager.STREAMER_MIN_COUNT) {
                    index = -2;//占位
                } else {
                    SubWindowModel subWindowModel = mMapSubWindowModel.get(uid);
                    if (subWindowModel != null) {
                        index = subWindowModel.index;
                    }
                }
            } else {
                SubWindowModel subWindowModel = mMapSubWindowModel.get(uid);
                if (subWindowModel != null) {
                    index = subWindowModel.index;
                }
            }
        }
        return index;
    }

    /**
     * Unlike getStreamerSlot, this method has no capacity check and reports through isReused
     * whether the uid already had a model. For video, a stored uid gets its own index back rather
     * than the alternated one.
     */
    public ConfigResult checkValidInPublishEx(String uid, boolean isVideo) {
        ConfigResult result = new ConfigResult();
        if (isVideo) {
            if (mMapSubWindowModel.containsKey(uid)) {
                result.isReused = true;
                result.slotIndex = mMapSubWindowModel.get(uid).index;
            } else {
                // Same alternation as getStreamerSlot: the slot opposite the index of the last
                // non-creator entry visited. With no non-creator entries, slotIndex keeps its
                // default of 0.
                for (SubWindowModel model : mMapSubWindowModel.values()) {
                    if (model.uid.equals(mCreatorId)) {
                        continue;
                    }
                    if (model.index == 0) {
                        result.slotIndex = 1;
                    } else {
                        result.slotIndex = 0;
                    }
                }
            }
        } else {
            // For non-video, the result is the stored index for a known uid; otherwise
            // INVALID_SLOT is set explicitly on each branch.
            if (!mMapSubWindowModel.containsKey(uid)) {
                if (mMapSubWindowModel.size() <= 1) {
                    result.slotIndex = StreamWindowManager.INVALID_SLOT;
                } else {
                    SubWindowModel model = mMapSubWindowModel.get(uid);
                    if (model != null) {
                        result.slotIndex = model.index;
                    } else {
                        result.slotIndex = StreamWindowManager.INVALID_SLOT;
                    }
                }
            } else {
                SubWindowModel subWindowModel = mMapSubWindowModel.get(uid);
                if (subWindowModel != null) {
                    result.slotIndex = subWindowModel.index;
                } else {
                    result.slotIndex = StreamWindowManager.INVALID_SLOT;
                }
            }
        }

        return result;
    }

    /**
     * Set only by the constructor. A null creator id would make the equals calls in the slot loops
     * return false, so every entry would count as non-creator.
     */
    String mCreatorId;

    /**
     * Only for audio: returns the first stored uid, in map iteration order, that is missing from
     * remoteUsers. Returns null for video or when every stored uid is present. remoteUsers must be
     * non-null when isVideo is false.
     */
    public String checkValidInViewer(Set<String> remoteUsers, boolean isVideo) {
        String uid = null;
        if (!isVideo) {
            for (SubWindowModel model : mMapSubWindowModel.values()) {
                if (!remoteUsers.contains(model.uid)) {
                    uid = model.uid;
                    break;
                }
            }
        }
        return uid;
    }

    /**
     * Converts a slot to a window rectangle in pixels. Split/PK slots get half-width columns,
     * multi-connection slots get stacked squares in the lower right, and grid slots are scaled
     * from the base table. Slots without a case, such as multi-PK, private-call or game slots,
     * return null.
     */
    public static CRect mainStreamerGetRectByindex(int index) {
        CRect rt = null;
        int windowWidth = StreamWindowManager.getFullWindowWidth();
        int windowHeight = StreamWindowManager.getFullWindowHeight();
        // Computed for every index but read only by the grid cases. For the split, PK and
        // multi-connection cases it is null and stays unused.
        CRect rect = getGridStreamRectByIndex(false, index);
        switch (index) {
            case StreamWindowManager.SPLIT_CONN_MAIN_STREAMER_SLOT:
            case StreamWindowManager.PK_LEFT_STREAMER_SLOT: {
                // With a 720x1280 window, the PK and split columns are top 176, width 360 (184 of
                // 368 is exactly half) and height 506, placed side by side.
                int top = (int) (windowHeight * 88.0 / 640.0);
                int left = 0;
                int width = (int) (windowWidth * 184.0 / 368.0);
                int height = (int) (253.0 * windowHeight / 640.0);
                rt = new CRect(top, left, width, height);
                break;
            }

            case StreamWindowManager.SPLIT_CONN_SECONDARY_STREAMER_SLOT:
            case StreamWindowManager.PK_RIGHT_STREAMER_SLOT: {
                int top = (int) (windowHeight * 88.0 / 640.0);
                int width = (int) (windowWidth * 184.0 / 368.0);
                int left = width;
                int height = (int) (253.0 * windowHeight / 640.0);
                rt = new CRect(top, left, width, height);
                break;
            }

            case StreamWindowManager.MUlTI_CONN_SECOND_SECONDARY_STREAMER_SLOT: {
                // Width 1000 and height 2000 with the default bottom margin of 220 give a
                // 272-pixel square. Slot 1 then has top 2000 - 220 - 272 - 272 = 1236.
                int width = (int) (windowWidth * StreamWindowManager.MCU_VC_SCALE_W);
                int height = width;
                int bottom = getStreamerConnectBottomMargin();
                // Slot 1 is placed one tile height above slot 0, so the two tiles touch with no
                // gap.
                int top = windowHeight - bottom - width - width;
                int left = (int) (windowWidth * StreamWindowManager.MCU_VC_SCALE_X);
                rt = new CRect(top, left, width, height);
                break;
            }

            case StreamWindowManager.MUlTI_CONN_FIRST_SECONDARY_STREAMER_SLOT: {
                int width = (int) (windowWidth * StreamWindowManager.MCU_VC_SCALE_W);
                int height = width;

                int bottom = getStreamerConnectBottomMargin();
                // Slot 0 rests on the bottom margin. The same 1000x2000 example gives top 2000 -
                // 220 - 272 = 1508, and adding MCU_VC_SCALE_OFFSET (0) changes nothing.
                int top = windowHeight - bottom - width;
                int left = (int) (windowWidth * StreamWindowManager.MCU_VC_SCALE_X);
                rt = new CRect(top + (int) (windowHeight * StreamWindowManager.MCU_VC_SCALE_OFFSET), left, width, height);
                break;
            }

            case FULL_SCREEN_MAIN_STREAMER_SLOT: {
                // The full-screen slot returns width and height of -1 instead of the window size.
                // Callers that need pixels use getPartMixStreamPosition, which returns the real
                // size.
                rt = new CRect(0, 0, -1, -1);
                break;
            }
            case MUlTI_GRID_6_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_1_STREAMER_SLOT: {
                // Width and height both scale by windowWidth / 544 so the cell keeps its aspect
                // ratio. For a 720x1280 window, grid 6 cell 0 (362x364) becomes 479x481 with top
                // (int)(1280 x 0.17916666) = 229. The table top is ignored, and the row comes from
                // the case group.
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_TOP_RATIO);
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_6_CONN_SECONDARY_3_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_5_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT: {
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                // Third-row cells sit two fixed row heights below the grid top. With width 720,
                // (int)(720 x 182 / 544) = 240, so the top is 229 + 480 = 709. This is not based
                // on the cell's own height, which is 180 here.
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_TOP_RATIO) + ((int) (windowWidth * 182 / StreamWindowManager.MCU_GRID_BASE_W)) * 2;
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT: {
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_TOP_RATIO);
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_6_CONN_SECONDARY_2_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT: {
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_BASE_W);
                // Second-row cells sit one cell height below the grid top, using the cell's own
                // scaled height (182 gives 240 at width 720).
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_TOP_RATIO) + height;
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_12_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_1_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_2_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_3_STREAMER_SLOT: {
                // The 12-cell grid scales by windowWidth / 720, so at a 720-pixel width each
                // 180-unit cell stays 180 pixels wide and high.
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_12_TOP_RATIO);
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_12_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_12_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_5_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_6_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_7_STREAMER_SLOT: {
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_12_TOP_RATIO) + height;
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_12_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }

            case MUlTI_GRID_12_CONN_SECONDARY_8_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_9_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_10_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_11_STREAMER_SLOT: {
                int width = (int) (rect.width * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                int height = (int) (rect.height * windowWidth / StreamWindowManager.MCU_GRID_12_BASE_W);
                // Third row of the 12-cell grid: two cell heights below the grid top, for example
                // 229 + 360 = 589 at 720x1280.
                int top = (int) (windowHeight * StreamWindowManager.MCU_GRID_12_TOP_RATIO) + height * 2;
                int left = (int) (windowWidth * rect.left / StreamWindowManager.MCU_GRID_12_BASE_W);
                rt = new CRect(top, left, width, height);
                break;
            }
        }
        return rt;
    }

    /**
     * Only the split-secondary slot is computed here, with the same formula as the PK/split right
     * column. Split-main, multi-connection, full-screen and grid slots delegate to
     * mainStreamerGetRectByindex. PK and other slots return null.
     */
    public static CRect secondaryStreamerGetRectByindex(int index) {
        CRect rect = null;
        int windowWidth = StreamWindowManager.getFullWindowWidth();
        int windowHeight = StreamWindowManager.getFullWindowHeight();
        switch (index) {
            case StreamWindowManager.SPLIT_CONN_SECONDARY_STREAMER_SLOT: {
                int top = (int) (windowHeight * 88.0 / 640.0);
                int width = (int) (windowWidth * 184.0 / 368.0);
                int left = width;
                int height = (int) (253.0 * windowHeight / 640.0);
                rect = new CRect(top, left, width, height);
                break;
            }

            //连麦场景时大主播 rect和size都一样，用主场景获取
            case StreamWindowManager.SPLIT_CONN_MAIN_STREAMER_SLOT: {
                rect = mainStreamerGetRectByindex(index);
                break;
            }
            //连麦场景时小主播 rect和size都一样，用主场景获取
            case StreamWindowManager.MUlTI_CONN_FIRST_SECONDARY_STREAMER_SLOT:
            case StreamWindowManager.MUlTI_CONN_SECOND_SECONDARY_STREAMER_SLOT: {
                rect = mainStreamerGetRectByindex(index);
                break;
            }
            case FULL_SCREEN_MAIN_STREAMER_SLOT: {
                rect = new CRect(0, 0, -1, -1);
                break;
            }
            case MUlTI_GRID_6_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_1_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_2_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_3_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_6_CONN_SECONDARY_5_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT:
            case MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_MAIN_0_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_1_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_2_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_3_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_4_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_5_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_6_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_7_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_8_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_9_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_10_STREAMER_SLOT:
            case MUlTI_GRID_12_CONN_SECONDARY_11_STREAMER_SLOT: {
                rect = mainStreamerGetRectByindex(index);
                break;
            }
        }
        return rect;
    }

    //根据索引获取流位置
    public static CRect getStreamRectByIndex(int streamId, boolean offsetFromLeft) {
        // Returns base-unit rectangles, not pixels: 352x640 for full screen, 96-unit squares for
        // slots 0 and 1, 176x253 columns for split/PK, and the grid table for anything else, which
        // is null for unknown slots.
        int left = offsetFromLeft ? 0 : 95;
        CRect streamRect;
        if (streamId == 0) {
            // Math.round(95.82222f) is 96, so slot 0 is at top 444 and left 246, and slot 1 is one
            // tile above at top 348.
            streamRect = new CRect(444, 246, Math.round(95.82222f), Math.round(95.82222f));
        } else if (streamId == 1) {
            streamRect = new CRect(444 - Math.round(95.82222f), 246, Math.round(95.82222f), Math.round(95.82222f));
        } else if (streamId == StreamWindowManager.FULL_SCREEN_MAIN_STREAMER_SLOT) {
            streamRect = new CRect(0, 0, (int) (StreamWindowManager.MCU_BASE_W), (int) (StreamWindowManager.MCU_BASE_H));
        } else if (streamId == StreamWindowManager.SPLIT_CONN_MAIN_STREAMER_SLOT || streamId == StreamWindowManager.PK_LEFT_STREAMER_SLOT) {
            // The first CRect argument is top, so the offset of 0 or 95 becomes the top, and the
            // columns differ only in left (0 or 176).
            streamRect = new CRect(left, 0, 176, 253);
        } else if (streamId == StreamWindowManager.SPLIT_CONN_SECONDARY_STREAMER_SLOT || streamId == StreamWindowManager.PK_RIGHT_STREAMER_SLOT) {
            streamRect = new CRect(left, 176, 176, 253);
        } else {
            streamRect = getGridStreamRectByIndex(offsetFromLeft, streamId);
        }
        return streamRect;
    }

    /**
     * Base-unit cells for the 6, 9 and 12 grids, in the 544 or 720 base width. With offsetFromLeft
     * true, the grid starts at top 0. With false, every top is shifted by (int)MCU_GRID_TOP or
     * (int)MCU_GRID_12_TOP. Unknown slots return null.
     */
    private static CRect getGridStreamRectByIndex(boolean offsetFromLeft, int index) {
        if (offsetFromLeft) {
            switch (index) {
                case MUlTI_GRID_6_CONN_MAIN_0_STREAMER_SLOT: {
                    return new CRect(0, 0, 362, 364);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_1_STREAMER_SLOT: {
                    return new CRect(0, 362, 182, 182);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_2_STREAMER_SLOT: {
                    return new CRect(182, 362, 182, 182);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_3_STREAMER_SLOT: {
                    return new CRect(364, 0, 182, 180);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_4_STREAMER_SLOT: {
                    return new CRect(364, 182, 180, 180);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_5_STREAMER_SLOT: {
                    return new CRect(364, 362, 182, 180);
                }
                case MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT: {
                    return new CRect(0, 0, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT: {
                    return new CRect(0, 182, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT: {
                    return new CRect(0, 364, 180, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT: {
                    return new CRect(182, 0, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT: {
                    return new CRect(182, 182, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT: {
                    return new CRect(182, 364, 180, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT: {
                    return new CRect(364, 0, 182, 180);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT: {
                    return new CRect(364, 182, 182, 180);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT: {
                    return new CRect(364, 364, 180, 180);
                }
                case MUlTI_GRID_12_CONN_MAIN_0_STREAMER_SLOT: {
                    return new CRect(0, 0, 180, 180);
                }
                case MUlTI_GRID_12_CONN_SECONDARY_1_STREAMER_SLOT:
                    return new CRect(0, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_2_STREAMER_SLOT:
                    return new CRect(0, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_3_STREAMER_SLOT:
                    return new CRect(0, 540, 180, 180);

                case MUlTI_GRID_12_CONN_SECONDARY_4_STREAMER_SLOT:
                    return new CRect(180, 0, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_5_STREAMER_SLOT:
                    return new CRect(180, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_6_STREAMER_SLOT:
                    return new CRect(180, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_7_STREAMER_SLOT:
                    return new CRect(180, 540, 180, 180);

                case MUlTI_GRID_12_CONN_SECONDARY_8_STREAMER_SLOT:
                    return new CRect(360, 0, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_9_STREAMER_SLOT:
                    return new CRect(360, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_10_STREAMER_SLOT:
                    return new CRect(360, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_11_STREAMER_SLOT:
                    return new CRect(360, 540, 180, 180);
            }
        } else {
            switch (index) {
                case MUlTI_GRID_6_CONN_MAIN_0_STREAMER_SLOT: {
                    // Same cells as the true branch, with each top moved down by 172 (the
                    // truncated MCU_GRID_TOP) for the 6 and 9 grids.
                    return new CRect((int) MCU_GRID_TOP, 0, 362, 364);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_1_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP, 362, 182, 182);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_2_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 182, 362, 182, 182);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_3_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 0, 182, 180);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_4_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 182, 180, 180);
                }
                case MUlTI_GRID_6_CONN_SECONDARY_5_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 362, 182, 180);
                }
                case MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP, 0, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP, 182, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP, 364, 180, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 182, 0, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 182, 182, 182, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 182, 364, 180, 182);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 0, 182, 180);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 182, 182, 180);
                }
                case MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_TOP + 364, 364, 180, 180);
                }
                case MUlTI_GRID_12_CONN_MAIN_0_STREAMER_SLOT: {
                    return new CRect((int) MCU_GRID_12_TOP + 0, 0, 180, 180);
                }
                case MUlTI_GRID_12_CONN_SECONDARY_1_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 0, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_2_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 0, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_3_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 0, 540, 180, 180);

                case MUlTI_GRID_12_CONN_SECONDARY_4_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 180, 0, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_5_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 180, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_6_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 180, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_7_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 180, 540, 180, 180);

                case MUlTI_GRID_12_CONN_SECONDARY_8_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 360, 0, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_9_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 360, 180, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_10_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 360, 360, 180, 180);
                case MUlTI_GRID_12_CONN_SECONDARY_11_STREAMER_SLOT:
                    return new CRect((int) MCU_GRID_12_TOP + 360, 540, 180, 180);
            }
        }
        return null;
    }

    /**
     * Only PK_LEFT gets the left column; any other id, including non-PK values, gets the column at
     * left 176.
     */
    public static CRect getPkStreamRectByIndex(int streamId, boolean offsetFromLeft) {
        int left = offsetFromLeft ? 0 : 95;
        CRect streamRect;
        if (streamId == StreamWindowManager.PK_LEFT_STREAMER_SLOT) {
            streamRect = new CRect(left, 0, 176, 253);
        } else {
            streamRect = new CRect(left, 176, 176, 253);
        }
        return streamRect;
    }

    /**
     * Positions on a 720x640 canvas made of two 360-wide columns. Counts 2 and 3 give the host the
     * full left column. Count 3 splits the right column at 320, and count 4 splits both columns.
     * Any other count returns null.
     */
    public static CRectFloat getMultiPkMcuRectByIndex(int streamId, int streamCount) {
        float width = 360.0f;
        float height = 640.0f;
        CRectFloat streamRect = null;
        // With two streams, any id other than the host goes to the right column. With three or
        // four, unmatched ids fall to the lower-right cell.
        if (streamCount == 2) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(0, 0, width, height);
            } else {
                streamRect = new CRectFloat(0, width, width, height);
            }
        } else if (streamCount == 3) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(0, 0, width, height);
            } else if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                streamRect = new CRectFloat(0, width, width, height / 2);
            } else {
                streamRect = new CRectFloat(height / 2, width, width, height / 2);
            }
        } else if (streamCount == 4) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(0, 0, width, height / 2);
            } else if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                streamRect = new CRectFloat(0, width, width, height / 2);
            } else if (streamId == MULTI_PK_STREAMER_2_SLOT) {
                streamRect = new CRectFloat(height / 2, 0, width, height / 2);
            } else {
                streamRect = new CRectFloat(height / 2, width, width, height / 2);
            }
        }
        return streamRect;
    }

    /**
     * Scales the 720x640 canvas rectangle to the window width. Width 1080 gives scaleX 1.5 and
     * scaleY (1080 / 1.125) / 640 = 1.5, so the count-4 host becomes top 0, left 0, width 540,
     * height 480.
     */
    public static CRect getMultiPkStreamerRectByIndex(int streamId, int streamCount) {
        float windowWidth = StreamWindowManager.getFullWindowWidth();
        float scaleX = windowWidth / MCU_MULTI_PK_WIDTH;
        float scaleY = (windowWidth / MCU_MULTI_PK_W_H_RATIO) / MCU_MULTI_PK_HEIGHT;

        CRectFloat mcuRect = getMultiPkMcuRectByIndex(streamId, streamCount);


        // streamCount must be 2, 3 or 4; otherwise mcuRect is null and this line throws
        // NullPointerException.
        int top = (int) (mcuRect.top * scaleY);
        int left = (int) (mcuRect.left * scaleX);
        int width = (int) (mcuRect.width * scaleX);
        int height = (int) (mcuRect.height * scaleY);
        return new CRect(top, left, width, height);
    }

    /**
     * Same column layout as getMultiPkMcuRectByIndex, but in 176x253 base units per column. The
     * offset of 0 or 95 goes into top, and split rows are 126.5 high, which is why a float
     * rectangle is used.
     */
    public static CRectFloat getMultiPkStreamRectByIndex(int streamId, int streamCount, boolean offsetFromLeft) {
        int left = offsetFromLeft ? 0 : 95;
        CRectFloat streamRect = null;
        if (streamCount == 2) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(left, 0, 176, 253);
            } else {
                streamRect = new CRectFloat(left, 176, 176, 253);
            }
        } else if (streamCount == 3) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(left, 0, 176, 253);
            } else if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                streamRect = new CRectFloat(left, 176, 176, 253 / 2.0f);
            } else {
                // The lower cell starts 126.5 units below the offset top, so with offsetFromLeft
                // false its top is 221.5.
                streamRect = new CRectFloat(left + 253 / 2.0f, 176, 176, 253 / 2.0f);
            }

        } else if (streamCount == 4) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                streamRect = new CRectFloat(left, 0, 176, 253 / 2.0f);
            } else if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                streamRect = new CRectFloat(left, 176, 176, 253 / 2.0f);
            } else if (streamId == MULTI_PK_STREAMER_2_SLOT) {
                streamRect = new CRectFloat(left + 253 / 2.0f, 0, 176, 253 / 2.0f);
            } else {
                streamRect = new CRectFloat(left + 253 / 2.0f, 176, 176, 253 / 2.0f);
            }
        }
        return streamRect;
    }

    /**
     * Two 352x640 base rectangles side by side. Only the left private-call slot starts at left 0;
     * any other id is placed at left 352.
     */
    public static CRect getPrivateCallStreamRectByIndex(int streamId) {
        CRect streamRect;
        if (streamId == StreamWindowManager.MCU_PRIVATE_CALL_LEFT_STREAMER_SLOT) {
            streamRect = new CRect(0, 0, (int) (StreamWindowManager.MCU_BASE_W), (int) (StreamWindowManager.MCU_BASE_H));
        } else {
            streamRect = new CRect(0, (int) (StreamWindowManager.MCU_BASE_W), (int) (StreamWindowManager.MCU_BASE_W), (int) (StreamWindowManager.MCU_BASE_H));
        }
        return streamRect;
    }

    /**
     * Pixel version of the multi-PK columns. Each column is half the window wide and 253/640 of
     * the window high, and the top is 88/640 of the window height unless a positive top is passed.
     * Unmatched ids or counts outside 2 to 4 get a zero-size rectangle at that top.
     */
    public static CRect getMultiPkRectByIndex(int streamId, int streamCount, int top) {
        int windowHeight = (int) (StreamWindowManager.getFullWindowHeight() * 253.0 / 640);
        int windowWidth = (int) (StreamWindowManager.getFullWindowWidth() * 184.0 / 368);
        CRect streamerRect = null;
        int left = 0;
        int width = 0;
        int height = 0;
        // With a 720x1280 window, the default top is 176, the column width 360 and the column
        // height 506. The count-4 lower row then starts at 176 + 253 = 429.
        int newTop = (int) (StreamWindowManager.getFullWindowHeight() * 88.0 / 640);

        // Zero or a negative top keeps the computed default, so 0 cannot be used to place the
        // layout at the very top.
        if (top > 0) {
            newTop = top;
        }

        if (streamCount == 2) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                left = 0;
                width = windowWidth;
                height = windowHeight;
                streamerRect = new CRect(newTop, left, width, height);
            } else {
                left = windowWidth;
                width = windowWidth;
                height = windowHeight;
                streamerRect = new CRect(newTop, left, width, height);
            }
        } else if (streamCount == 3) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                left = 0;
                width = windowWidth;
                height = windowHeight;
                streamerRect = new CRect(newTop, left, width, height);
            } else {
                if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                    left = windowWidth;
                    width = windowWidth;
                    height = windowHeight / 2;
                    streamerRect = new CRect(newTop, left, width, height);
                } else if (streamId == MULTI_PK_STREAMER_2_SLOT) {
                    left = windowWidth;
                    width = windowWidth;
                    height = windowHeight / 2;
                    // Integer halving drops the remainder: a column height of 507 gives 253-high
                    // cells, and the lower one starts 253 below newTop.
                    streamerRect = new CRect(newTop + height, left, width, height);
                }
            }
        } else if (streamCount == 4) {
            if (streamId == MULTI_PK_STREAMER_HOST_SLOT) {
                left = 0;
                width = windowWidth;
                height = windowHeight / 2;
                streamerRect = new CRect(newTop, left, width, height);
            } else {
                if (streamId == MULTI_PK_STREAMER_1_SLOT) {
                    left = windowWidth;
                    width = windowWidth;
                    height = windowHeight / 2;
                    streamerRect = new CRect(newTop, left, width, height);
                } else if (streamId == MULTI_PK_STREAMER_2_SLOT) {
                    left = 0;
                    width = windowWidth;
                    height = windowHeight / 2;
                    streamerRect = new CRect(newTop + height, left, width, height);
                } else if (streamId == MULTI_PK_STREAMER_3_SLOT) {
                    left = windowWidth;
                    width = windowWidth;
                    height = windowHeight / 2;
                    streamerRect = new CRect(newTop + height, left, width, height);
                } else {
                    left = 0;
                    width = windowWidth;
                    height = windowHeight / 2;
                    streamerRect = new CRect(newTop, left, width, height);
                }
            }
        }
        //未匹配的索引返回空尺寸
        if (streamerRect == null) {
            streamerRect = new CRect(newTop, 0, 0, 0);
        }
        return streamerRect;
    }

    /**
     * Uses only static window sizes, not instance state. PK_RIGHT gets the right half, and any
     * other index gets the left half. Both are 253/640 of the window high and start 88/640 down,
     * for example top 176, width 360, height 506 at 720x1280.
     */
    public CRect getPkRectByindex(int index) {
        int width = StreamWindowManager.getFullWindowWidth();
        int windowWidth = (int) (StreamWindowManager.getFullWindowWidth() * 184.0 / 368);
        int windowHeight = (int) (StreamWindowManager.getFullWindowHeight() * 253.0 / 640);
        CRect streamerRect = null;
        int left = 0;
        int top = 0;
        int height = 0;
        width = 0;
        top = (int) (StreamWindowManager.getFullWindowHeight() * 88.0 / 640);

        if (index == StreamWindowManager.PK_RIGHT_STREAMER_SLOT) {
            left = windowWidth;
        } else {
            left = 0;
        }
        width = windowWidth;
        height = windowHeight;
        streamerRect = new CRect(top, left, width, height);

        return streamerRect;
    }

    /**
     * A value of 0 or less makes the next getStreamerConnectBottomMargin call recompute the margin
     * from the current window height.
     */
    public static void setStreamerConnectBottomMargin(int streamerConnectBottomMargin) {
        StreamWindowManager.streamerConnectBottomMargin = streamerConnectBottomMargin;
    }

    private static int streamerConnectBottomMargin = 0;

    /**
     * Computes 11 percent of the window height on first use and stores it in the static field.
     * Later window-size changes are not picked up until setStreamerConnectBottomMargin is called
     * again. A height of 2000 gives 220.
     */
    private static int getStreamerConnectBottomMargin() {
        if (streamerConnectBottomMargin <= 0) {
            streamerConnectBottomMargin = (int) (StreamWindowManager.getFullWindowHeight() * 0.11);
        }
        return streamerConnectBottomMargin;
    }

    //用于多连麦大小
    public static CRect getViewerMultiConnStreamerPos(int index) {
        // Only multi-connection slots 0 and 1 are converted; every other index returns a zero
        // rectangle.
        CRect streamerRect = new CRect(0, 0, 0, 0);
        int width = StreamWindowManager.getFullWindowWidth();
        int height = StreamWindowManager.getFullWindowHeight();

        if (index == StreamWindowManager.MUlTI_CONN_FIRST_SECONDARY_STREAMER_SLOT || index == StreamWindowManager.MUlTI_CONN_SECOND_SECONDARY_STREAMER_SLOT) {
            // The base rectangle is in the 352x640 space with 96-unit squares. top and left scale
            // separately by height and width, and the square side follows the width scale.
            CRect mcuRect = getStreamRectByIndex(index, false);

            // With a 704x1280 window, slot 0 maps to top 1280 x 444 / 640 = 888, left 704 x 246 /
            // 352 = 492 and a side of about 192.
            int size = (int) (width * (mcuRect.width / StreamWindowManager.MCU_BASE_W));
            int top = (int) (((float) height) * mcuRect.top / StreamWindowManager.MCU_BASE_H);
            int left = (int) (width * mcuRect.left / StreamWindowManager.MCU_BASE_W);

            streamerRect = new CRect(top, left, size, size);
        }

        return streamerRect;
    }

    /**
     * Full screen gets the whole window. Split and PK slots get a half-width column whose height
     * keeps the 176:253 base ratio. 9-cell grid slots delegate to mainStreamerGetRectByindex, and
     * every other index returns a zero rectangle.
     */
    public static CRect getPartMixStreamPosition(int index) {
        CRect streamerRect = new CRect(0, 0, 0, 0);
        int width = StreamWindowManager.getFullWindowWidth();
        int height = StreamWindowManager.getFullWindowHeight();

        if (index == StreamWindowManager.FULL_SCREEN_MAIN_STREAMER_SLOT) {
            return new CRect(0, 0, width, height);
        } else if (index == StreamWindowManager.SPLIT_CONN_MAIN_STREAMER_SLOT
                || index == StreamWindowManager.SPLIT_CONN_SECONDARY_STREAMER_SLOT
                || index == StreamWindowManager.PK_LEFT_STREAMER_SLOT
                || index == StreamWindowManager.PK_RIGHT_STREAMER_SLOT) {
            CRect mcuRect = getStreamRectByIndex(index, false);
            // At 720x1280, outW is 360 and the height is about 360 / (176 / 253), roughly 517. The
            // top is 1280 x 95 / 640 = 190, and a right-column left is 720 x 176 / 352 = 360.
            float ratio = ((float) mcuRect.width) / mcuRect.height;
            int outW = width / 2;

            int top = (int) (((float) height) * mcuRect.top / StreamWindowManager.MCU_BASE_H);
            int left = (int) (width * mcuRect.left / StreamWindowManager.MCU_BASE_W);
            streamerRect = new CRect(top, left, outW, (int) (outW / ratio));
        } else {

            // Only the 9-cell grid is handled here. 6-cell and 12-cell grid slots, and
            // multi-connection slots, fall through to the zero rectangle.
            switch (index) {
                case StreamWindowManager.MUlTI_GRID_9_CONN_MAIN_0_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_1_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_2_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_3_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_4_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_5_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_6_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_7_STREAMER_SLOT:
                case StreamWindowManager.MUlTI_GRID_9_CONN_SECONDARY_8_STREAMER_SLOT:
                    return mainStreamerGetRectByindex(index);

            }
        }
        return streamerRect;
    }

    /**
     * 540 matches three 180-unit rows of the 12-cell table. Otherwise the full MCU_GRID_12_BASE_H
     * of 1280 is returned.
     */
    public static float getMcuGrid12Height(boolean halfViewSupport) {
        return halfViewSupport ? 540 : MCU_GRID_12_BASE_H;
    }

    /**
     * 544 matches the bottom of the 6 and 9 grid tables, where the last row starts at 364 and is
     * 180 high. Otherwise MCU_GRID_BASE_H of 960 is returned.
     */
    public static float getMcuGridHeight(boolean halfViewSupport) {
        return halfViewSupport ? 544 : MCU_GRID_BASE_H;
    }


}
