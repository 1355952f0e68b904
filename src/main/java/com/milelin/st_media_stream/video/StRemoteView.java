/*
 * Hosts a remote-video SurfaceView inside a FrameLayout as a Flutter platform view, with a method
 * channel named "st_remote_view_" plus the view id. The constructor registers this object with
 * VideoCallStreamImpl under the id but starts no rendering. The Dart side must then send
 * "setRemoteUid", which asks VideoCallStreamImpl to start the remote view for that id and user.
 * attachRemoteSurfaceView swaps in a different surface, and setCornerRadius converts a dp radius
 * to pixels and reapplies outline clipping to the layout and the current surface, plus a path clip
 * when the surface is the built-in subclass.
 */
package com.milelin.st_media_stream.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

/**
 * RemoteView 的平台视图实现类。
 */
public class StRemoteView implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = StRemoteView.class.getSimpleName();

    private final Context context;
    private final int viewId;

    private final MethodChannel methodChannel;

    // 远程视频视图
    private SurfaceView remoteSurfaceView;

    // 根布局
    private final FrameLayout mFrameLayout;
    /**
     * Radius in dp, clamped to at least 0 by setCornerRadius; it stays 0, with no clipping, until
     * a radius is set.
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
    StRemoteView(Context context,
                 int id,
                 Object creationParams,
                 BinaryMessenger messenger) {
        this.context = context;
        this.viewId = id;

        // 初始化方法通道
        this.methodChannel = new MethodChannel(messenger, "st_remote_view_" + id);
        // Channel calls are routed to onMethodCall until dispose clears the handler.
        this.methodChannel.setMethodCallHandler(this);

        // 初始化远程视频视图
        remoteSurfaceView = new RoundedSurfaceView(context);

        // 用根布局包装
        mFrameLayout = new FrameLayout(context);
        // The surface fills the root and is its only child, which attachRemoteSurfaceView relies
        // on when it clears the root.
        mFrameLayout.addView(remoteSurfaceView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 注册到 VideoCallStreamImpl
        // 注意：不自动启动远程视图渲染，等待 Dart 层调用 setRemoteUid 时再启动
        try {
            VideoCallStreamImpl videoCallStream = VideoCallStreamImpl.getInstance(context);
            videoCallStream.registerRemoteView(id, this);
            Log.d(TAG, "RemoteView registered with viewId: " + id);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register RemoteView: " + e.getMessage());
        }

        Log.d(TAG, "StRemoteView created with viewId: " + id);
    }

    /**
     * 处理 Flutter 方法调用。
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Log.d(TAG, "onMethodCall: " + methodCall.method);

        switch (methodCall.method) {
            case "getView":
                result.success(null);
                break;
            case "setRemoteUid":
                // Yields null when the argument is missing or sent as null, and that case gets an
                // INVALID_PARAMETER error below.
                String remoteUid = methodCall.argument("remoteUid");
                if (remoteUid != null) {
                    try {
                        VideoCallStreamImpl videoCallStream = VideoCallStreamImpl.getInstance(context);
                        // Rendering for this view id starts only here; success replies true, and
                        // any exception becomes a REMOTE_VIEW_ERROR carrying the exception
                        // message.
                        videoCallStream.startRemoteView(viewId, remoteUid);
                        result.success(true);
                    } catch (Exception e) {
                        result.error("REMOTE_VIEW_ERROR", e.getMessage(), null);
                    }
                } else {
                    result.error("INVALID_PARAMETER", "remoteUid is required", null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public View getView() {
        // The root is returned rather than the surface, so the surface child can be replaced
        // without Flutter seeing a new view.
        return mFrameLayout;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "SingleVideoCallEngine StRemoteView disposed for viewId: " + viewId);
        // The handler is cleared first, so no setRemoteUid can arrive while the id is being
        // unregistered.
        methodChannel.setMethodCallHandler(null);
        try {
            // An unregister failure is logged and teardown continues.
            VideoCallStreamImpl videoCallStream = VideoCallStreamImpl.getInstance(context);
            videoCallStream.unregisterRemoteView(viewId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister RemoteView: " + e.getMessage());
        }

        // Only the field is cleared; the layout still holds the surface as its child.
        if (remoteSurfaceView != null) {
            remoteSurfaceView = null;
        }
    }

    /**
     * Returns null after dispose.
     */
    public SurfaceView getRemoteSurfaceView() {
        return remoteSurfaceView;
    }

    /**
     * Null and the already-attached surface are ignored. Any current parent is stripped first,
     * because a View can have only one parent. The old child is removed from the layout, and the
     * stored radius is reapplied to the new one.
     */
    public void attachRemoteSurfaceView(SurfaceView view) {
        if (view == null || remoteSurfaceView == view) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mFrameLayout.removeAllViews();
        remoteSurfaceView = view;
        mFrameLayout.addView(remoteSurfaceView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyCornerRadius();
    }

    public void setCornerRadius(float cornerRadiusDp) {
        // E.g. -2 becomes 0, which disables clipping on both views.
        this.cornerRadiusDp = Math.max(0, cornerRadiusDp);
        applyCornerRadius();
    }

    private void applyCornerRadius() {
        // dp to px by display density, e.g. 8 dp at density 3 gives 24 px.
        float cornerRadiusPx = cornerRadiusDp
            * context.getResources().getDisplayMetrics().density;
        applyRoundedOutline(mFrameLayout, cornerRadiusPx);
        applyRoundedOutline(remoteSurfaceView, cornerRadiusPx);
        // Surfaces passed to attachRemoteSurfaceView that are not this subclass get only the
        // outline clip.
        if (remoteSurfaceView instanceof RoundedSurfaceView) {
            ((RoundedSurfaceView) remoteSurfaceView).setClipCornerRadius(cornerRadiusPx);
        }
    }

    private void applyRoundedOutline(View view, float cornerRadiusPx) {
        if (view == null) {
            return;
        }

        // The outline uses the view's size at the moment it is queried, with the radius captured
        // here; a new radius means a new provider, installed on each call.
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
        // Clipping to the outline is switched on only for a positive radius.
        view.setClipToOutline(cornerRadiusPx > 0);
        view.invalidateOutline();
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * SurfaceView subclass that also clips its own draw pass to a rounded-rect path matching the
     * outline radius.
     */
    private static final class RoundedSurfaceView extends SurfaceView {
        private final Path clipPath = new Path();
        private final RectF clipBounds = new RectF();

        private float cornerRadiusPx;

        RoundedSurfaceView(Context context) {
            super(context);
            // Without this the framework can skip this view's draw, and the path clip would never
            // run.
            setWillNotDraw(false);
        }

        void setClipCornerRadius(float radiusPx) {
            cornerRadiusPx = Math.max(0f, radiusPx);
            // Rebuilds from the current size, which is 0 by 0 before layout; onSizeChanged fills
            // the path in later.
            rebuildClipPath(getWidth(), getHeight());
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Keeps the path sized to the view after every resize.
            rebuildClipPath(w, h);
        }

        @Override
        public void draw(Canvas canvas) {
            // A radius of 0 draws with no clip at all, so an empty path never hides content.
            if (cornerRadiusPx <= 0f) {
                super.draw(canvas);
                return;
            }

            // The clip is confined to this draw by restoring to the saved count afterward.
            int saveCount = canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        private void rebuildClipPath(int width, int height) {
            clipPath.reset();
            // Any zero input leaves the path empty.
            if (cornerRadiusPx <= 0f || width <= 0 || height <= 0) {
                return;
            }
            clipBounds.set(0, 0, width, height);
            // E.g. 720 by 1280 with a 24 px radius gives the rect (0, 0, 720, 1280) rounded by 24
            // px on both axes.
            clipPath.addRoundRect(clipBounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
        }
    }
}
