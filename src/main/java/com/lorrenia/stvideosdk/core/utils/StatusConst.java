package com.lorrenia.stvideosdk.core.utils;

/**
 * 状态类常量
 */

public class StatusConst {

    /**
     * Camera Status Change Begin
     */
    public static int COSCB = 100;

    /**
     * Camera Data Receive Status Change Begin
     */
    public static int CRSCB = 130;

    /**
     * Live Render Status Change Begin
     */
    public static int LRRSCB = 200;

    /**
     * Live Encode Receiver Status Change Begin
     */
    public static int LERSCB = 230;

    /**
     * Uninitialized
     */
    public static int UNINITIALIZED = -1;

    /**
     * Camera Open Begin
     */
    public static int CAMERA_OPEN_BEGIN = COSCB + 1;

    /**
     * Camera Open Success
     */
    public static int CAMERA_OPEN_SUCCESS = COSCB + 2;

    /**
     * Camera Start Previewing
     */
    public static int CAMERA_START_PREVIEWING = COSCB + 3;

    /**
     * Camera Switch Begin
     */
    public static int CAMERA_SWITCH_BEGIN = COSCB + 4;

    /**
     * Camera Switch Success
     */
    public static int CAMERA_SWITCH_SUCCESS = COSCB + 5;

    /**
     * Camera Close Begin
     */
    public static int CAMERA_CLOSE_BEGIN = COSCB + 6;

    /**
     * Camera Closed
     */
    public static int CAMERA_CLOSED = COSCB + 7;

    /**
     * Camera Close End
     */
    public static int CAMERA_CLOSE_END = COSCB + 8;

    /**
     * Camera Release Begin
     */
    public static int CAMERA_RELEASE_BEGIN = COSCB + 9;

    /**
     * Camera Release End
     */
    public static int CAMERA_RELEASE_END = COSCB + 10;


    /**
     * Camera Handler Data Begin
     */

    /**
     * new data is available
     */
    public static int CAMERA_DATA_AVAILABLE = CRSCB + 1;

    /**
     * new Data is dropped
     */
    public static int CAMERA_DATA_DROP = CRSCB + 2;

    /**
     * STEffectsFilter::processFrame() will begin
     */
    public static int CAMERA_DATA_HANDLE_BEGIN = CRSCB + 3;

    /**
     * The Drawer will start to draw data on texture
     */
    public static int CAMERA_DATA_HANDLE_DRAW_BEGIN = CRSCB + 4;

    /**
     * The Drawer has finished to draw data on texture
     * The texture will sync with SurfaceTexture
     */
    public static int CAMERA_DATA_HANDLE_DRAW_END = CRSCB + 5;

    /**
     * Get detect task
     */
    public static int CAMERA_DATA_HANDLE_GET_DETECT_TASK = CRSCB + 6;

    /**
     * DetectHandler handleMessage() will begin
     */
    public static int CAMERA_DATA_HANDLE_DETECT_BEGIN = CRSCB + 7;

    /**
     * DetectHandler handleMessage() will finish
     */
    public static int CAMERA_DATA_HANDLE_DETECT_END = CRSCB + 8;


    /**
     * STEffectsFilter::processFrame() has ended
     */
    public static int CAMERA_DATA_AVAILABLE_END = CRSCB + 9;

    /**
     * 刷新帧数较低时，去除间隔部分的数据
     */
    public static int CAMERA_DATA_DROP_BY_MAX_FPS = CRSCB + 10;

    /**
     * Live Render Begin
     */
    public static int LIVE_RENDER_BEGIN = LRRSCB + 1;

    /**
     * Render RenderScreen after passing the filter
     */
    public static int LIVE_RENDER_AFTER_PASS_FILTER = LRRSCB + 2;

    /**
     * Render RenderScreen After pushing data to viewer screen
     */
    public static int LIVE_RENDER_AFTER_REND_TO_VIEW = LRRSCB + 3;

    /**
     * before beginRenderToEncoderInputSurface()--encode();endRenderToEncoderInputSurface()
     */
    public static int LIVE_RENDER_BEFORE_REND_ENCODE_FBO = LRRSCB + 4;

    /**
     * After sending message to encode task
     */
    public static int LIVE_RENDER_SEND_MSG_TO_ENCODE = LRRSCB + 5;

    /**
     * Each group numbers its codes from its base plus one: camera 101-110, camera data 131-140,
     * render 201-206, encode 231-235. Camera codes must stay below 130, camera data below 200 and
     * render below 230, or they collide with the next base. These fields are not final and the
     * derived codes are computed once at class init, so reassigning a base later leaves them
     * unchanged.
     */
    public static int LIVE_RENDER_ALL_END = LRRSCB + 6;


    ///////////Live Encode Receiving Task Status///////////////
    public static int LIVE_ENCODE_SEND_ENCODE_MSG = LERSCB + 1;

    /**
     * Receive side of the message whose send is marked by LIVE_ENCODE_SEND_ENCODE_MSG (231).
     */
    public static int LIVE_ENCODE_RECEIVE_ENCODE_MSG = LERSCB + 2;

    /**
     * start to notify live push process
     */
    public static int LIVE_ENCODE_BEFORE_NOTIFY_LIVE_PUSH = LERSCB + 3;

    /**
     * live push process has been notified, end notifying
     */
    public static int LIVE_ENCODE_AFTER_NOTIFY_LIVE_PUSH = LERSCB + 4;

    /**
     * handle encoder message of type MSG_ENCODER_ENCODE_DATA has been finished
     */
    public static int LIVE_ENCODE_HANDLE_ENCODE_MSG_END = LERSCB + 5;


}
