package im.zego.zse.callback;

import im.zego.zse.ZSE;
import im.zego.zse.entity.ZSEError;

/**
 * Every callback has an empty default, so a subclass overrides only what it needs. Events left
 * unoverridden are ignored.
 */
public abstract class ZSEEventHandler {

    /**
     * ZSE error callback
     *
     * @param zse
     * ZSE instance
     * @param errorInfo
     * Error Information
     *
     *
     * using this callback, you can know the reason for the error and
     * perform corresponding operations based on the information.
     */
    public void onError(ZSE zse, ZSEError errorInfo) {
    };

    /**
     * Upload log callback
     *
     * @param zse
     * ZSE instance
     * @param errorInfo
     * error information
     *
     *
     * using this callback, you can get the upload result.
     */
    public void onUploadLog(ZSE zse, ZSEError errorInfo) {
    };

    /**
     * Audio data processing start callback
     *
     * @param zse
     * ZSE instance
     */
    public void onProcessingStarted(ZSE zse) {
    };
}
