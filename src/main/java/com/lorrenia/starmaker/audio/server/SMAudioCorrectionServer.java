/*
 * Pitch correction server that forwards each operation to a native context, mNativeContext, which
 * native code reads. Each call goes through executeSyncTask, and a nonzero native code becomes an
 * SMAudioException carried in the task's SMAudioResult. init stores the paths that
 * getOutFilePathByLevel uses, so it must succeed before any nonzero level is set. Level 0 means no
 * correction: setCorrectionLevel, start and stop then skip native work, and getCurrentOutFile
 * yields the source voice path. release frees the native side and then shuts the executor down.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.ICorrectionCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioCorrectionParam;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.util.ArrayList;

public class SMAudioCorrectionServer extends SingleThreadExecutor implements IAudioCorrectionServer {

    private SMAudioCorrectionParam mParam;
    /**
     * Starts at 0, so start and stop are no-ops until a nonzero level is set.
     */
    private int mCurLevel = 0;
    static private final int SUCCESS = 0;
    private long mNativeContext; // accessed by native methods


    public SMAudioCorrectionServer() {
        native_create();
    }

    @Override
    public void init(SMAudioCorrectionParam param) throws SMAudioException {
        // mParam is assigned only when native_init returns SUCCESS, so the output-path lookups
        // need a successful init first.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult result = new SMAudioResult();
            int ret = native_init(param);
            if (ret == SUCCESS) {
                mParam = param;
                result.setSuccess(true);
            } else {
                result.setError(new SMAudioException(ret, "native init server error!"));
            }
            return result;
        }));
    }

    @Override
    public void setCallback(ICorrectionCallback callback) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult result = new SMAudioResult();
            int ret = native_setCallback(callback);
            if (ret == SUCCESS) {
                result.setSuccess(true);
            } else {
                result.setError(new SMAudioException(ret, "native setCallback error!"));
            }
            return result;
        }));
    }

    @Override
    public void setCorrectionLevel(int level) throws SMAudioException {
        // The level is stored before the zero check and before the native call, so mCurLevel holds
        // the new value even if native_setLevel then fails.
        mCurLevel = level;
        if(mCurLevel == 0) {
            return;
        }
       checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult result = new SMAudioResult();
            // Example: level 2 sends 0.5f together with the middle-level output path taken from
            // mParam.
            int ret = native_setLevel(getNativeLevel(level), getOutFilePathByLevel(level));
            if (ret == SUCCESS) {
                result.setSuccess(true);
            } else {
                result.setError(new SMAudioException(ret, "native setCorrectionLevel error!"));
            }
            return result;
        }));
    }

    @Override
    public void start() throws SMAudioException {
        if(mCurLevel == 0) {
            return;
        }
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult result = new SMAudioResult();
            int ret = native_start();
            if (ret == SUCCESS) {
                result.setSuccess(true);
            } else {
                result.setError(new SMAudioException(ret, "native start error!"));
            }
            return result;
        }));
    }

    @Override
    public void stop() throws SMAudioException {
        if(mCurLevel == 0) {
            return;
        }
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult result = new SMAudioResult();
            int ret = native_stop();
            if (ret == SUCCESS) {
                result.setSuccess(true);
            } else {
                result.setError(new SMAudioException(ret, "native native_stop error!"));
            }
            return result;
        }));
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<SMMidiNote> getSrcMidiList() {
        // The task itself marks success unconditionally; only an exception from checkAndGetResult
        // leads to the null return, after its stack trace is printed.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult smAudioResult = new SMAudioResult();
            smAudioResult.setResult(native_getSrcMidiList());
            smAudioResult.setSuccess(true);
            return smAudioResult;
        });
        try {
            return (ArrayList<SMMidiNote>)checkAndGetResult(result);
        } catch (SMAudioException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<SMMidiNote> getOutMidiList() {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult smAudioResult = new SMAudioResult();
            smAudioResult.setResult(native_getOutMidiList());
            smAudioResult.setSuccess(true);
            return smAudioResult;
        });
        try {
            return (ArrayList<SMMidiNote>)checkAndGetResult(result);
        } catch (SMAudioException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCorrectSentenceNum() {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult smAudioResult = new SMAudioResult();
            smAudioResult.setResult(native_getCorrectSentenceNum());
            smAudioResult.setSuccess(true);
            return smAudioResult;
        });
        try {
            // The native count is boxed into the result and unboxed here; on an exception the
            // method falls back to 0.
            return (Integer)checkAndGetResult(result);
        } catch (SMAudioException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void release() {
        // native_release goes through executeSyncTask before shutdownNow is called; the task
        // returns null and its result is not checked.
        executeSyncTask(() -> {
            native_release();
            return null;
        });
        shutdownNow();
    }

    public String getCurrentOutFile() {
        return getOutFilePathByLevel(mCurLevel);
    }

    /**
     * Maps levels 0 to 3 onto the source voice path and the low, middle and high output paths, and
     * returns null for any other level. It requires mParam from a successful init.
     */
    public String getOutFilePathByLevel(int level) {
        if(level == 0) {
            return mParam.getSrcVoicePath();
        } else if (level == 1) {
            return mParam.getLowLevelOutFilePath();
        } else if (level == 2) {
            return mParam.getMiddleLevelOutFilePath();
        } else if (level == 3) {
            return mParam.getHighLevelOutFilePath();
        }
        return null;
    }

    /**
     * Maps levels 1, 2 and 3 to 0.0f, 0.5f and 1.0f, and any other value also yields 0.0f. For
     * example, level 5 sends 0.0f with a null output path.
     */
    private float getNativeLevel(int level) {
        if(level == 1) {
            return 0.0f;
        } else if (level == 2) {
            return 0.5f;
        } else if (level == 3) {
            return 1.0f;
        }
        return 0.0f;
    }


    private final native int native_create();
    private final native int native_init(SMAudioCorrectionParam param);
    private final native int native_setCallback(ICorrectionCallback callback);

    private final native int native_setLevel(float level, String outPath);
    private final native int native_start();
    private final native int native_stop();

    private final native ArrayList<SMMidiNote> native_getSrcMidiList();
    private final native ArrayList<SMMidiNote> native_getOutMidiList();
    private final native int native_getCorrectSentenceNum();

    private final native void native_release();

    private static final native int native_setup();

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }
}
