/*
 * Abstract base holding state shared by stream engine peers: the local room, user and role, audio
 * settings, engine parameters, multi-PK room and remote-user bookkeeping, the listeners that
 * receive engine events, and media side-info helpers. Subclasses read and fill these protected
 * fields, while the setters here only store values and log them. runOnUi hands work to a Handler
 * bound to the main looper, so runnables posted through it run on the main thread in posting
 * order.
 */
package com.jalbetec.peer;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.jalbetec.listener.SentenceVocalRateListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.MediaSideInfoCustom;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class BasePeer {

    private static final String TAG = "BasePeer";
    /**
     * Bound to the main looper at construction, so a peer built on any thread still posts its work
     * to the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected String roomId;  // 本地用户 房间
    protected String userId;   // 本地用户id
    protected int role = 3;   // 本地用户角色
    protected boolean isSoft3A = true;
    protected int audioMode = 1;

    protected StreamerStreamEngineParameter streamerStreamEngineParameter;  // 主播引擎参数

    protected String multiPkId;  // 多人PK 多人房间ID
    protected LinkedList<String> multiPkRemoteUids = new LinkedList<>();  // 多人PK 多人用户id列表
    protected HashMap<String, SurfaceView> remoteUserSurfaceMap = new HashMap<>();

    protected boolean isMultiPkStart = false;
    /**
     * Volatile, so a level written by setExternalAudioCaptureVolumeLevel on one thread is visible
     * to readers on other threads without locking.
     */
    protected volatile int audioCaptureVolumeLevel = 0;

    protected PeerLiveStreamerListener peerLiveStreamerListener;
    protected PeerLivePkStateListener peerLivePkStateListener;
    protected PeerLiveMultiPkStateListener peerLiveMultiPkStateListener;
    protected PeerChatPkStateListener peerChatPkStateListener;
    protected SentenceVocalRateListener sentenceVocalRateListener;

    protected MediaSideInfoAccompany sideInfoAccompany;
    protected MediaSideInfoTimeSync sideInfoTimeSync;
    protected MediaSideInfoBackground sideInfoBackground;
    protected MediaSideInfoCustom sideInfoCustom;
    protected VideoSideInfoHelper videoSideInfoHelper;

    /**
     * Always queues, even when already on the main thread, so the runnable runs after the current
     * message finishes instead of inline.
     */
    protected void runOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * delay is in milliseconds, counted from the moment of posting.
     */
    protected void runOnUi(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setStreamerStreamEngineParameter(StreamerStreamEngineParameter parameter) {
        streamerStreamEngineParameter = parameter;
    }

    public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
        return streamerStreamEngineParameter;
    }

    /**
     * Only records the flag, which starts as true; it takes effect wherever a subclass reads
     * isSoft3A.
     */
    public void enableSoft3A(boolean enable) {
        AMSLog.tracker(TAG, "peer", "enableSoft3A_BasePeer", "enable:" + enable);
        isSoft3A = enable;
    }

    /**
     * Each listener setter replaces the single stored listener and logs AMS.HashCode of the new
     * one, so traces can tell instances apart.
     */
    public void setPeerLiveStreamerListener(PeerLiveStreamerListener listener) {
        AMSLog.tracker(TAG, "peer", "setPeerLiveStreamerListener_BasePeer", "listener:" + AMS.HashCode(listener));
        peerLiveStreamerListener = listener;
    }

    public void setPeerLivePkStateListener(PeerLivePkStateListener listener) {
        AMSLog.tracker(TAG, "peer", "setPeerLivePkStateListener_BasePeer", "listener:" + AMS.HashCode(listener));
        peerLivePkStateListener = listener;
    }

    public void setPeerLiveMultiPkStateListener(PeerLiveMultiPkStateListener listener) {
        AMSLog.tracker(TAG, "peer", "setPeerLiveMultiPkStateListener_BasePeer", "listener:" + AMS.HashCode(listener));
        peerLiveMultiPkStateListener = listener;
    }

    public void setPeerChatPkStateListener(PeerChatPkStateListener listener) {
        AMSLog.tracker(TAG, "peer", "setPeerChatPkStateListener_BasePeer", "chatPkListener:" + AMS.HashCode(listener));
        peerChatPkStateListener = listener;
    }

    public void setSentenceVocalRateListener(SentenceVocalRateListener listener) {
        AMSLog.tracker(TAG, "peer", "setSentenceVocalRateListener_BasePeer", "listener:" + AMS.HashCode(listener));
        sentenceVocalRateListener = listener;
    }

    public void setExternalAudioCaptureVolumeLevel(int level) {
        audioCaptureVolumeLevel = level;
    }

    /**
     * Returns 0 and does nothing unless a subclass overrides it; stopSing behaves the same way.
     */
    public int startSing() {
        return 0;
    }

    public int stopSing() {
        return 0;
    }
}
