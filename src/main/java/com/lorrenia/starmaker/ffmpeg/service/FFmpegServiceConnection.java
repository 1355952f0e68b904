/*
 * Runs one FFmpeg command at a time through FFmpegService and blocks the calling background thread
 * until the service reports the result. exeFFmpegCmd claims the single slot through lockStatus,
 * then jni_exe_cmd either sends the command over the existing binder or binds the service and
 * waits. On the main thread, onServiceConnected initialises the service, registers logcatCallback
 * and sends the pending ffmpegCmd. The service's complete, a send failure or an unbind reaches
 * lockNotify, which sets NOTIFY and wakes the waiter. Status moves UN_INIT → INIT → WAIT → NOTIFY,
 * and a new command is accepted only from UN_INIT or NOTIFY.
 */
package com.lorrenia.starmaker.ffmpeg.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorrenia.starmaker.ffmpeg.FFmpegUtils;
import com.lorrenia.starmaker.utils.LogUtil;
import com.lorrenia.starmaker.mediacore.IFFmpegCmdAidlInterface;
import com.lorrenia.starmaker.mediacore.IFFmpegLogcatCallback;

import java.util.concurrent.locks.ReentrantLock;

public class FFmpegServiceConnection implements ServiceConnection {
    /**
     * States of lockStatus: INIT means a command owns the slot but its caller is not yet waiting,
     * WAIT means the caller is blocked, and NOTIFY means the command has ended.
     */
    private final int LOCK_UN_INIT = -1;
    private final int LOCK_INIT = 0;
    private final int LOCK_WAIT = 1;
    private final int LOCK_NOTIFY = 2;
    /**
     * Command currently owed to the service; onServiceConnected sends it if still set, and
     * complete and lockNotify clear it.
     */
    private String ffmpegCmd;
    /**
     * Used only as a monitor through synchronized, wait and notify in this class.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Volatile because the caller thread, the main thread and binder threads all read it; the
     * claim, the move to WAIT and lockNotify change it under mLock.
     */
    private volatile int lockStatus = LOCK_UN_INIT;
    /**
     * Written by complete before lockNotify runs, so a caller that returns from exeFFmpegCmd with
     * true can read the outcome here.
     */
    public boolean cmdSuccess = false;
    private Context context;
    private IFFmpegCmdAidlInterface ffmpegCmdAidlInterface;
    private String cacheFFmpegCmd;
    private String lastLogcat = null;
    private FFmpegUtils.FFmpegListener mListener;

    public FFmpegServiceConnection(Context context) {
        this.context = context;
    }

    private IFFmpegLogcatCallback.Stub logcatCallback = new IFFmpegLogcatCallback.Stub() {
        // Holds log chunks until a line break has been seen.
        StringBuffer lineBuffer = new StringBuffer();

        @Override
        public void logcatCallback(String log) throws RemoteException {
            // A line is flushed only when the next chunk arrives: after chunks "frame=1\n" then
            // "frame=2", the second call emits "frame=1" and the buffer then holds "frame=2". Only
            // \n is removed, so \r stays in the emitted text.
            if (lineBuffer.length() > 0) {
                if (lineBuffer.toString().contains("\n") || lineBuffer.toString().contains("\r")) {
                    lastLogcat = lineBuffer.toString().replace("\n", "");
                    if (mListener != null) {
                        mListener.onStdOut(false, lastLogcat);
                    }
                    try {
                        lineBuffer.delete(0, lineBuffer.length());
                    } catch (Exception e) {
                        LogUtil.e("lineBuffer delete error", e.getMessage());
                    }
                }
            }
            lineBuffer.append(log);
        }

        @Override
        public void complete(boolean success) {
            LogUtil.d("-----service connection success ");
            // Set before lockNotify, so the woken caller sees the final value.
            cmdSuccess = success;
            try {
                if (mListener != null) {
                    mListener.onComplete(success, "IFFmpegLogcatCallback->complete");
                }
                // Native state is released here after each command, because while this callback is
                // registered the service does not release it itself.
                ffmpegCmdAidlInterface.release();
                ffmpegCmd = null;
                lockNotify();
            } catch (RemoteException e) {
                e.printStackTrace();
                lockNotify();
            }
        }
    };

    public boolean exeFFmpegCmd(String cmd, FFmpegUtils.FFmpegListener callback) {
        // An earlier command is still pending, and only one runs at a time. The
        // earlier caller's listener is kept, so it still hears its own outcome.
        boolean busy;
        // Check and claim happen under one monitor, so two threads cannot both take the slot.
        synchronized (mLock) {
            busy = lockStatus == LOCK_WAIT || lockStatus == LOCK_INIT;
            if (!busy) {
                lockStatus = LOCK_INIT;
            }
        }
        if (busy) {
            if (callback != null) {
                callback.onComplete(false, "busy");
            }
            return false;
        }
        // The listener is replaced only after the slot is claimed, so a refused call never
        // overwrites the active listener.
        mListener = callback;
        if (mListener != null)
            mListener.onStartProcess(null);
        // The command must come from a background thread: the caller blocks until completion, and
        // onServiceConnected is delivered on the main thread, so blocking that thread would never
        // let the bind finish.
        if (TextUtils.isEmpty(cmd) || Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (mListener != null) {
                String errMsg;
                if (TextUtils.isEmpty(cmd)) {
                    errMsg = "cmd is null";
                } else {
                    errMsg = "Thread.currentThread() == Looper.getMainLooper().getThread()";
                }
                mListener.onComplete(false, errMsg);
            }
            // Frees the slot so the next command is accepted.
            lockStatus = LOCK_NOTIFY;
            return false;
        }
        ffmpegCmd = cmd;
        cacheFFmpegCmd = cmd;
        lockStatus = LOCK_INIT;
        jni_exe_cmd();
        return true;
    }

    private void jni_exe_cmd() {

        // Reset first, so any path that ends without complete leaves the result false.
        cmdSuccess = false;
        if (ffmpegCmdAidlInterface == null) {
            // With no binder yet, this binds and blocks; onServiceConnected then sends ffmpegCmd.
            bindService(false);
            return;
        }
        try {
            ffmpegCmdAidlInterface.exeCmd(ffmpegCmd);
            // Blocks until complete, a failure or an unbind calls lockNotify.
            waitWorkDone();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onComplete(false, "exeCmd->" + e.getMessage());
            }
            lockNotify();
        }
    }

    private void waitWorkDone() {
        try {
            synchronized (mLock) {
                // Only waits from INIT. When onServiceConnected re-enters jni_exe_cmd on the main
                // thread, the status is already WAIT, so that thread does not block. A command
                // that completed before this point has set NOTIFY, so there is nothing to wait for.
                if (lockStatus == LOCK_INIT) {
                    lockStatus = LOCK_WAIT;
                    // The loop re-checks the status, so a spurious wakeup does not return early.
                    while (lockStatus == LOCK_WAIT) {
                        mLock.wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The command still runs in the service, so the status stays WAIT until its complete
            // arrives and later commands are refused until then.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ffmpegCmdAidlInterface = IFFmpegCmdAidlInterface.Stub.asInterface(service);
        try {
            // init must come before registerCallback, because the service's handler exists only
            // after init.
            ffmpegCmdAidlInterface.init();
            ffmpegCmdAidlInterface.registerCallback(logcatCallback);
        } catch (RemoteException e) {
            LogUtil.e("ffmpegCmdAidlInterface registerCallback error", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onComplete(false, "onServiceConnected->" + e.getMessage());
            }
            // The command is never sent, so the blocked caller is woken with cmdSuccess false.
            lockNotify();
            return;
        }
        // After a rebind following a disconnect, lockNotify has already cleared ffmpegCmd, so
        // nothing is sent again.
        if (!TextUtils.isEmpty(ffmpegCmd)) {
            jni_exe_cmd();
        }
    }

    @Override
    public void onNullBinding(ComponentName name) {
    }

    @Override
    public void onBindingDied(ComponentName name) {
        unBindService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        unBindService();
    }

    /**
     * Runs on disconnect or a dead binding. It drops the binder, tells a pending listener the
     * command failed, wakes the caller, and rebinds so a later command can find the service bound.
     * The listener check reads the status before lockNotify sets NOTIFY, so a pending listener is
     * still told of the failure.
     */
    private void unBindService() {
        if (ffmpegCmdAidlInterface != null) {
            try {
                ffmpegCmdAidlInterface.unRegisterCallback();
            } catch (RemoteException e) {
                LogUtil.e("ffmpegCmdAidlInterface unRegisterCallback error", e.getMessage());
            }
            ffmpegCmdAidlInterface = null;
        }
        cmdSuccess = false;
        if (mListener != null && (lockStatus == LOCK_WAIT || lockStatus == LOCK_INIT))
            mListener.onComplete(false, "unBindService");
        if (context == null) {
            return;
        }
        context.unbindService(this);
        lockNotify();
        // noWait is true because this runs on the main thread, where waiting would block.
        bindService(true);
    }

    /**
     * noWait is false only on the caller's thread, through jni_exe_cmd.
     */
    private void bindService(boolean noWait) {
        if (context != null) {
            Intent intent = new Intent(context, FFmpegService.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!noWait) {
                waitWorkDone();
            }
        }
    }

    private void lockNotify() {
        // Does nothing unless a command is pending, so notifying from both complete and unbind
        // wakes the caller only once. A command may end before its caller reaches the wait
        // (status still INIT); NOTIFY then tells waitWorkDone not to wait.
        synchronized (mLock) {
            if (lockStatus == LOCK_WAIT || lockStatus == LOCK_INIT) {
                ffmpegCmd = null;
                lockStatus = LOCK_NOTIFY;
                // A single notify is enough, because the slot admits one command, so at most one
                // thread waits.
                mLock.notify();
            }
        }
    }
}
