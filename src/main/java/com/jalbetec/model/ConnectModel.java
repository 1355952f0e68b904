/*
 * Carries one connection's settings: user id, whether it is video, slot index, connection mode,
 * and the SurfaceView used for rendering. Instances come only from Builder. Each builder method
 * stores one value and returns the builder, and build copies all five values into a new
 * ConnectModel through the private constructor. Values never set keep Java defaults: null, false
 * or 0.
 */
package com.jalbetec.model;

import android.view.SurfaceView;

public class ConnectModel {
    /**
     * 用户id
     */
    public String userId;

    /**
     * 是否视频
     */
    public boolean isVideo;

    /**
     * 麦位，连麦坑位ID
     */
    public int slotIndex;

    /**
     * 连麦模式
     */
    public int connectMode;

    /**
     * 视频连麦渲染的surfaceView
     */
    public SurfaceView surfaceView;

    /**
     * Private, so build is the only way to create one. The values are copied, so later builder
     * calls do not change a model that was already built.
     */
    private ConnectModel(Builder builder){
        this.userId = builder.userId;
        this.isVideo = builder.isVideo;
        this.slotIndex = builder.slotIndex;
        this.connectMode = builder.connectMode;
        this.surfaceView = builder.surfaceView;
    }

    public static final class Builder{
        private String userId;
        private boolean isVideo;
        private int slotIndex;
        private int connectMode;
        private SurfaceView surfaceView;

        public Builder(){

        }

        public Builder userId(String userId){
            this.userId = userId;
            return this;
        }

        public Builder isVideo(boolean isVideo){
            this.isVideo = isVideo;
            return this;
        }

        public Builder slotIndex(int slotIndex){
            this.slotIndex = slotIndex;
            return this;
        }

        public Builder connectMode(int connectMode){
            this.connectMode = connectMode;
            return this;
        }

        public Builder surfaceView(SurfaceView surfaceView){
            this.surfaceView = surfaceView;
            return this;
        }

        /**
         * Each call creates a new model, so one builder can produce several models with the same
         * settings.
         */
        public ConnectModel build(){
            return new ConnectModel(this);
        }

    }

}
