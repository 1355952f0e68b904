/*
 * Wraps one VoiceChatUser and the shared StreamContext behind MediaStreamInterface, forwarding
 * each call and rethrowing any failure as a RuntimeException that names the method. The singleton
 * constructor, reached only through getInstance, initialises StreamContext with the Application,
 * marks app ids as encrypted and loads them from StreamConst. initVoiceChatUser must run before
 * any method that touches voiceChatUser, since the field is null until then; init binds that user
 * to the app and user id. The StreamContext setters for app name, version, language, user,
 * country, domain and test environments work without a user, and listener setters convert plugin
 * listeners through ListenerAdapters.
 */
package com.milelin.st_media_stream;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.user.VoiceChatUser;
import com.jalbetec.utils.StreamContext;
import com.milelin.st_media_stream.adapters.ListenerAdapters;
import com.milelin.st_media_stream.listeners.AccompanyStateListener;
import com.milelin.st_media_stream.listeners.PkStateListener;
import com.milelin.st_media_stream.listeners.VoiceChatUserListener;

import java.util.List;

import org.json.JSONException;

/**
 * MediaStream实现类
 * 提供音视频流处理的具体实现
 */
public class MediaStreamImpl implements MediaStreamInterface {

    /**
     * Null until initVoiceChatUser; calling a user-backed method earlier fails with a
     * NullPointerException wrapped in the method's RuntimeException.
     */
    private VoiceChatUser voiceChatUser;
    private final Application application;
    private final StreamContext streamContext;
    /**
     * Holds the one object built by getInstance; it keeps the first Application, so contexts
     * passed on later getInstance calls are ignored.
     */
    private static MediaStreamImpl instance;

    private MediaStreamImpl(Context context) {
        try {
            // 获取StreamContext实例
            this.streamContext = StreamContext.getInstance();

            // 确保传入的是Application实例
            if (context instanceof Application) {
                // Any other context, such as an Activity, is reduced to its application context so
                // the singleton does not keep a screen alive.
                this.application = (Application) context;
            } else {
                this.application = (Application) context.getApplicationContext();
            }

            // 初始化StreamContext
            streamContext.init(this.application);

            // appId为加密形式
            streamContext.setAppIdEncrypted(true);

            // 加载appId配置
            streamContext.appIdInfoMap.putAll(StreamConst.INSTANCE.getStreamAppIdInfoMap());

        } catch (Exception e) {
            // Every setup failure, including a failing cast or StreamContext init, surfaces from
            // getInstance; instance stays null, so the next call tries again.
            e.printStackTrace();
            throw new RuntimeException("Failed to initialize MediaStream components", e);
        }
    }

    /**
     * 获取MediaStreamImpl单例实例
     *
     * @param context 应用上下文
     * @return MediaStreamImpl实例
     */
    public static MediaStreamImpl getInstance(Context context) {
        // The unlocked check skips synchronisation once the object exists; the second check inside
        // the lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (MediaStreamImpl.class) {
                if (instance == null) {
                    instance = new MediaStreamImpl(context);
                }
            }
        }
        // Later calls return the existing object whatever context they pass.
        return instance;
    }

    /**
     * 初始化语音聊天用户对象
     */
    @Override
    public void initVoiceChatUser() {
        // Replaces any earlier user without calling deinit on it; must run before
        // setStreamerStreamEngineParameter, init and the other user-backed methods.
        voiceChatUser = new VoiceChatUser();
    }

    /**
     * 设置推流引擎参数
     * 配置音频编码、混音模式和蓝牙设备支持等
     * 
     * @param parametersJson JSON格式的参数字符串，包含streamEngine字段
     */
    @Override
    public void setStreamerStreamEngineParameter(String parametersJson) {
        // Only the exact string "zego" selects that engine; a null or empty argument, missing or
        // null key, malformed JSON or any other value such as "Zego" (equals is case-sensitive)
        // keeps "zorro".
        try {
            // 默认使用zorro引擎
            String streamEngine = "zorro";

            // 尝试解析JSON字符串
            if (parametersJson != null && !parametersJson.isEmpty()) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(parametersJson);
                    if (json.has("streamEngine") && !json.isNull("streamEngine")) {
                        String engineType = json.getString("streamEngine");
                        Log.d("MediaStreamImpl", "解析streamEngine参数: " + engineType);
                        // "zego"使用zego引擎，其他默认使用zorro
                        if (engineType.equals("zego")) {
                            streamEngine = "zego";
                        } else {
                            streamEngine = "zorro";
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and the default engine used, so this method does
                    // not fail on bad input the way setSystemAudioInfo does.
                    Log.e("MediaStreamImpl", "解析参数字符串失败: " + e.getMessage());
                }
            }

            // 配置并设置推流引擎参数
            StreamerStreamEngineParameter streamEngineParameter = new StreamerStreamEngineParameter();
            streamEngineParameter.singleStreamerEngineType = streamEngine;
            // These codec, noise-suppression and mode values are fixed and applied whatever the
            // JSON contains; only the engine type comes from the argument.
            streamEngineParameter.audioParameter.audioCodec = 3;
            streamEngineParameter.audioParameter.audioNSMode = 0;
            streamEngineParameter.audioMode = 1;
            streamEngineParameter.bluetoothRecordSupportsRoomMode = true;
            // The parameter object is applied first and soft 3A is switched on after it, so a
            // later enableSoft3A(false) call can still override it.
            voiceChatUser.setStreamerStreamEngineParameter(streamEngineParameter);
            voiceChatUser.enableSoft3A(true);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setStreamerStreamEngineParameter", e);
        }
    }

    /**
     * 设置系统音频信息
     * 配置音频采样率、流类型和延迟等参数
     * 
     * @param audioInfoJson JSON格式的音频信息字符串
     */
    @Override
    public void setSystemAudioInfo(String audioInfoJson) {
        // Unlike the engine parameter, a null or malformed string throws here and is rethrown as
        // RuntimeException before anything reaches the user.
        try {
            Log.d("MediaStreamImpl", "setSystemAudioInfo: " + audioInfoJson);

            // 获取系统音频信息
            AmsSystemAudioInfo info = new AmsSystemAudioInfo(application.getApplicationContext());

            // 尝试解析JSON字符串
            org.json.JSONObject json = new org.json.JSONObject(audioInfoJson);
            // Sample rate is applied only when present, not null and positive; otherwise the value
            // AmsSystemAudioInfo set up from the context is kept.
            if (json.has("samplerate") && !json.isNull("samplerate")) {
                int samplerate = json.getInt("samplerate");
                if (samplerate > 0) {
                    info.setSamplerate(samplerate);
                }
            }
            // 如果streamType字段存在且有效，则使用传入的值
            if (json.has("audioStreamType")) {
                int audioStreamType = json.getInt("audioStreamType");
                if (audioStreamType > 0) {
                    info.setStreamType(audioStreamType);
                }
            } else {
                // 默认流类型
                info.setStreamType(4);
            }

            Log.d("MediaStreamImpl", "setSystemAudioInfo: " + info.toString());
            // Sample rate and stream type are applied here, before latency, which is set
            // separately and only when its key exists.
            voiceChatUser.setSystemAudioInfo(info);

            // 处理设备延迟参数
            if (json.has("latencyPlug")) {
                int latencyPlug = json.getInt("latencyPlug");
                // -9999代表未知，设为0；其余延迟转为负数
                int latency = latencyPlug == UNKNOWN_DELAY_TIME ? 0 : latencyPlug * -1;
                Log.d("MediaStreamImpl", "setSystemAudioInfo: latencyPlug: " + latency);
                voiceChatUser.setLatency(latency);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setSystemAudioInfo", e);
        }
    }

    /**
     * Sentinel compared against latencyPlug in setSystemAudioInfo; public so callers can send the
     * same marker.
     */
    public static final int UNKNOWN_DELAY_TIME = -9999;

    /**
     * 初始化流
     * 
     * @param context 应用上下文，必须是Application实例
     * @param userId  用户ID
     */
    @Override
    public void init(Context context, String userId) {
        // Stricter than the constructor: the context must itself be an Application, so passing an
        // Activity fails instead of being converted.
        try {
            if (!(context instanceof Application)) {
                throw new IllegalArgumentException("Context must be an Application instance");
            }
            Application app = (Application) context;
            // StreamContext is initialised again with this app before the user is bound, even
            // though the constructor already did so.
            streamContext.init(app);
            // Needs initVoiceChatUser to have run; userId is passed through unchanged.
            voiceChatUser.init(app, userId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call init", e);
        }
    }

    /**
     * 反初始化
     */
    @Override
    public void deinit() {
        try {
            // Releases the user's resources but keeps the field set, so later calls still reach
            // the same object.
            voiceChatUser.deinit();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call deinit", e);
        }
    }

    /**
     * 启用音频数据转储
     */
    @Override
    public void enableAudioDataDump(boolean enable) {
        try {
            // Every wrapper below follows this pattern: the call is forwarded unchanged and any
            // exception, checked or not, is rethrown with the method name.
            voiceChatUser.enableAudioDataDump(enable);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableAudioDataDump", e);
        }
    }

    /**
     * 设置强制转储音频数据
     */
    @Override
    public void setForceDumpAudioData(boolean isForce) {
        try {
            // The boolean is mapped to 1 for true and 0 for false.
            voiceChatUser.setForceDumpAudioData(isForce ? 1 : 0);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setForceDumpAudioData", e);
        }
    }

    /**
     * 设置音频数据转储时长限制
     */
    @Override
    public void setDumpAudioDataDurationLimit(int durationLimit) {
        try {
            // Only the sign reaches the user: 30 becomes true, while 0 or any negative value
            // becomes false; the amount itself is not passed on.
            voiceChatUser.setDumpAudioDataDurationLimit(durationLimit > 0);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setDumpAudioDataDurationLimit", e);
        }
    }

    /**
     * 进入房间
     */
    @Override
    public void enterRoom(String roomId) {
        try {
            // The first and third arguments are fixed for every room; only roomId comes from the
            // caller.
            voiceChatUser.enterRoom(3, roomId, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enterRoom", e);
        }
    }

    /**
     * 退出房间
     */
    @Override
    public void exitRoom() {
        try {
            voiceChatUser.exitRoom();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call exitRoom", e);
        }
    }

    /**
     * 切换角色
     * 
     * @param role 角色编号
     */
    @Override
    public void switchRole(String role) {
        try {
            // Role arrives as a string and must be a decimal integer; "2" works, while "host"
            // throws NumberFormatException, rethrown as RuntimeException.
            int roleInt = Integer.parseInt(role);
            voiceChatUser.switchRole(roleInt);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call switchRole", e);
        }
    }

    /**
     * 切换推流引擎
     */
    @Override
    public void switchStreamEngine(String streamEngine) {
        try {
            // The engine name is passed as given, unlike setStreamerStreamEngineParameter, which
            // narrows its input to "zego" or "zorro".
            voiceChatUser.switchStreamEngine(streamEngine, null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call switchStreamEngine", e);
        }
    }

    /**
     * 播放伴奏
     * 
     * @param accompanyUrl   伴奏URL
     * @param guidePath      导唱文件URL
     * @param playbackPosition 播放位置（毫秒）
     */
    @Override
    public void playAccompany(String accompanyUrl, String guidePath, int playbackPosition) {
        try {
            // The final argument is always true for every accompaniment started here.
            voiceChatUser.playAccompany(accompanyUrl, guidePath, playbackPosition, true);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call playAccompany", e);
        }
    }

    /**
     * 设置导唱音量
     * 
     * @param volume 音量值（0.0-1.0）
     */
    @Override
    public void setGuideVolume(float volume) {
        // 将0.0-1.0范围的音量值转换为0-100范围
        int intVolume = (int)(volume * 100);
        // Conversion truncates and does not clamp: 0.5 gives 50, 0.333 gives 33, and 1.5 gives
        // 150.
        try {
            voiceChatUser.setGuideVolume(intVolume);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setGuideVolume", e);
        }
    }

    /**
     * 准备PK对战
     * 
     * @param config PK配置信息
     */
    @Override
    public void preparePk(String config) {
        try {
            voiceChatUser.preparePk(config);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call preparePk", e);
        }
    }

    /**
     * 开始PK对战
     * 
     * @param pkRoomId    对战房间ID
     * @param pkId        对战ID
     * @param durationSec 对战时长（秒）
     */
    @Override
    public void startPk(String pkRoomId, String pkId, int durationSec) {
        try {
            voiceChatUser.startPk(pkRoomId, pkId, durationSec);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call startPk", e);
        }
    }

    /**
     * 停止PK对战
     * 
     * @param roomId 房间ID，为null时传入空字符串
     */
    @Override
    public void stopPk(String roomId) {
        try {
            // A null room id is replaced by an empty string before the call.
            voiceChatUser.stopPk(roomId == null ? "" : roomId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call stopPk", e);
        }
    }

    /**
     * 设置语音静音状态
     * 
     * @param isMute 是否静音
     */
    @Override
    public void setVoiceMute(boolean isMute) {
        try {
            // Mute state is sent as 1 for muted and 0 otherwise.
            voiceChatUser.setVoiceMute(isMute ? 1 : 0);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setVoiceMute", e);
        }
    }

    /**
     * 开始音频转储
     */
    @Override
    public void startDumpAudio() {
        try {
            // Starts a dump; enableAudioDataDump, setAudioDataDumpPath and the limit setters
            // configure it separately.
            voiceChatUser.startDumpAudio();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call startDumpAudio", e);
        }
    }

    /**
     * 停止音频转储
     */
    @Override
    public void stopDumpAudio() {
        try {
            voiceChatUser.stopDumpAudio();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call stopDumpAudio", e);
        }
    }

    /**
     * 发送停止伴奏的媒体辅助信息
     */
    @Override
    public void sendMediaSideInfoAccompanyStop() {
        try {
            // Sends the stop notice with an empty string and 0 as its fixed arguments.
            voiceChatUser.sendMediaSideInfoAccompanyStop("", 0);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call sendMediaSideInfoAccompanyStop", e);
        }
    }

    @Override
    public void startMidiScore(String cachePath) {
    }

    /**
     * 停止伴奏
     */
    @Override
    public void stopAccompany() {
        try {
            // Stops playback begun by playAccompany; pauseAccompany and resumeAccompany handle
            // temporary halts.
            voiceChatUser.stopAccompany();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call stopAccompany", e);
        }
    }

    /**
     * 启用软件3A
     */
    @Override
    public void enableSoft3A(boolean enable) {
        try {
            // setStreamerStreamEngineParameter also turns this on, so calling it afterwards
            // decides the final state.
            voiceChatUser.enableSoft3A(enable);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableSoft3A", e);
        }
    }

    /**
     * 设置音频数据转储路径
     * 
     * @param path 音频数据转储路径
     */
    @Override
    public void setAudioDataDumpPath(String path) {
        try {
            // The path is forwarded unchanged; nothing here checks that it exists or is writable.
            voiceChatUser.setAudioDataDumpPath(path);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAudioDataDumpPath", e);
        }
    }

    /**
     * 设置语音通道 Group ID
     * 
     * @param groupId 语音通道 Group ID
     */
    @Override
    public void setGroupID(String groupId) {
        try {
            // Like switchRole, the id must parse as an integer; "abc" or an empty string fails
            // with a wrapped NumberFormatException.
            int groupIdInt = Integer.parseInt(groupId);
            voiceChatUser.setGroupID(groupIdInt);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setGroupID", e);
        }
    }

    /**
     * 启用组模式
     * 
     * @param isEnable 是否启用组模式
     */
    @Override
    public void enableGroupMode(boolean isEnable) {
        try {
            // Forwarded unchanged; pair it with setGroupID to choose which group is used.
            voiceChatUser.enableGroupMode(isEnable);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableGroupMode", e);
        }
    }

    /**
     * 设置是否静音本地音频
     * 
     * @param mute 是否静音
     */
    @Override
    public void muteLocalAudio(boolean mute) {
        try {
            // Affects only the local capture; remote streams use muteRemoteAudio and
            // muteAllRemoteAudio.
            voiceChatUser.muteLocalAudio(mute);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call muteLocalAudio", e);
        }
    }

    /**
     * 获取音频扬声器列表
     * 
     * @return 扬声器列表
     */
    @Override
    public List<String> getAudioSpeakers() {
        try {
            // Returns the user's list directly, without copying it.
            return voiceChatUser.getAudioSpeakers();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call getAudioSpeakers", e);
        }
    }

    /**
     * 设置是否静音远程音频
     * 
     * @param streamId 数据流 id
     * @param mute 是否静音
     */
    @Override
    public void muteRemoteAudio(String streamId, boolean mute) {
        try {
            // Mutes or unmutes one remote stream identified by streamId.
            voiceChatUser.muteRemoteAudio(streamId, mute);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call muteRemoteAudio", e);
        }
    }

    /**
     * 设置语音聊天用户监听器
     * 
     * @param listener 语音聊天用户监听器
     */
    @Override
    public void setVoiceChatUserListener(VoiceChatUserListener listener) {
        try {
            // The plugin listener is wrapped by ListenerAdapters into the type the user expects
            // before registering.
            voiceChatUser.setVoiceChatUserListener(ListenerAdapters.toVoiceChatListener(listener));
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setVoiceChatUserListener", e);
        }
    }

    /**
     * 设置伴唱状态监听器
     * 
     * @param listener 伴唱状态监听器
     */
    @Override
    public void setAccompanyStateListener(AccompanyStateListener listener) {
        try {
            // Same wrapping as the voice chat listener, through the accompany adapter.
            voiceChatUser.setAccompanyStateListener(ListenerAdapters.toAccompanyListener(listener));
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAccompanyStateListener", e);
        }
    }

    /**
     * 设置PK对战监听器
     * 
     * @param listener PK对战监听器
     */
    @Override
    public void setPkStateListener(PkStateListener listener) {
        try {
            // Same wrapping, converted to a chat room PK listener.
            voiceChatUser.setPkStateListener(ListenerAdapters.toChatRoomPkListener(listener));
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setPkStateListener", e);
        }
    }

    /**
     * 设置应用名称
     * 
     * @param appName 应用名称
     */
    @Override
    public void setAppName(String appName) {
        try {
            // This and the following StreamContext setters do not need voiceChatUser, so they can
            // run before initVoiceChatUser.
            streamContext.setAppName(appName);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAppName", e);
        }
    }

    /**
     * 设置版本名称
     * 
     * @param versionName 版本名称
     */
    @Override
    public void setVersionName(String versionName) {
        try {
            streamContext.setVersionName(versionName);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setVersionName", e);
        }
    }

    /**
     * 设置语言代码
     * 
     * @param languageCode 语言代码
     */
    @Override
    public void setLanguageCode(String languageCode) {
        try {
            streamContext.setLanguageCode(languageCode);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setLanguageCode", e);
        }
    }

    /**
     * 设置用户ID
     */
    @Override
    public void setUserId(String userId) {
        try {
            streamContext.setUserId(userId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setUserId", e);
        }
    }

    /**
     * 设置国家码
     * 
     * @param countryCode 国家码
     */
    @Override
    public void setCountryCode(String countryCode) {
        try {
            streamContext.setCountryCode(countryCode);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setCountryCode", e);
        }
    }

    @Override
    public void setAmsConfigTestEnv(boolean isTestEnv) {
        try {
            // Selects the test environment for AMS configuration on the shared StreamContext.
            streamContext.setAmsConfigTestEnv(isTestEnv);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAmsConfigTestEnv", e);
        }
    }

    @Override
    public void setZorroTestEnv(boolean isTestEnv) {
        try {
            // Selects the test environment for the zorro engine, the default chosen by
            // setStreamerStreamEngineParameter.
            streamContext.setZorroTestEnv(isTestEnv);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setZorroTestEnv", e);
        }
    }

    /**
     * 设置应用域名
     * 
     * @param appDomain 应用域名
     */
    @Override
    public void setAppDomain(String appDomain) {
        try {
            // Forwarded unchanged to StreamContext like the other app settings.
            streamContext.setAppDomain(appDomain);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAppDomain", e);
        }
    }

    /**
     * 暂停伴奏
     */
    @Override
    public void pauseAccompany() {
        try {
            // Pauses the accompaniment without stopping it, so resumeAccompany can continue it.
            voiceChatUser.pauseAccompany();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call pauseAccompany", e);
        }
    }

    /**
     * 恢复伴奏
     */
    @Override
    public void resumeAccompany() {
        try {
            voiceChatUser.resumeAccompany();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call resumeAccompany", e);
        }
    }

    /**
     * 获取伴奏播放位置
     * 
     * @return 播放位置（毫秒）
     */
    @Override
    public long getAccompanyPosition() {
        try {
            // The position is returned as given by the user; any failure is rethrown rather than
            // mapped to a default value.
            return voiceChatUser.getAccompanyPosition();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call getAccompanyPosition", e);
        }
    }

    /**
     * 设置伴奏播放位置
     * 
     * @param offset 播放偏移量
     */
    @Override
    public void setAccompanyPosition(int offset) {
        try {
            // The offset is passed unchanged as an int.
            voiceChatUser.setAccompanyPosition(offset);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAccompanyPosition", e);
        }
    }

    /**
     * 获取伴奏总时长
     * 
     * @return 总时长（毫秒）
     */
    @Override
    public long getAccompanyDuration() {
        try {
            // Duration comes straight from the user, with no caching here.
            return voiceChatUser.getAccompanyDuration();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call getAccompanyDuration", e);
        }
    }

    /**
     * 检查伴奏是否在播放
     * 
     * @return 播放状态
     */
    @Override
    public int accompanyIsPlaying() {
        try {
            // Returned as an int status, not a boolean, exactly as the user reports it.
            return voiceChatUser.accompanyIsPlaying();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call accompanyIsPlaying", e);
        }
    }

    /**
     * 设置伴奏音量
     * 
     * @param volume 音量值
     */
    @Override
    public void setAccompanyVolume(int volume) {
        try {
            // Unlike setGuideVolume, the integer is passed through without any scaling.
            voiceChatUser.setAccompanyVolume(volume);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAccompanyVolume", e);
        }
    }

    /**
     * 设置语音音量
     * 
     * @param volume 音量值
     */
    @Override
    public void setVoiceVolume(int volume) {
        try {
            // Volume is forwarded unscaled, matching setAccompanyVolume.
            voiceChatUser.setVoiceVolume(volume);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setVoiceVolume", e);
        }
    }

    /**
     * 获取总分数
     * 
     * @return 总分数
     */
    @Override
    public int getAllScore() {
        try {
            // Score comes straight from the user with no conversion.
            return voiceChatUser.getAllScore();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call getAllScore", e);
        }
    }

    /**
     * 获取平均分数
     * 
     * @return 平均分数
     */
    @Override
    public int getAverageScore() {
        try {
            // Average score is forwarded as the user computes it.
            return voiceChatUser.getAverageScore();
        } catch (Exception e) {
            throw new RuntimeException("Failed to call getAverageScore", e);
        }
    }

    /**
     * 启用语音回传耳机
     * 
     * @param isEnable 是否启用
     */
    @Override
    public void enableVoiceBackToHeadphone(boolean isEnable) {
        try {
            // Switches whether the user's own voice is played back to headphones.
            voiceChatUser.enableVoiceBackToHeadphone(isEnable);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableVoiceBackToHeadphone", e);
        }
    }

    /**
     * 静音所有远程音频
     * 
     * @param streamId 流ID
     * @param mute 是否静音
     */
    @Override
    public void muteAllRemoteAudio(String streamId, boolean mute) {
        try {
            // Forwarded with both arguments unchanged; the stream id is passed even though all
            // remote audio is affected.
            voiceChatUser.muteAllRemoteAudio(streamId, mute);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call muteAllRemoteAudio", e);
        }
    }

    /**
     * 设置是否为KTV演唱者
     * 
     * @param isKtvSinger 是否为KTV演唱者
     */
    @Override
    public void setKtvSinger(boolean isKtvSinger) {
        try {
            // Marks whether this user is the KTV singer; forwarded unchanged.
            voiceChatUser.setKtvSinger(isKtvSinger);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setKtvSinger", e);
        }
    }

    /**
     * 设置麦位的最大数量
     * 
     * @param count 最大数量
     */
    @Override
    public void setStreamerMaxCount(int count) {
        try {
            // The count is forwarded without any range check here.
            voiceChatUser.setStreamerMaxCount(count);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setStreamerMaxCount", e);
        }
    }

    /**
     * 启用音频NS
     * 
     * @param isEnabled 是否启用
     */
    @Override
    public void enableAudioNS(boolean isEnabled) {
        try {
            // Toggles noise suppression on the user, independent of the fixed noise-suppression
            // mode set in setStreamerStreamEngineParameter.
            voiceChatUser.enableAudioNS(isEnabled);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableAudioNS", e);
        }
    }

    /**
     * 启用音频AES
     * 
     * @param isEnabled 是否启用
     */
    @Override
    public void enableAudioAES(boolean isEnabled) {
        try {
            // Forwarded unchanged to the user.
            voiceChatUser.enableAudioAES(isEnabled);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableAudioAES", e);
        }
    }

    /**
     * 启用音频AGC
     * 
     * @param isEnabled 是否启用
     */
    @Override
    public void enableAudioAGC(boolean isEnabled) {
        try {
            // Forwarded unchanged to the user.
            voiceChatUser.enableAudioAGC(isEnabled);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call enableAudioAGC", e);
        }
    }

    /**
     * 设置远程音频音量
     * 
     * @param volume 音量值
     */
    @Override
    public void setRemoteAudioVolume(int volume) {
        try {
            // Applies one volume to remote audio; the integer is passed unscaled.
            voiceChatUser.setRemoteAudioVolume(volume);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setRemoteAudioVolume", e);
        }
    }
}
