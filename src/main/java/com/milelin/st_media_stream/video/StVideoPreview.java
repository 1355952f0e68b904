/*
 * Shows a camera preview with filter and face-model controls as a Flutter platform view, driven by
 * a method channel named "st_video_sdk_" plus the view id. The constructor creates a capture
 * scheduler, inflates the surface view from a layout, and hooks surface events through a callback
 * that holds only a weak reference to this object. On each surface change the scheduler gets the
 * camera choice, then the new surface and its size, then starts preview; on surface destruction
 * preview stops and the scheduler's surface is destroyed. Channel calls flip the camera, build a
 * FilterParam for the scheduler, or load a face model into the SDK engine.
 */
package com.milelin.st_media_stream.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.milelin.st_media_stream.R;
import com.lorrenia.stvideosdk.core.STVideoCaptureScheduler;
import com.lorrenia.stvideosdk.core.STVideoSDKEngine;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.surface.ISurfaceCallback;
import com.lorrenia.stvideosdk.core.surface.STSurfaceView;
import com.lorrenia.stvideosdk.core.utils.Logger;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class StVideoPreview implements PlatformView, MethodChannel.MethodCallHandler {

    private static final String TAG = StVideoPreview.class.getSimpleName();

    /**
     * Starts true and is flipped by "switchCamera"; onSurfaceChanged passes it to the scheduler
     * each time, so the choice survives surface recreation.
     */
    private boolean isFrontCamera = true;
    private STVideoCaptureScheduler mSTVideoScheduler;

    private STSurfaceView mSTSurfaceView;

    private final MethodChannel methodChannel;

    StVideoPreview(Context context,
                   int id,
                   Object creationParams,
                   BinaryMessenger messenger) {
        methodChannel  = new MethodChannel(messenger,"st_video_sdk_" + id);
        methodChannel.setMethodCallHandler(this);
        // Turns on the SDK Logger's debug output.
        Logger.setDebug(true);

        mSTVideoScheduler = new STVideoCaptureScheduler(context);
        // Inflated with no parent, so the layout's root element must be an STSurfaceView or the
        // cast fails.
        mSTSurfaceView = (STSurfaceView)LayoutInflater.from(context).inflate(R.layout.st_video_preview_layout,null);
        // The callback holds only a weak reference, so it does not keep this object alive.
        mSTSurfaceView.setSurfaceCallback(new MySurfaceCallback(this));

    }
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.e(TAG,"onMethodCall()-->>methodCall.method = " + methodCall.method);
        switch (methodCall.method) {
            case "switchCamera":
                if (mSTVideoScheduler != null){
                    // The flag is flipped before switchCamera gets it; when the scheduler is null
                    // the flag stays unchanged, and the call still replies success.
                    isFrontCamera = !isFrontCamera;
                    mSTVideoScheduler.switchCamera(isFrontCamera);
                }
                result.success(null);
                break;

            case "changeFilter":
                try {
                    // Each cast expects a specific boxed type: filterType Integer, isAssets
                    // Boolean, level Double. A missing value fails when unboxed, and the catch
                    // below reports it as a "changeFilter" error with its stack trace.
                    int filterType = (int) methodCall.argument("filterType");
                    String filterSubType = (String) methodCall.argument("filterSubType");
                    String path = (String) methodCall.argument("path");
                    boolean isAssets = (boolean) methodCall.argument("isAssets");
                    double level = (double) methodCall.argument("level");
                    String extParam = (String) methodCall.argument("extParam");
                    Map<String, String> extraInfo = methodCall.argument("extraInfo");

                    Log.e(TAG,"onMethodCall()-->>filterType: " + filterType + ", isAssets: " + isAssets + ", level: " + level+ ", path: " + path);
                    Log.e(TAG,"onMethodCall()-->>filterSubType: " + filterSubType);
                    Log.e(TAG,"onMethodCall()-->>extParam: " + extParam);
                    Log.e(TAG,"onMethodCall()-->>extraInfo: " + extraInfo);
                    // The scheduler check comes after all arguments are read, and the return ends
                    // the call without reaching the break.
                    if (mSTVideoScheduler == null) {
                        result.error("changeFilter", "STVideoScheduler is null", null);
                        return;
                    }
                    // The double level from Dart is narrowed to float here.
                    FilterParam filterParam = new FilterParam(filterType, path, isAssets, (float) level);
                    // Optional fields are applied only when present, so absent ones leave the
                    // FilterParam as the constructor made it.
                    if (filterSubType != null){
                        filterParam.configFilterSbuType(filterSubType);
                    }
                    if(extParam != null){
                        filterParam.configExtParam(extParam);
                    }
                    if (extraInfo != null){

                        // Each extraInfo entry is passed to the FilterParam as its own key and
                        // value.
                        extraInfo.forEach((key, value) -> {
                            filterParam.configExtraInfo(key, value);
                        });
                    }
                    mSTVideoScheduler.changeFilter(filterParam,null);
                    result.success(null);
                } catch (Exception e) {
                    Log.e(TAG,"changeFilter error: " + e.getMessage(), e);
                    result.error("changeFilter", e.getMessage(), android.util.Log.getStackTraceString(e));
                }
                break;


            case "setFaceModelPath":
                try {
                    String faceModelPath = (String) methodCall.argument("faceModelPath");
                    Log.e(TAG,"onMethodCall()-->>setFaceModelPath: " + faceModelPath);
                    // Both a missing and an empty path are rejected before the engine is touched.
                    if (faceModelPath == null || faceModelPath.isEmpty()) {
                        result.error("setFaceModelPath", "faceModelPath is null or empty", null);
                        return;
                    }

                    try {
                        // The resource is prepared with the surface view's context and a parameter
                        // object built from the given path.
                        FDEngineParam faceEngineParam = FDEngineParam.build().setBinaryPath(faceModelPath).setPathType(0);
                        STVideoSDKEngine.getInstance().prepareResource(mSTSurfaceView.getContext(), faceEngineParam);
                        result.success(null);
                    } catch (STVideoException e) {
                        Log.e(TAG,"setFaceModelPath error: " + e.getMessage(), e);
                        result.error("setFaceModelPath", e.getMessage(), android.util.Log.getStackTraceString(e));
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG,"setFaceModelPath error: " + e.getMessage(), e);
                    result.error("setFaceModelPath", e.getMessage(), android.util.Log.getStackTraceString(e));
                }
                break;
            default:
                result.notImplemented();
                break;
        }
        
    }

    @Override
    public View getView() {
        // The surface view itself is what Flutter embeds.
        return mSTSurfaceView;
    }

    @Override
    public void dispose() {
        methodChannel.setMethodCallHandler(null);
        // Preview is stopped before the scheduler is released.
        mSTVideoScheduler.stopCameraPreview();
        mSTVideoScheduler.release();

    }

    /**
     * Reached from MySurfaceCallback when the surface goes away; stops preview before destroying
     * the scheduler's surface.
     */
    public void surfaceDestroyed(){
        mSTVideoScheduler.stopCameraPreview();
        mSTVideoScheduler.destroySurface();
    }

    public void onSurfaceChanged(Object surface, int width, int height){
        // The camera choice is set before the surface is handed over and preview started, so each
        // surface change restarts preview with the current isFrontCamera.
        mSTVideoScheduler.setDefaultCamera(isFrontCamera, 303);
        mSTVideoScheduler.updateSurface(surface, width, height);
        mSTVideoScheduler.startCameraPreview();
    }

    /**
     * Forwards surface events to the preview only while it is still reachable; once it has been
     * collected, events are dropped.
     */
    private static class MySurfaceCallback implements ISurfaceCallback{

        private WeakReference<StVideoPreview> videoPreviewWeakRef;
        public MySurfaceCallback(StVideoPreview stVideoPreview){
            videoPreviewWeakRef = new WeakReference<>(stVideoPreview);
        }
        @Override
        public void surfaceDestroyed(Object surface) {

            StVideoPreview videoPreview = videoPreviewWeakRef.get();
            if(videoPreview != null){

                videoPreview.surfaceDestroyed();
            }
        }

        @Override
        public void onSurfaceChanged(Object surface, int width, int height) {
            StVideoPreview videoPreview = videoPreviewWeakRef.get();
            if(videoPreview != null){
                videoPreview.onSurfaceChanged(surface, width, height);
            }

        }
    }
}
