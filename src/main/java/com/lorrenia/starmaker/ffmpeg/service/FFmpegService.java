/*
 * Runs FFmpeg command strings through FFmpegCmdJNI on one background HandlerThread, for clients
 * that bind to this service. The binder stub only posts messages to FFmpegHandler, so commands,
 * callback changes and releases run one at a time, in arrival order, on that thread. init must be
 * called before any other stub method, because it starts the thread and creates the handler the
 * others post to. The handler keeps the current logcat callback and, after each command, reports
 * success (native result 0) to it. If no callback is set, the handler releases the native side
 * itself.
 */
package com.lorrenia.starmaker.ffmpeg.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.lorrenia.starmaker.ffmpeg.FFmpegCmdJNI;
import com.lorrenia.starmaker.protocols.STStreamProtocolFactory;
import com.lorrenia.starmaker.mediacore.IFFmpegCmdAidlInterface;
import com.lorrenia.starmaker.mediacore.IFFmpegLogcatCallback;

public class FFmpegService extends Service {

    /**
     * Created with the service but started only by the stub's init, and stopped in onDestroy;
     * quitSafely still handles messages already due before the thread ends.
     */
    private HandlerThread mHandlerThread = new HandlerThread("FFmpegService");

    @Override
    public void onDestroy() {
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        STStreamProtocolFactory.setAppContext(this);
        return stub;
    }

    private IFFmpegCmdAidlInterface.Stub stub = new IFFmpegCmdAidlInterface.Stub() {
        // Null until init runs; each other stub method posts to it without a check.
        private FFmpegHandler mHandler;

        @Override
        public void init() {
            mHandlerThread.start();
            mHandler = new FFmpegHandler(mHandlerThread.getLooper());
        }

        @Override
        public void registerCallback(IFFmpegLogcatCallback cb) throws RemoteException {
            // Like unregistering, this is queued behind pending commands.
            mHandler.sendMessage(mHandler.obtainMessage(FFmpegHandler.CMD_REGISTER, cb));
        }

        @Override
        public void unRegisterCallback() throws RemoteException {
            mHandler.sendEmptyMessage(FFmpegHandler.CMD_UNREGISTER);
        }

        @Override
        public boolean exeCmd(String ffmpegCmd) {
            mHandler.sendMessage(mHandler.obtainMessage(FFmpegHandler.CMD_EXE, ffmpegCmd));
            // The command is only queued here, so the result is always true; the real outcome
            // arrives later through the callback's complete.
            return true;
        }

        @Override
        public void release() {
            mHandler.sendEmptyMessage(FFmpegHandler.CMD_RELEASE);
        }
    };

    /**
     * Static nested, so it holds no reference to the service; all of its state is touched only on
     * the handler thread.
     */
    static class FFmpegHandler extends Handler {

        /**
         * Message codes; only their distinctness matters, and the handler ignores any other code.
         */
        public static final int CMD_REGISTER = 0x03;
        public static final int CMD_RELEASE = 0x02;
        public static final int CMD_EXE = 0x01;
        public static final int CMD_UNREGISTER = 0x04;

        /**
         * Set and cleared only through CMD_REGISTER and CMD_UNREGISTER messages, so it changes
         * only between commands.
         */
        private IFFmpegLogcatCallback mCallback;

        public FFmpegHandler(Looper looper) {
            super(looper);
        }

        public void register(IFFmpegLogcatCallback cb) throws RemoteException {
            mCallback = cb;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CMD_EXE) {
                String ffmpegCmd = (String) msg.obj;
                // Blocks the handler thread until the native call returns, so later messages wait;
                // the callback is passed in too, which lets the native side stream log output
                // during the run.
                int result = FFmpegCmdJNI.getInstance().exeCmd(ffmpegCmd, mCallback);
                // 执行完成后
                if (mCallback != null) {
                    try {
                        mCallback.complete(result == 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no callback there is no client to call release, so the native state is
                    // released here after every such command.
                    FFmpegCmdJNI.getInstance().release();
                }
            } else if (msg.what == CMD_REGISTER) {
                mCallback = (IFFmpegLogcatCallback) msg.obj;
            } else if (msg.what == CMD_RELEASE) {
                FFmpegCmdJNI.getInstance().release();
            } else if (msg.what == CMD_UNREGISTER) {
                mCallback = null;
                // Besides dropping the local reference, FFmpegCmdJNI is told to clear its
                // callback, so log output is no longer sent to the dropped binder.
                FFmpegCmdJNI.getInstance().clearCallback();
            }
        }
    }


}
