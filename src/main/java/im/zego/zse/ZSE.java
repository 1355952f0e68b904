package im.zego.zse;

import android.app.Application;

import im.zego.zse.callback.ZSEEventHandler;
import im.zego.zse.entity.ZSEAECParam;
import im.zego.zse.entity.ZSEAGCParam;
import im.zego.zse.entity.ZSEANSParam;
import im.zego.zse.entity.ZSEAudioFrameParam;
import im.zego.zse.entity.ZSELogConfig;
import im.zego.zse.entity.ZSEUploadLogParam;
import im.zego.zse.enums.ZSEAudioRouteType;
import im.zego.zse.internal.ZSEImpl;

import java.nio.ByteBuffer;

/**
 * Public entry point. The static methods pass straight to ZSEImpl, and create returns the instance
 * that the abstract methods act on.
 */
public abstract class ZSE {

    /**
     * SDK Android Application Context set
     *
     * @param app
     * Android Global Application
     *
     * <p>
     * note: Note the correctness of the context, and it is recommended to
     * use the Application of the application.
     * </p>
     *
     */
    public static void setAndroidContext(Application app) {
        // Static, so the context is held for the whole process and not per instance.
        ZSEImpl.setAndroidContext(app);
    }

    // Log Configuration
    public static void setLogConfig(ZSELogConfig logConfig) {
        // Static and per process like the context; it is not tied to any instance.
        ZSEImpl.setLogConfig(logConfig);
    }

    /**
     *  get ZSE sdk version.
     *
     *  <p>
     *  description: Get the version of ZSE.
     *  </p>
     *
     */
    public static String getVersion() {
        // Static, so no instance is needed to read the version.
        return ZSEImpl.getVersion();
    }

    /**
     * Generate Signature Information
     *
     * @param appid  Zego Customer's AppID
     * @param appSign Zego customer's AppSign such as
     * "0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e"
     *
     * <p>
     * description: Generate signature information based on the appSign
     * and appId passed in.
     * </p>
     *
     * <p>
     * note:
     * Pay attention to the correspondence between appId and appSign.
     * </p>
     *
     *
     */
    public static String generateAuthInfo(long appid, String appSign) {
        // appid and appSign are passed through unchanged. Whether the result is valid depends on
        // the two matching each other.
        return ZSEImpl.generateAuthInfo(appid, appSign);
    }

    /**
     * Parse the expiration timestamp of Zego's authorization
     *
     * <p>
     * description: Parse the expiration timestamp of the license.
     * </p>
     *
     * <p>
     * use case:
     * Users can use this method to determine whether they need to
     * update the license.
     * </p>
     *
     */
    public static long getLicenseExpiredTimestamp(String licenseToken) {
        // Static and instance-free; it only reads the token passed in.
        return ZSEImpl.getLicenseExpiredTimestamp(licenseToken);
    }

    /**
     * SDK Initialization
     *
     * @param licenseToken
     * Customer license.
     *
     * <p>
     * description: SDK initialization, after passing in the valid authorization token,
     * ZSE can start normal usage.
     * </p>
     *
     * <p>
     * note: Before using ZSE, please make sure to provide a valid authorization token.
     * </p>
     *
     */
    public static ZSE create(String licenseToken) {
        // No check is made here on the value from createZSE. It is returned as is.
        ZSE zse = ZSEImpl.createZSE(licenseToken);

        return zse;
    }

    /**
     *  ZSE destroy interface.
     *
     *  <p>
     *  use case: The destroy method is used to destroy the instance returned
     *  by the create method.
     *  </p>
     *
     */
    public abstract void destroy();

    // Set Event Callback
    public abstract void setEventHandler(ZSEEventHandler eventHandler);

    // Upload Log
    public abstract void uploadLog(ZSEUploadLogParam uploadLogParam);

    // Start Audio Data Processing
    public abstract void startProcessing();

    /**
     * Stop audio data processing
     *
     * <p>
     * description: Stop processing audio data.
     * </p>
     *
     * <p>
     * use case: Use this method to stop data processing.
     * </p>
     *
     */
    public abstract void stopProcessing();

    /**
     * Reset cached data
     *
     * <p>
     * description: It will clear the cached data through this method.
     * </p>
     *
     */
    public abstract void resetProcessing();

    /**
     * Set Audio Routing Type
     *
     * @param audioRouteType
     * Audio Routing Type
     *
     * <p>
     * description: It is used to inform the SDK of the current audio routing type.
     * </p>
     *
     */
    public abstract void setAudioRouteType(ZSEAudioRouteType audioRouteType);

    /**
     * Set AECParam
     *
     * @param aecParam
     * aecParam Parameter
     *
     * <p>
     * description: Set the aecParam parameter.
     * </p>
     *
     * <p>
     * use case: call this method as needed to set it.
     * </p>
     *
     */
    public abstract void setAECParam(ZSEAECParam aecParam);

    /**
     * Enable or disable AEC.
     *
     * @param enable
     * enable or disable AEC .
     *
     * <p>
     * description : Enable or disable AEC processing.
     * </p>
     *
     */
    public abstract void enableAEC(boolean enable);

    /**
     * Takes a plain int rather than an enum, so this layer does not restrict the mode value.
     */
    public abstract void setAECEchoFreeMode(int mode);

    /**
     * Set ANS Param
     *
     * @param ansParam
     * AnsParam
     *
     * <p>
     * description : Set ansparam parameters
     * </p>
     *
     * <p>
     * use case : call this method when ans needs to be set
     * </p>
     *
     */
    public abstract void setANSParam(ZSEANSParam ansParam);

    /**
     * Enable ANS or not
     *
     * @param enable enable or disable ANS
     *
     * <p>
     * description: Enable or disable ANS processing
     * </p>
     *
     * <p>
     * use case: call this method as needed to set it.
     * </p>
     *
     */
    public abstract void enableANS(boolean enable);

    // Set AGCParam
    public abstract void setAGCParam(ZSEAGCParam AGCParam);

    // Enable or disable AGC
    public abstract void enableAGC(boolean enable);

    // Start Audio Debugging
    public abstract String startAudioDump();

    // Stop Audio Debugging
    public abstract void stopAudioDump();

    // Delete debug audio files
    public abstract void removeAudioDump();

    /**
     * Process audio data frame by frame
     *
     * @param inputAudioBuff
     * Input audio data
     * @param inputLength
     * The length of the input audio data
     * @param outputAudioBuff
     * Output audio data
     * @param outputLength
     * The length of the output audio data
     * @param audioFrameParam
     * Input audio parameters
     *
     * <p>
     * description: Process audio data on a frame-by-frame basis.
     * The specific input and output parameters are as follows:
     * inputAudioBuff: Input audio data
     * inputLength: Input audio data length (in bytes)
     * outputAudioBuff: Output audio data
     * outputLength: Processed audio data length (in bytes)
     * audioFrameParam: Input audio parameters
     * </p>
     *
     */
    public abstract void processAudioFrame(ByteBuffer inputAudioBuff, int inputLength, ByteBuffer outputAudioBuff, int outputLength, ZSEAudioFrameParam audioFrameParam);

    /**
     * Interface for accepting music and human voice data for ducking processing
     *
     * @param musicAudioBuff
     * Music audio data buffer
     * @param musicAudioLen
     * Music audio data length (in bytes)
     * @param musicAudioParam
     * Music audio parameters
     * @param voiceAudioBuff
     * Voice audio data buffer
     * @param voiceAudioLen
     * Voice audio data length (in bytes)
     * @param voiceAudioParam
     * Voice audio parameters
     * @param outMusicAudioBuff
     * Output music data buffer
     * @param outMusicAudioLen
     * Output music data length (in bytes)
     *
     */
    public abstract void processVolumeDuckingFrame(ByteBuffer musicAudioBuff, int musicAudioLen, ZSEAudioFrameParam musicAudioParam, ByteBuffer voiceAudioBuff, int voiceAudioLen, ZSEAudioFrameParam voiceAudioParam,
            ByteBuffer outMusicAudioBuff, int outMusicAudioLen);

    /**
     * Enable or disable Music ducking detection
     *
     * @param enable
     * Enable or disable Music ducking detection
     *
     * <p>
     * description: Enable or disable Music ducking detection.
     * </p>
     *
     */
    public abstract void enableMusicDetection(boolean enable);

    /**
     * Set the strength of music suppression
     *
     * @param duckingLevel
     * Music suppression strength
     *
     * <p>
     * description: Set the strength of music suppression.
     * </p>
     *
     */
    public abstract void setVolumeDuckingLevel(int duckingLevel);

    // Query if music is detected
    public abstract boolean getMusicDetectionStatus();

    /**
     * This switch is separate from enableMusicDetection and setVolumeDuckingLevel, and each is set
     * by its own call.
     */
    public abstract void enableVolumeDucking(boolean enable);

    // Pass in the playback audio to be used as the AEC reference
    public abstract void sendReferenceAudioFrame(ByteBuffer audioBuffer, int bufferLength, ZSEAudioFrameParam audioFrameParam);

    /**
     * Set the equalizer gain value
     *
     * @param frequencyBandIndex Equalizer frequency band index
     * @param gain Equalizer gain value
     *
     * <p>
     * description: Adjust the equalizer gain value
     * </p>
     *
     */
    public abstract void setAudioEqualizerGain(int frequencyBandIndex, float gain);
}
