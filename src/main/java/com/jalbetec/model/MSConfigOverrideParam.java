/*
 * Holds externally supplied overrides for the values of downlink ms config, grouped by mode into
 * Chat, Ktv and Live objects. The constructors build every nested object up front, so a caller can
 * write a path such as live.viewer.viewerIsCnc without null checks.
 */
package com.jalbetec.model;

import com.jalbetec.controller.ConfigManagerQueryEntry;

/**
 * @clazz: MSConfigOverrideParam
 * @brief: 管理外部传入的下行配置覆盖请求参数，该参数可以覆写下行各种ms config参数的值
 */
public class MSConfigOverrideParam {
    public static class Ktv {
    }

    public static class Live {
        /**
         * Creates both role objects, so live.viewer and live.mainStreamer are non-null on any Live
         * built here.
         */
        public Live() {
            viewer = new Viewer();
            mainStreamer = new MainStreamer();
        }

        public Viewer viewer;
        public MainStreamer mainStreamer;

        /**
         * @brief  直播主播端覆写ms配置参数
         */
        public static class MainStreamer {
        }

        /**
         * @brief  直播/连麦观众端覆写ms配置参数
         */
        public static class Viewer {
            public Viewer() {
                // Starts at ConfigManagerQueryEntry.INVALID_VALUE until a caller assigns 0 or 1.
                viewerIsCnc = ConfigManagerQueryEntry.INVALID_VALUE;
            }

            /**
             * @brief  控制客户端是否拉取cnc流 0 -拉取cn流， 1-拉取cnc流, -1-按照实验逻辑
             */

            public int viewerIsCnc;
        }
    }

    public static class Chat {
    }
    public MSConfigOverrideParam() {
        chat = new Chat();
        ktv = new Ktv();
        live = new Live();
    }
    //不同模式下的具体参数
    public Chat chat;
    public Ktv ktv;
    public Live live;

    @Override
    public String toString() {
        // Prints only viewerIsCnc, reached through live and viewer, so both must still be non-null
        // if a caller reassigned them.
        return "MSConfigOverrideParam " +
                "{" +
                "viewerIsCnc=" + live.viewer.viewerIsCnc +
                "}";
    }
}
