/*
 * Lets the karaoke layer use the device's system in-ear monitoring through the vendor audio kit.
 * getInstance keeps a single adapter that holds the application context. When the config allows it
 * and a wired headset is on, init creates the kit; its asynchronous callback then creates the
 * karaoke feature and, on that feature's success code, enables it. enableEarBack, setEarBackVolume
 * and release act on the kit objects only while they exist. The feature is offered only when the
 * wall-clock and since-boot times saved at the last enable still advance together to within 5
 * seconds.
 */
package com.lorrenia.starmaker.audio.adaptation.huawei;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.multimedia.audiokit.interfaces.HwAudioKaraokeFeatureKit;
import com.huawei.multimedia.audiokit.interfaces.HwAudioKit;
import com.huawei.multimedia.audiokit.interfaces.IAudioKitCallback;
import com.lorrenia.starmaker.audio.adaptation.AdaptationConfig;
import com.lorrenia.starmaker.audio.adaptation.IDeviceAudioAdapter;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.utils.HeadSetTool;
import com.lorrenia.starmaker.utils.LogUtil;
import com.lorrenia.starmaker.utils.SMAudioDataUtil;

public class HuaWeiAudioAdapter implements IDeviceAudioAdapter {

    /**
     * Static and overwritten on every getInstance call, even with null, in which case init skips
     * the kit.
     */
    private static Context mContext;
    private static HuaWeiAudioAdapter mInstance;
    private static Object mObject = new Object();
    private HwAudioKit mHwAudioKit;
    private HwAudioKaraokeFeatureKit mHwAudioKaraokeFeatureKit;
    private final String TAG = "HuaWeiAudioAdapter";

    /**
     * Recomputed by the constructor and by init, and cleared after a successful enable stores new
     * timestamps.
     */
    private static boolean isDeviceBootRestart = true;  //是否判定为设备已重启（为 true 时不启用系统耳返）

    private HuaWeiAudioAdapter() {
        isDeviceBootRestart = checkSysEarBackEnableFromTime();
    }

    public static HuaWeiAudioAdapter getInstance(Context context) {
        // An instance is created only once a non-null context arrives; until then null is
        // returned.
        mContext = context == null ? null : context.getApplicationContext();
        synchronized (mObject) {
            if (mInstance == null && mContext != null) {
                mInstance = new HuaWeiAudioAdapter();
            }
            return mInstance;
        }
    }

    @Override
    public boolean isSupportSystemEarBack() {
        return true;
    }

    @Override
    public boolean isEnableSystemEarBackFeature() {
        // With no saved timestamp this is false until a KARAOKE_SUCCESS callback saves one.
        boolean isEnableSystemEarBackFeature = !isDeviceBootRestart;
        LogUtil.d(TAG, "----->isEnableSystemEarBackFeature: " + isEnableSystemEarBackFeature);
        return isEnableSystemEarBackFeature;
    }

    @Override
    public boolean init(AdaptationConfig config) {
        // All three conditions are required; otherwise no kit is created and later ear-back calls
        // do nothing. The method returns false either way.
        if (config.isEnableSystemEarBackFeature() && mContext != null && HeadSetTool.isWiredHeadSetOn(mContext)) {
            mHwAudioKit = new HwAudioKit(mContext, callBack);
            mHwAudioKit.initialize();
            // The reboot status is evaluated again each time the kit is set up.
            isDeviceBootRestart = checkSysEarBackEnableFromTime();
        }
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void enableEarBack(boolean enable) {
        // The feature stays null until the kit callback reports success, so calls made before then
        // are dropped.
        if (mHwAudioKaraokeFeatureKit != null) {
            mHwAudioKaraokeFeatureKit.enableKaraokeFeature(enable);
            LogUtil.d(TAG, "----->enableEarBack: " + enable);
        }
    }

    @Override
    public boolean needSelfEarBack() {
        return true;
    }

    @Override
    public void setEarBackVolume(int volume) {
        if (mHwAudioKaraokeFeatureKit != null) {
            // The volume is passed on unchanged, with no range check here.
            mHwAudioKaraokeFeatureKit.setParameter(HwAudioKaraokeFeatureKit.ParameName.CMD_SET_VOCAL_VOLUME_BASE, volume);

        }
    }

    @Override
    public void setEarBackEffect(AudioEffects effects, AEParam param) {

    }

    @Override
    public void release() {
        // The feature is disabled and destroyed before the kit that created it; both are nulled,
        // so a repeated release does nothing.
        if (mHwAudioKaraokeFeatureKit != null) {
            mHwAudioKaraokeFeatureKit.enableKaraokeFeature(false);
            mHwAudioKaraokeFeatureKit.destroy();
            mHwAudioKaraokeFeatureKit = null;
        }
        if (mHwAudioKit != null) {
            mHwAudioKit.destroy();
            mHwAudioKit = null;
        }
    }

    // 初始化回调
    IAudioKitCallback callBack = new IAudioKitCallback() {
        @Override
        public void onResult(int callBackId) {
            switch (callBackId) {
                // The karaoke feature is created from the kit; code 1000 below takes effect only
                // if this feature exists.
                case 0: // AUDIO_KIT_SUCCESS
                    if (mHwAudioKit != null) {
                        mHwAudioKaraokeFeatureKit = (HwAudioKaraokeFeatureKit) mHwAudioKit.createFeature(HwAudioKit.FeatureType.HWAUDIO_FEATURE_KARAOKE);
                    }
                    LogUtil.d(TAG, "----->AUDIO_KIT_SUCCESS");
                    break;
                case 2: // VENDOR_NOT_SUPPORTED
                    LogUtil.d(TAG, "----->VENDOR_NOT_SUPPORTED");
                    break;
                case 1000: // KARAOKE_SUCCESS
                    if (mHwAudioKaraokeFeatureKit != null) {
                        mHwAudioKaraokeFeatureKit.enableKaraokeFeature(true);
                        // The enable time is saved so the next check can tell whether the device
                        // rebooted since.
                        updateSysEarBackEnableStatus();
                        LogUtil.d(TAG, "----->KARAOKE_SUCCESS");
                    } else {
                        LogUtil.d(TAG, "----->KARAOKE_FAILED");
                    }
                    break;
                default:
                    LogUtil.d(TAG, "----->onResult:" + callBackId);
                    break;
            }
        }
    };

    /**
     * Largest allowed gap, in milliseconds, between the two elapsed spans.
     */
    private long fixTime = 5 * 1000; //误差时间5秒

    /**
     * 通过判断时间差来确定是否是重启设备
     * @return true 表示判定为设备已重启
     */
    private boolean checkSysEarBackEnableFromTime() {
        long lastTime = SMAudioDataUtil.getInstance().getLong("key_sys_ear_back_enable_cur_time", 0);       //上一次打开耳返时系统时间
        long lastElapsedRealTime = SMAudioDataUtil.getInstance().getLong("key_sys_ear_back_elapsed_real_time", 0);   //上一次打开耳返时开机时间
        LogUtil.d(TAG, String.format("----->lastTime: %d, lastElapsedRealTime: %d", lastTime, lastElapsedRealTime));
        if (lastTime > 0) {
            // Saved at wall 1,000,000 and uptime 50,000, now wall 1,060,000 and uptime 110,000:
            // both spans are 60,000, so the gap is 0 and no reboot is assumed. If the uptime is
            // now 20,000, that span is -30,000, the gap is 90,000, and a reboot is assumed.
            long sysDurationTime = System.currentTimeMillis() - lastTime;
            long elapsedDurationTime = SystemClock.elapsedRealtime() - lastElapsedRealTime;
            long retTime = Math.abs(sysDurationTime - elapsedDurationTime);
            LogUtil.d(TAG, String.format("----->currentTime: %d, currentElapsedTime: %d", System.currentTimeMillis(), SystemClock.elapsedRealtime()));
            LogUtil.d(TAG, String.format("----->sysDurationTime: %d, elapsedDurationTime: %d, retTime: %d", sysDurationTime, elapsedDurationTime, retTime));
            if (retTime < fixTime) {
                return false;
            } else {
                return true;
            }
        }
        // A missing timestamp (default 0) counts as a reboot.
        return true;
    }

    /**
     * 更新系统耳返开关使能状态（系统开关）
     */
    private void updateSysEarBackEnableStatus() {
        long currentTime = System.currentTimeMillis();
        long currentElapsedTime = SystemClock.elapsedRealtime();
        // Both clocks are saved together so they mark the same moment.
        SMAudioDataUtil.getInstance().saveLong("key_sys_ear_back_enable_cur_time", currentTime);
        SMAudioDataUtil.getInstance().saveLong("key_sys_ear_back_elapsed_real_time", currentElapsedTime);
        isDeviceBootRestart = false;
    }
}
