package com.jalbetec.peer.zego;

import android.text.TextUtils;
import android.view.SurfaceView;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.zego.zegoliveroom.callback.IZegoAVEngineCallback;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoAudioRouteCallback;
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;
import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoUser;
import com.zego.zegoliveroom.entity.ZegoUserState;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface{
	private int audioEncodeChannel;
	private int audioEncodeSamplerate;
	private boolean enterRoomSuccess;
	private boolean exitRoom;
	private int scenario;

	private String TAG = "ZegoPeer";
	private List<StreamerInfo> streamerInfoList = new ArrayList<>();

	private int retryPlayCount = 0;

	/**
	 * 自定义消息发送完成相关字段
	 */
	private String pkChatRoomId;
	private boolean isSendingCustomCommond = false;
	private String customMsg = "";
	private String preCustomMsg = "";
	private String remotePkUid;
	private MYZegoCustomCommandCallback zegoCustomCommandCallback;
	private ArrayList<ZegoUser> listMem = new ArrayList<>();

	/**
	 * 连麦相关标志位
	 */
	private boolean isPkStart = false;
	private SurfaceView remotePkSurfaceview = null;

	//角色
	private int role = 3;

	private boolean isStartAudioRecordStorage = false;

	/**
	 * setInfo keeps seekCount as it is. Only reset clears it together with the position.
	 */
	static class AccompanyPosInfo {
		public long mediaTime;
		public long pos;
		public void setInfo(long mediaTime, long pos) {
			this.mediaTime = mediaTime;
			this.pos = pos;
		}
		public void reset() {
			this.mediaTime = 0;
			this.pos = 0;
			this.seekCount = 0;
		}
		public int seekCount;

	}

	class MyZegoLivePlayerCallback implements ILivePlayerCallbackDelegate {
		//拉流质量更新
		@Override
		public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
			// The listener is checked inside the posted task, not before posting, because
			// onAVEngineStop may set it to null before the task runs.
			runOnUi(new Runnable() {
				@Override
				public void run() {
					if (peerLiveStreamerListener == null) return;
					// Loss rate arrives on a 0–255 scale and is rescaled to percent; for example,
					// 51 gives 51/255*100 = 20. The same value feeds both the audio and the video
					// report.
					peerLiveStreamerListener.onRemoteAudioQuality(streamID, 2, (int)zegoPlayStreamQuality.akbps, zegoPlayStreamQuality.pktLostRate/255f*100, zegoPlayStreamQuality.rtt, 0, zegoPlayStreamQuality.peerToPeerDelay, zegoPlayStreamQuality.audioCumulativeBreakTime, (int) zegoPlayStreamQuality.audioCumulativeBreakRate, zegoPlayStreamQuality.audioCumulativeBreakCount);
					peerLiveStreamerListener.onRemoteVideoQuality(streamID, (int)zegoPlayStreamQuality.vkbps, zegoPlayStreamQuality.pktLostRate/255f*100, (int)zegoPlayStreamQuality.vnetFps,zegoPlayStreamQuality.videoCumulativeBreakTime, (int)zegoPlayStreamQuality.videoCumulativeBreakRate, zegoPlayStreamQuality.videoCumulativeBreakCount, 0);
				}
			});
		}

		//拉流音频初帧回调
		@Override
		public void onRecvRemoteAudioFirstFrame(String streamID) {
			long timeMs = System.currentTimeMillis();
			AMSLog.tracker(TAG, "peer", "onRecvRemoteAudioFirstFrame_ZegoPeer", "uid=" + streamID + " timeMs:" + timeMs);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(streamID, timeMs);
			}
		}

		//拉流视频初帧回调
		@Override
		public void onRecvRemoteVideoFirstFrame(String streamID) {
			AMSLog.tracker(TAG, "peer", "onRecvRemoteVideoFirstFrame_ZegoPeer", "uid=" + streamID);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteVideoFrameReceived(streamID);
			}
		}

		//拉流视频首帧渲染回调
		@Override
		public void onRenderRemoteVideoFirstFrame(String streamID) {
			AMSLog.tracker(TAG, "peer", "onRenderRemoteVideoFirstFrame_ZegoPeer", "uid=" + streamID);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(streamID);
			}
		}

		//拉流状态更新
		@Override
		public void onPlayStateUpdate(int stateCode, String streamID) {
			AMSLog.tracker(TAG, "peer", "onPlayStateUpdate_ZegoPeer",
					"error=" + stateCode + ", uid=" + streamID + ", isPkStart="+isPkStart+", remotePkUid="+remotePkUid+", retryPlayCount="+retryPlayCount);
			// A successful state resets the shared retry counter, so the five-attempt budget
			// counts consecutive failures only.
			if (stateCode == 0) {
				retryPlayCount = 0;
				return;
			}
			// remotePkUid is dereferenced here, so it must be set whenever isPkStart is true. PK
			// streams and ordinary streams share one retry counter.
			if(isPkStart  && remotePkUid.equals(streamID)){ //其他人断开了PK 重试拉流
				// Post-increment makes delays grow linearly: the first failure retries after 1000
				// ms, the fifth after 5000 ms, and the sixth reports the error without retrying.
				if(retryPlayCount++ < 5){
					runOnUi(()->{
						// The room can be released while the delayed retry is pending, so it is
						// rechecked when the task runs.
						if (zegoLiveRoom == null) return;
						startPlayingStreamWithParams(streamID,remotePkUid,remotePkSurfaceview);
					},retryPlayCount * 1000);
				}else{// 拉流失败 5 次后 上报
					peerLivePkStateListener.onPkError(107, remotePkUid,"zegoPlayStreamFail");
					return;
				}
			}else{ //其他人推流状态有问题 重试拉流
				if(retryPlayCount++ < 5){
					runOnUi(()->{
						// Retries only streams still listed in streamerInfoList. An ID that is no
						// longer listed is silently not retried.
						for (StreamerInfo streamerInfo : streamerInfoList) {
							if(streamerInfo.userId.equals(streamID)){
								if (zegoLiveRoom == null) return;
								startPlayingStreamWithParams(streamID, roomId, streamerInfo.surfaceView);
								break;
							}
						}
					}, retryPlayCount * 1000);
				}else{
					if(peerLiveStreamerListener!=null){
						peerLiveStreamerListener.onError(2003,streamID);
					}
				}
			}
		}

		@Override
		public void onVideoSizeChangedTo(String s, int i, int i1) {
		}

		@Override
		public void onPlaySwitched(int i, String s) {

		}

		@Override
		public void onPlayStatsUpdate(ZegoPlayStats zegoPlayStats) {
		}

		@Override
		public void onRecvEndJoinLiveCommand(String s, String s1, String s2) {

		}

		@Override
		public void onPlayVideoSuperResolutionUpdate(String streamID, int i, int i1) {

		}

		@Override
		public void onVideoDecoderError(int errorCode, int streamType,String streamID) {

		}

		@Override
		public void onRemoteCameraStatusUpdate(String streamID, int status, int reason) {

		}

		@Override
		public void onRemoteMicStatusUpdate(String streamID, int status, int reason) {

		}

		@Override
		public void onRemoteSpeakerStatusUpdate(String s, int i, int i1) {

		}

		@Override
		public void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {

		}
	}

	/**
	 * 初始化sdk回调
	 */
	class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {

		@Override
		public void onInitSDK(int errorCode) {
			AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPeer",
					"state=" + errorCode + ", videoSideInfoHelper=" + AMS.HashCode(ZegoPeer.this.videoSideInfoHelper) + ", zegoSDKInited=" + zegoSDKInited);
			zegoSDKInited = true;
		}

	}

	class MyZegoIMCallback implements IZegoIMCallback {
		@Override
		public void onUserUpdate(ZegoUserState[] zegoUserState, int i, String roomId) {
			AMSLog.tracker(TAG, "peer", "onUserUpdate_ZegoPeer", null);
			for (ZegoUserState userState : zegoUserState) {
				AMSLog.tracker(TAG, "peer", "onUserUpdate_ZegoPeer",
						"uid=" + userState.userID + ", state=" + userState.updateFlag+", remoteUid="+remotePkUid);
				// The suffix match with remotePkUid+"" means a null remotePkUid is matched as the
				// text "null".
				if(userState.userID.endsWith(remotePkUid+"") && userState.updateFlag == 2){
					stopPk(remotePkUid);
				}
			}
		}

		@Override
		public void onRecvRoomMessage(String s, ZegoRoomMessage[] zegoRoomMessages) {

		}

		@Override
		public void onRecvBigRoomMessage(String roomID, ZegoBigRoomMessage[] messageList) {

		}

		@Override
		public void onUpdateOnlineCount(String s, int i) {

		}
	}

	static class MyZegoDeviceEventCallback implements IZegoDeviceEventCallback {
		@Override
		public void onDeviceError(final String deviceName, final int errorCode) {
			// This class is static, so it cannot read the instance TAG and uses the literal tag
			// instead.
			AMSLog.tracker("ZegoPeer", 5, "peer", "onDeviceError_ZegoPeer", new HashMap<String, Object>() {{
				put("msg", "deviceName:" + deviceName); put("error", errorCode);
			}});
		}
	}

	class MyZegoAudioRouteCallback implements IZegoAudioRouteCallback {
		@Override
		public void onAudioRouteChange(int audioRoute) {

			AMSLog.i(TAG, "onAudioRouteChange audioRoute: " + audioRoute + " isAvEngineStarted：" + isAvEngineStarted + " listener:" + peerLiveStreamerListener);
			// Route changes that arrive before the AV engine has started are logged but not
			// forwarded.
			if (peerLiveStreamerListener != null && isAvEngineStarted) {
				peerLiveStreamerListener.onAudioRouteChange(audioRoute);
			}
		}
	}

	class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2{
		@Override
		public void onAudioRecordCallback(byte[] data, int dataLen, int channelNum, int sampleRate, int v4) {
			// Data is written only while recording storage is enabled. The format arguments are
			// not used here.
			if(isStartAudioRecordStorage){
				writeAudioData(data);
			}
		}
	}

	class MyZegoAVEngineCallback implements IZegoAVEngineCallback {
		/**
		 * 原始数据回调数据格式设置后 AVEngine在推拉流启动后，会通知应用当前的音视频编码数据回调状态。
		 */
		@Override
		public void onAVEngineStart() {
			AMSLog.tracker(TAG, "peer", "onAVEngineStart_ZegoPeer", "scenario:"+scenario +" audioEncodeChannel="+audioEncodeChannel+" audioEncodeSamplerate="+audioEncodeSamplerate);
			isAvEngineStarted = true;
		}

		/**
		 * 原始数据回调数据格式设置后 AVEngine 在推拉流结束后，会通知应用当前的音视频编码数据回调状态。
		 */
		@Override
		public void onAVEngineStop() {
			AMSLog.tracker(TAG, "peer", "onAVEngineStop_ZegoPeer", "scenario:"+scenario +  " objIsEmpty=" +
					(peerLiveStreamerListener==null) + " ThreadName="+Thread.currentThread().getName());
			isAvEngineStarted = false;
			// Any engine stop drops room state, even when no exit was requested.
			enterRoomSuccess = false;
			// Teardown runs only after exitRoom is set. Resources are released before onLiveStop
			// is called. The listener is then cleared so later engine callbacks do nothing.
			if(peerLiveStreamerListener!=null && exitRoom){
				releaseAvResource();
				peerLiveStreamerListener.onLiveStop();
				peerLiveStreamerListener = null;
			}
		}

		@Override
		public void onVideoBackendTypeChanged(int i) {
		}
	}

	class MediaSideDelegate implements IMediaSideDelegate {
		@Override
		public void onRecvMediaSideInfo(String roomID, String userID, final ByteBuffer data, int dataLen) {
			// 跳过 seq 部分
			if (dataLen <= 5 || !ZegoPeer.this.roomId.equals(roomID)) {
				AMSLog.i(TAG, "onRecvMediaSideInfo error len=" + dataLen + " this.roomId=" + ZegoPeer.this.roomId + " roomId=" + roomID);
				return;
			}
			// Audio-style side info is parsed only outside the live scenario and when role is not
			// 4. Otherwise the video SEI format is used.
			final boolean isAudioSideInfo = !isScenarioLive() && role != 4;
			// The first 4 bytes are skipped. For example, dataLen 20 copies 16 bytes from offset
			// 4. Absolute get leaves the buffer position unchanged, and the length check above
			// guarantees at least 2 bytes.
			byte[] sideInfo = new byte[dataLen - 4];
			for (int i = 0; i < sideInfo.length; i++) {
				sideInfo[i] = data.get(4 + i);
			}
			if (isAudioSideInfo) {
				AudioSideInfoHelper.SideRecvInfo sideInfoEle = AudioSideInfoHelper.parse(userID, sideInfo);
				if (sideInfoEle != null && sideInfoEle.objects != null) {
					// Command 2 carries accompaniment info and command 3 a string message. Other
					// keys are ignored.
					for (Map.Entry<Integer, Object> entry : sideInfoEle.objects) {
						int command = entry.getKey();
						if (command == 2) {
							onMediaSideInfoAccompany(userID, (MediaSideInfoAccompany.AccompanyInfo) entry.getValue());
						} else if (command == 3) {
							String cdnMsg = (String) entry.getValue();
							if (!TextUtils.isEmpty(cdnMsg) && ZegoPeer.this.peerLiveStreamerListener != null) {
								ZegoPeer.this.peerLiveStreamerListener.onRecvMediaSideInfo(userID, cdnMsg);
							}
						}
					}
				}
				return;
			}

			VideoSideInfoHelper.SEIObjects eles = VideoSideInfoHelper.parseObject(VideoSideInfoHelper.parse(5, sideInfo));
			if (eles == null) {
				AMSLog.i(TAG, "onRecvMediaSideInfo parse failed=" + new String(sideInfo));
				return;
			}
			for (Map.Entry<Integer, Object> entry : eles.objects) {
				if (entry.getKey() == 1) {
					if (ZegoPeer.this.peerLiveStreamerListener != null)
						ZegoPeer.this.peerLiveStreamerListener.onStreamerStatus((Boolean) entry.getValue(), eles.time);
				} else if (entry.getKey() == 2) {
					MediaSideInfoAccompany.AccompanyInfo accompanyInfo = (MediaSideInfoAccompany.AccompanyInfo) entry.getValue();
					onMediaSideInfoAccompany(userID, accompanyInfo);
				}
			}
		}
	}

	class MYZegoCustomCommandCallback implements IZegoCustomCommandCallback {
		@Override
		public void onSendCustomCommand(int errorcode, String roomID) {
			AMSLog.tracker(TAG, "peer", "onSendCustomCommand_ZegoPeer",
					"stateCode=" + errorcode + ", preCustomMsg=" + preCustomMsg + ", customMsg=" + customMsg + ", objIsEmpty=" + (zegoLiveRoom == null));
			// The loop stops only when a send succeeds and the message sent matches the latest
			// customMsg. If customMsg changes from A to B while A is in flight, A's callback
			// resends B. On failure, the same message is sent again with no limit.
			if(errorcode == 0 && preCustomMsg.equals(customMsg)){
				isSendingCustomCommond = false;
			}else{
				isSendingCustomCommond = true;
				preCustomMsg = customMsg;
				if(zegoLiveRoom == null) return;
				// This callback instance is passed again, so each resend re-enters
				// onSendCustomCommand.
				zegoLiveRoom.sendCustomCommand(listMem.toArray(new ZegoUser[0]), customMsg,roomId,zegoCustomCommandCallback);
			}
		}
	}

	class ChatRoomPkLoginMultiCallback implements IZegoLoginCompletionCallback {

		/**
		 * 登录房间的回调，登录房间后才能成功推拉流
		 */
		@Override
		public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamInfoList) {
			AMSLog.tracker(TAG, "peer", "onLoginCompletion_chatPk_ZegoPeer", "code:"+(errorCode)+" pkChatRoomId:"+pkChatRoomId);

			for (ZegoStreamInfo info : streamInfoList) {
				String streamID = info.streamID;
				String userId = info.userID;
				String extroInfo = info.extraInfo;
				AMSLog.tracker(TAG, "peer", "onLoginCompletion_chatPk_item_ZegoPeer", " uid=" + userId +  " userName="+info.userName + " streamID=" + streamID +" extraInfo="+extroInfo+ " streamNID="+info.streamNID+" streamDeleteReason="+info.streamDeleteReason);
				if(peerLiveStreamerListener!=null){
					// Every stream is reported under pkChatRoomId, whatever room the login was
					// for.
					peerLiveStreamerListener.onMultiRoomStreamerConnected(pkChatRoomId,userId,extroInfo);
				}
			}
		}
	}
}
