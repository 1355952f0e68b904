/*
 * Carries a command's log lines and its outcome from the FFmpeg service back to the client that
 * registered the callback, using the same Binder layout as the command interface. The client
 * extends Stub, and the service reaches it through a Proxy wrapped around the binder it was given.
 * Each call waits for the client's reply, so the service thread that reports is held until the
 * client returns.
 */
package com.lorrenia.starmaker.mediacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which FFmpegService reports a command's log lines and its outcome.
 * Written by hand in the shape the AIDL compiler gives, since the Maven build has no AIDL step.
 */
public interface IFFmpegLogcatCallback extends IInterface {

    void logcatCallback(String log) throws RemoteException;

    void complete(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IFFmpegLogcatCallback {
        private static final String DESCRIPTOR = "com.lorrenia.starmaker.mediacore.IFFmpegLogcatCallback";
        /**
         * logcatCallback is FIRST_CALL_TRANSACTION and complete is the next code. Both processes
         * must use the same numbering.
         */
        static final int TRANSACTION_logcatCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_complete = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * attachInterface lets asInterface in the same process return this object itself rather
         * than a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the local object when the binder lives in this process, else a proxy.
         */
        public static IFFmpegLogcatCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The lookup succeeds only for a binder created in this process; any other binder is
            // wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFFmpegLogcatCallback) {
                return (IFFmpegLogcatCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Binder's own query for the interface name is answered with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_logcatCallback:
                    data.enforceInterface(DESCRIPTOR);
                    logcatCallback(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_complete:
                    data.enforceInterface(DESCRIPTOR);
                    // The outcome crosses as an int; any nonzero value reads as true, matching the
                    // 1 or 0 the Proxy writes.
                    complete(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Used on the service side, where the callback object lives in another process; it holds
         * only the remote binder.
         */
        private static class Proxy implements IFFmpegLogcatCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void logcatCallback(String log) throws RemoteException {
                // Both parcels come from the pool, and the finally block recycles them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(log);
                    // Flags 0 makes this wait until the client has handled the log line.
                    mRemote.transact(TRANSACTION_logcatCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void complete(boolean success) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(success ? 1 : 0);
                    mRemote.transact(TRANSACTION_complete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
