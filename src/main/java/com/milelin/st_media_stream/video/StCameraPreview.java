/*
 * Hosts a camera preview inside a FrameLayout so Flutter can embed it as a platform view, with a
 * method channel named "st_camera_preview_" plus the view id. The constructor builds a rounded
 * preview child and registers this object with VideoCallStreamImpl under the view id; dispose
 * unregisters it, detaches the channel handler and empties the layout. attachCameraPreviewView can
 * replace the child with a preview view supplied from outside, while Flutter keeps holding the
 * same root. setCornerRadius stores a dp radius that applyCornerRadius turns into pixels and
 * reapplies to the root and to whichever child is current.
 */
package com.milelin.st_media_stream.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.jalbetec.video.preview.CameraPreviewView;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

/**
 * CameraPreview 的平台视图实现类。
 */
public class StCameraPreview implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = StCameraPreview.class.getSimpleName();

    private final Context context;
    private final int viewId;

    private final MethodChannel methodChannel;

    // 摄像头预览视图
    private CameraPreviewView cameraPreviewView;

    // 视图根布局（FrameLayout）
    private FrameLayout rootView;
    /**
     * Radius in dp, kept non-negative by setCornerRadius; it starts at 0, so neither view is
     * clipped until a radius is set.
     */
    private float cornerRadiusDp;

    /**
     * 构造方法：创建平台视图并初始化相关组件。
     *
     * @param context 上下文环境
     * @param id 视图 ID
     * @param creationParams 创建参数
     * @param messenger 二进制消息通信接口
     */
    StCameraPreview(Context context,
                    int id,
                    Object creationParams,
                    BinaryMessenger messenger) {
        this.context = context;
        this.viewId = id;

        // 初始化方法通道
        this.methodChannel = new MethodChannel(messenger, "st_camera_preview_" + id);
        // From here until dispose clears the handler, calls on this channel are routed to
        // onMethodCall.
        this.methodChannel.setMethodCallHandler(this);

        // 初始化摄像头预览视图
        cameraPreviewView = new RoundedCameraPreviewView(context);
        cameraPreviewView.setZOrderMediaOverlay(true);
        rootView = new FrameLayout(context);

        // 将预览视图添加到根布局
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cameraPreviewView.setLayoutParams(layoutParams);
        // The preview is the root's only child; attachCameraPreviewView relies on this when it
        // clears the root before adding a replacement.
        rootView.addView(cameraPreviewView);

        // 注册到 VideoCallStreamImpl
        try {
            VideoCallStreamImpl videoCallStream = VideoCallStreamImpl.getInstance(context);
            videoCallStream.registerCameraPreview(id, this);
            Log.d(TAG, "CameraPreview registered with viewId: " + id);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register CameraPreview: " + e.getMessage());
        }

        Log.d(TAG, "StCameraPreview created with viewId: " + id);
    }

    /**
     * 处理 Flutter 方法调用。
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + methodCall.method);

        switch (methodCall.method) {
            case "getView":
                // Replies with null as a plain acknowledgment; the native view reaches Flutter
                // through the PlatformView getView method, not through this channel.
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 返回平台视图本身。
     */
    @Override
    public View getView() {
        // The FrameLayout is returned rather than the preview, so the child can be swapped while
        // Flutter keeps the same root view.
        return rootView;
    }

    /**
     * 释放资源，销毁视图。
     */
    @Override
    public void dispose() {
        Log.d(TAG, " SingleVideoCallEngine StCameraPreview disposed for viewId: " + viewId);

        // 从 VideoCallStreamImpl 取消注册
        try {
            VideoCallStreamImpl videoCallStream = VideoCallStreamImpl.getInstance(context);
            // Unregistering comes before teardown, so the registry drops this id while the layout
            // and child still exist.
            videoCallStream.unregisterCameraPreview(viewId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister CameraPreview: " + e.getMessage());
        }

        // Clearing the handler keeps further channel calls from reaching this disposed object.
        methodChannel.setMethodCallHandler(null);

        rootView.removeAllViews();
        if (cameraPreviewView != null) {
            cameraPreviewView = null;
        }
    }

    /**
     * 获取摄像头预览视图。
     *
     * @return CameraPreviewView 实例
     */
    public CameraPreviewView getCameraPreviewView() {
        return cameraPreviewView;
    }

    /**
     * Ignores null and the view already attached. The view is first detached from any current
     * parent, because a View can have only one parent and addView fails otherwise. The stored
     * radius is then reapplied so the new child is clipped like the old one; a child that is not
     * the built-in subclass gets only the outline clip.
     */
    public void attachCameraPreviewView(CameraPreviewView view) {
        if (view == null || cameraPreviewView == view) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        rootView.removeAllViews();
        cameraPreviewView = view;
        cameraPreviewView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(cameraPreviewView);
        applyCornerRadius();
    }

    public void setCornerRadius(float cornerRadiusDp) {
        // Negative input is clamped, e.g. -4 becomes 0, which turns clipping off on both views.
        this.cornerRadiusDp = Math.max(0, cornerRadiusDp);
        applyCornerRadius();
    }

    private void applyCornerRadius() {
        // Converts dp to px with the display density, e.g. 12 dp at density 2.75 gives 33 px.
        float cornerRadiusPx = cornerRadiusDp
            * context.getResources().getDisplayMetrics().density;
        applyRoundedOutline(rootView, cornerRadiusPx);
        // After dispose the child field is null, and applyRoundedOutline then returns without
        // doing anything.
        applyRoundedOutline(cameraPreviewView, cornerRadiusPx);
        if (cameraPreviewView instanceof RoundedCameraPreviewView) {
            ((RoundedCameraPreviewView) cameraPreviewView).setClipCornerRadius(cornerRadiusPx);
        }
    }

    private void applyRoundedOutline(View view, float cornerRadiusPx) {
        if (view == null) {
            return;
        }

        // The provider reads the view's size each time the outline is queried, so it follows
        // resizes; the radius is captured when the provider is made, so each call installs a fresh
        // provider.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View outlineView, Outline outline) {
                outline.setRoundRect(
                    0,
                    0,
                    outlineView.getWidth(),
                    outlineView.getHeight(),
                    cornerRadiusPx
                );
            }
        });
        // A radius of 0 keeps the provider but turns clipping off.
        view.setClipToOutline(cornerRadiusPx > 0);
        // Forces the outline to be recomputed now instead of on the next layout.
        view.invalidateOutline();
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * 获取视图ID。
     *
     * @return 当前视图的唯一标识ID
     */
    public int getViewId() {
        return viewId;
    }

    /**
     * Preview subclass that clips its own drawing to a rounded-rect path, in addition to the
     * outline clip set by the enclosing class.
     */
    private static final class RoundedCameraPreviewView extends CameraPreviewView {
        private final Path clipPath = new Path();
        private final RectF clipBounds = new RectF();

        private float cornerRadiusPx;

        RoundedCameraPreviewView(Context context) {
            super(context);
            // Clears the will-not-draw flag so the framework calls this class's draw override and
            // the path clip is applied.
            setWillNotDraw(false);
        }

        void setClipCornerRadius(float radiusPx) {
            cornerRadiusPx = Math.max(0f, radiusPx);
            // If the view has not been laid out yet (0 by 0), the path stays empty until
            // onSizeChanged rebuilds it.
            rebuildClipPath(getWidth(), getHeight());
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            rebuildClipPath(w, h);
        }

        @Override
        public void draw(Canvas canvas) {
            // With no radius, drawing skips clipping entirely, so an empty path never hides
            // content.
            if (cornerRadiusPx <= 0f) {
                super.draw(canvas);
                return;
            }

            // Saving and restoring the canvas keeps the clip from leaking into what is drawn after
            // this view.
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        private void rebuildClipPath(int width, int height) {
            clipPath.reset();
            // A zero radius or a zero size leaves the path empty.
            if (cornerRadiusPx <= 0f || width <= 0 || height <= 0) {
                return;
            }
            clipBounds.set(0, 0, width, height);
            // E.g. a 1080 by 608 view with a 33 px radius gets the rect (0, 0, 1080, 608) rounded
            // by 33 px on both axes.
            clipPath.addRoundRect(clipBounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
        }
    }
}
