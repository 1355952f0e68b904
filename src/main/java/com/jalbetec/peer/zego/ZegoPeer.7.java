package com.jalbetec.peer.zego;
import android.graphics.Bitmap;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.FastChecker;
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

  private List<StreamerInfo> streamerInfoList = new ArrayList<>();

  private boolean enterRoomSuccess;
  private boolean accompanyMidiValid;
  private int scenario;
  private ZegoMediaPlayer zegoAccMediaPlayer;
  private ZegoMediaPlayer zegoGuidMediaPlayer;
  private boolean pushFirstVideoFrame = false;
  private int lastStreamerCountWhenPublishToCDN = -1;
  // user id -> ids of that user's aux streams
  private Map<String, List<String>> streamerAuxIdMap = new HashMap<>();
  private final FastChecker fcAudioScorePosUpdate = new FastChecker();
  private final FastChecker fcGuidSyncPos = new FastChecker();
  private final FastChecker fcAccSyncPos = new FastChecker();
  private final FastChecker fcSeekComplete = new FastChecker();

  class MyZegoMixStreamExCallback implements IZegoMixStreamExCallback {

    @Override
    public void onMixStreamExConfigUpdate(int errorCode, String mixedStreamID, ZegoMixStreamResultEx zegoMixStreamResultEx) {
      // Cleared on every result, success or failure, before any republish or retry starts.
      isPublishingToCDN = false;
      AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_ZegoPeer", "stateCode=" + errorCode + ", mixStreamID=" + mixedStreamID
          + ", count=" + lastStreamerCountWhenPublishToCDN + ", currentStatus=" + currentStatus + ", retryMixCount=" + retryMixCount
          + ", objIsEmpty=" + (zegoLiveRoom == null));
      if (errorCode == 0) {
        retryMixCount = 0;
        if (currentStatus == 2 && lastStreamerCountWhenPublishToCDN == 1) {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case1_ZegoPeer", null);
          currentStatus = 0;
          startPublishToCDN();
        } else if (streamerInfoList.size() != lastStreamerCountWhenPublishToCDN || !hdVideoChangedNotified) {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case2_ZegoPeer", null);
          currentStatus = 2;
          startPublishToCDN();
        } else {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case3_ZegoPeer", null);
          currentStatus = 2;
          customMsg = genCustomMsg();
          // Rebuilt from streamerInfoList every time, using the user id as both ID and name.
          listMem.clear();
          for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoUser zegoUser = new ZegoUser();
            zegoUser.userID = streamerInfo.userId;
            zegoUser.userName = streamerInfo.userId;
            listMem.add(zegoUser);
          }

          // A send that is already in flight blocks a new one. preCustomMsg records the message
          // that was actually sent.
          if (!isSendingCustomCommond) {
            isSendingCustomCommond = true;
            preCustomMsg = customMsg;
            if (zegoLiveRoom != null) {
              zegoLiveRoom.sendCustomCommand(listMem.toArray(new ZegoUser[0]), customMsg, roomId, zegoCustomCommandCallback);
            }
          }
        }

      } else {
        // The counter goes up before the delay is computed, so retries wait 1 s, 2 s, 3 s, 4 s and
        // 5 s. The sixth failure reports 2004. Only a successful update sets it back to zero.
        if (retryMixCount++ < 5) {
          runOnUi(() -> {
            AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case4_ZegoPeer", null);
            startPublishToCDN();
          }, retryMixCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2004, userId);
          }
        }
      }
    }
  }

  class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {

    @Override
    public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {
    }
  }

  class MyZegoLoginCompletionCallback implements IZegoLoginCompletionCallback {

    @Override
    public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
      AMSLog.tracker(TAG, "peer", "onLoginCompletion_ZegoPeer",
          "stateCode=" + errorCode + ", isPkStart=" + isPkStart + ", retryLoginCount=" + retryLoginCount
              + ", objIsEmpty=" + (peerLiveStreamerListener == null) + ", zegoLiveRoom IsEmpty=" + (zegoLiveRoom == null));
      // Without a room object, neither the success path nor the retry can run.
      if (zegoLiveRoom == null) {
        return;
      }
      long timeMs;
      if (errorCode == 0) {
        // With no streams in the room, the listener gets a first-remote-audio-frame event with a
        // null user at the current time.
        if (zegoStreamInfos.length == 0) {
          timeMs = System.currentTimeMillis();
          AMSLog.e(TAG, "onLoginCompletion userEmpty timeMs:" + timeMs);
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(null, timeMs);
          }
        }
        retryLoginCount = 0;
        enterRoomSuccess = true;
        pushFirstVideoFrame = true;
        if (scenario == 3 || scenario == 4) {
          zegoLiveRoom.setLatencyMode(4);
        }
        if (scenario == 6) {
          // Scenario 6 puts the local user at (100, 100, 100) with the x, y and z unit axes as
          // front, right and top.
          float[] position = new float[]{100, 100, 100};
          float[] front = new float[]{1, 0, 0};
          float[] right = new float[]{0, 1, 0};
          float[] top = new float[]{0, 0, 1};
          updateSelfPosition(position, front, right, top);
          enableRangeAudioSpeaker();
        }
        if (scenario == 4) {
          zegoLiveRoom.enableAECWhenHeadsetDetected(true);
        } else {
          zegoLiveRoom.enableAECWhenHeadsetDetected(false);
        }
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onLiveStart("zego", "", "");
          peerLiveStreamerListener.onRoomSignalEvent(101, null);
          if (!isPkStart) {//只有非pk场景再重新stream
            // Clears all known streamers before reconnecting each one from the login snapshot, so
            // the listener's state matches the room.
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
            for (ZegoStreamInfo info : zegoStreamInfos) {
              String streamID = info.streamID;
              String uid = info.userID;
              String extraInfo = info.extraInfo;
              AMSLog.i(TAG, "onLoginCompletion item zegoStreamInfos: uid=" + uid + " userName=" + info.userName
                  + " streamID=" + streamID + " extraInfo=" + extraInfo + " streamNID=" + info.streamNID +
                  " streamDeleteReason=" + info.streamDeleteReason);
              //AuxStream
              if (!uid.equals(streamID)) {//这是AuxStream了
                // Each user keeps aux stream ids in arrival order. A repeated id is appended
                // again.
                if (streamerAuxIdMap.get(uid) == null) {
                  List<String> strings = new ArrayList<>();
                  strings.add(streamID);
                  streamerAuxIdMap.put(uid, strings);
                } else {
                  streamerAuxIdMap.get(uid).add(streamID);
                }
                if (scenario == 3) {
                  startPlayStream(streamID, false);
                  if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                  }
                } else if (scenario == 6) {
                  updateRangeAudioSource(uid, new float[]{100, 100, 100});
                  peerLiveStreamerListener.onStreamerConnected(uid, false, -2);
                }
              }
              else {
                boolean isHdVideo = checkIsVideo(info.extraInfo);
                peerLiveStreamerListener.onStreamerConnected(uid, isHdVideo, -2);
              }
            }
          }
        }
      } else {
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onRoomSignalEvent(102, null);
        }
        // Same retry plan as the mix callback: five logins spaced 1 to 5 s apart, then error 2001.
        if (retryLoginCount++ < 5) {
          runOnUi(() -> {
            if (zegoLiveRoom != null) {
              if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
              }
              zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
            }
          }, retryLoginCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2001, userId);
          }
        }
      }
    }
  }

  private int retryLoginCount = 0;

  class MyZegoLivePublisherCallback implements IZegoLivePublisherCallback {

    @Override
    public void onPublishStateUpdate(int errorCode, String s, HashMap<String, Object> hashMap) {
      AMSLog.tracker(TAG, "peer", "onPublishStateUpdate_ZegoPeer", "stateCode=" + errorCode + ", uid="
          + s + ", retryCount=" + retryPushCount);
      if (errorCode == 0) {
        retryPushCount = 0;
      } else {
        // Five republish attempts spaced 1 to 5 s apart, then error 2002. Any successful state
        // update clears the count.
        if (retryPushCount++ < 5) {
          runOnUi(() -> {
            startPublishing();
          }, retryPushCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2002, userId);
          }
        }
      }
    }

    @Override
    public void onJoinLiveRequest(int i, String s, String s1, String s2) {

    }

    @Override
    public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality zegoPublishStreamQuality) {
      runOnUi(new Runnable() {
        @Override
        public void run() {
          // Only the local stream, whose id equals userId, is reported.
          if (peerLiveStreamerListener != null && streamID.equals(userId)) {
            // pktLostRate uses a 0–255 scale, so 128 becomes about 50.2 percent.
            peerLiveStreamerListener.onLocalAudioQuality((int) zegoPublishStreamQuality.akbps, zegoPublishStreamQuality.pktLostRate / 255f * 100f, zegoPublishStreamQuality.rtt);
            peerLiveStreamerListener.onLocalVideoQuality(zegoPublishStreamQuality.width, zegoPublishStreamQuality.height, (int) zegoPublishStreamQuality.vkbps, zegoPublishStreamQuality.pktLostRate / 255f * 100f,
                (int) zegoPublishStreamQuality.vnetFps, 0, -1, 0, zegoPublishStreamQuality.quality);
          }
        }
      });
    }

    @Override
    public void onCaptureVideoSizeChangedTo(int i, int i1) {
    }

    @Override
    public void onCaptureVideoFirstFrame() {

    }

    @Override
    public void onCaptureAudioFirstFrame() {
    }
  }

  private int retryPushCount = 0;
  private int retryMixCount = 0;

  private int currentStatus = 0;

  private boolean isSendingCustomCommond = false;
  private String customMsg = "";
  private String preCustomMsg = "";
  private ArrayList<ZegoUser> listMem = new ArrayList<>();

  private boolean isPkStart = false;

  private boolean hdVideoChangedNotified = false;
  private boolean isPublishingToCDN = false;

  class MyZegoMediaPlayerWithIndexCallback implements IZegoMediaPlayerWithIndexCallback {
    @Override
    public void onPlayStart(int i) {
      AMSLog.tracker(TAG, "peer", "onPlayStart_ZegoPeer", "index=" + i + " time:" + getNetworkTimeMs());
      // Index 0 is the accompaniment player and index 1 is the guide player, matching
      // onProcessInterval.
      if (i == 0) {
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onAccompanyPlayStart();
        }
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(true);
          }
        }
      }
      // Both position samples are dropped on any start, so drift sync never compares against
      // positions from before the restart.
      accompanyPosInfo.reset();
      guidePosInfo.reset();
    }

    @Override
    public void onPlayPause(int i) {
      if (i == 0) {
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(false);
          }
        }
      }
    }

    @Override
    public void onPlayStop(int i) {
      AMSLog.tracker(TAG, "peer", "onPlayStop_ZegoPeer", "index=" + i + ", objIsEmpty=" + (peerLiveStreamerListener == null));
      if (i == 0) {
        if (shouldHandleAudioScore()) {
          stopSongPublishing(true);
          resetMidiConfig();
        }
      }
    }

    @Override
    public void onPlayResume(int i) {
      if (i == 0) {
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(true);
          }
        }
      }
    }

    @Override
    public void onPlayError(int i, int i1) {
      AMSLog.tracker(TAG, "peer", "onPlayError_ZegoPeer", "code:" + i + " playerIndex:" + i1);
    }

    @Override
    public void onPlayEnd(int i) {
      AMSLog.tracker(TAG, "peer", "onPlayEnd_ZegoPeer", "index=" + i + ", objIsEmpty=" + (peerLiveStreamerListener == null));
      if (i == 0) {

        stopSongPublishing(true);
        resetMidiConfig();

        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onAccompanyStop(5);
        }
      }
    }

    @Override
    public void onBufferBegin(int i) {

    }

    @Override
    public void onBufferEnd(int i) {

    }

    @Override
    public void onSeekComplete(int i, long l, int i1) {
      // Seeks that come within 1000 ms of each other are only logged locally and are not tracked.
      if (fcSeekComplete.isFast(1000)) {
        AMSLog.i(TAG, "onSeekComplete_ZegoPeer fast"
            + " index=" + i1 + " code:" + i + " millisecond:" + l
            + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
      } else {
        AMSLog.tracker(TAG, 5, "peer", "onSeekComplete_ZegoPeer", "index=" + i1 + " code:" + i + " millisecond:" + l + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
      }
      if (accompanyMidiValid && zegoAudioPreProcess != null) {
        // Only a positive position with a non-negative code from player 0 moves the audio score.
        if (l > 0 && i >= 0 && i1 == 0) {
          zegoAudioPreProcess.seekAudioScore(l, i1);
        }
      }
    }

    @Override
    public void onProcessInterval(long pos, int index) {
      if (index == 0) {
        // Position sync between the two players runs only in scenarios 2 and 3.
        if (scenario == 3 || scenario == 2) {
          accompanyPosInfo.setInfo(System.currentTimeMillis(), pos);
          syncMediaPlayPos(guidePosInfo, pos, zegoAccMediaPlayer, index, fcAccSyncPos);
        }

        // Score progress needs valid MIDI, and it is skipped when the 5000 ms checker reports
        // calls coming too fast.
        if (!accompanyMidiValid || fcAudioScorePosUpdate.isFast(5000)) {
          return;
        }

        runOnUi(() -> {
          if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.updateMediaPlayerProgress(pos, index);
          }
        });
      } else if (scenario == 3 || scenario == 2) {
        if (index == 1) {
          guidePosInfo.setInfo(System.currentTimeMillis(), pos);
          syncMediaPlayPos(accompanyPosInfo, pos, zegoGuidMediaPlayer, index, fcGuidSyncPos);
        }
      }
    }

    // Seeks the given player when it keeps drifting more than 100 ms from the other player's position.
    private void syncMediaPlayPos(AccompanyPosInfo movePos, long pos, ZegoMediaPlayer zegoMediaPlayer, int index, FastChecker syncChecker) {
      // Zero means no sample since the last reset(), so there is nothing to compare against yet.
      if (movePos.mediaTime > 0 && movePos.pos > 0) {
        // moveDelay is the other player's position extrapolated to now, minus this player's
        // position. Example: the other player was at 5000 ms when the wall clock read 10000, and
        // this player is at 5300 at 10500, so 500 - 300 = 200 ms behind.
        long moveDelay = System.currentTimeMillis() - movePos.mediaTime - (pos - movePos.pos);
        if (AMSLog.isDebug() && !syncChecker.isFast(1000)) {
          AMSLog.d(TAG, "ZegoMediaPlayer index:" + index + " msd:" + moveDelay);
        }
        if (moveDelay > 100) {
          movePos.seekCount++;
        } else {
          movePos.seekCount = 0;
        }
        // A seek needs more than two drifting samples in a row, so one late callback does not
        // cause a jump. Only lag over 100 ms counts; a player running ahead is never moved.
        if (movePos.seekCount > 2) {
          runOnUi(() -> {
            // The lagging player jumps forward by the measured lag, to where the other player
            // should be now.
            long seekPos = pos + moveDelay;
            AMSLog.e(TAG, "ZegoMediaPlayer index:" + index + " msd:" + moveDelay + " seek:" + seekPos);
            if (zegoMediaPlayer != null) {
              zegoMediaPlayer.seekTo(seekPos);
            }
          });
          // Cleared right after the seek is scheduled, so the next seek needs three new drifting
          // samples.
          movePos.seekCount = 0;
        }
      }
    }

    @Override
    public void onRenderingProcessInterval(long l, int i) {

    }

    @Override
    public void onLoadComplete(int i) {

    }

    @Override
    public void onReadEOF(int i) {
    }

    @Override
    public void onMediaPlayerVideoSizeChanged(int i, int i1, int i2) {

    }

    @Override
    public void onSnapshot(Bitmap bitmap, int i) {

    }

    @Override
    public void onAudioBegin(int i) {

    }

    @Override
    public void onVideoBegin(int i) {

    }
  }

  /**
   * Last reported position of one player, and the wall-clock time it was taken, used to measure
   * drift against the other player.
   */
  static class AccompanyPosInfo {
    public long mediaTime;
    public long pos;
    /**
     * Number of drifting samples in a row. It decides when a corrective seek is made.
     */
    public int seekCount;

    public void setInfo(long mediaTime, long pos) {
      this.mediaTime = mediaTime;
      this.pos = pos;
    }

    public void reset() {
      this.mediaTime = 0;
      this.pos = 0;
      this.seekCount = 0;
    }
  }

  /**
   * Written from index 0 callbacks. guidePosInfo is written from index 1 callbacks.
   */
  private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
  private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();

  private ZegoAudioPreProcess zegoAudioPreProcess;
  private int zegoRole;
  private MYZegoCustomCommandCallback zegoCustomCommandCallback;
  private MyZegoLoginCompletionCallback zegoLoginCompletionCallback;

  private String TAG = "ZegoPeer";
}
