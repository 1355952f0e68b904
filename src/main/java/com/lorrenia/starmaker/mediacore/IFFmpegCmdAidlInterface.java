/*
 * Defines five calls that a client in another process makes on the FFmpeg service over Binder, and
 * both ends of their wire format. The client turns the service's IBinder into an object with
 * Stub.asInterface; across processes this yields a Proxy, which writes the interface token and the
 * arguments into a Parcel and transacts. In the service, Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the service's own method and writes the reply.
 */
package com.lorrenia.starmaker.mediacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of FFmpegService: init once, register the log callback, queue commands with
 * exeCmd, release native state. Written by hand in the shape the AIDL compiler gives, since the
 * Maven build has no AIDL step.
 */
public interface IFFmpegCmdAidlInterface extends IInterface {

    void init() throws RemoteException;

    void registerCallback(IFFmpegLogcatCallback cb) throws RemoteException;

    void unRegisterCallback() throws RemoteException;

    boolean exeCmd(String ffmpegCmd) throws RemoteException;

    void release() throws RemoteException;

    /**
     * The service extends this class with the five methods, and onTransact dispatches each call
     * arriving from another process to them.
     */
    abstract class Stub extends Binder implements IFFmpegCmdAidlInterface {
        /**
         * Every Proxy writes this token first and every onTransact case checks it. It is also the
         * key attachInterface stores the local object under, so changing it breaks both.
         */
        private static final String DESCRIPTOR = "com.lorrenia.starmaker.mediacore.IFFmpegCmdAidlInterface";
        /**
         * These codes count up from FIRST_CALL_TRANSACTION in declaration order. They are the wire
         * protocol, so reordering or inserting one changes which method a caller built with the
         * old numbers reaches.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unRegisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_exeCmd = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Registers this object under the descriptor so that asInterface, given this binder in the
         * same process, returns it directly and calls skip parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the local object when the binder lives in this process, else a proxy.
         */
        public static IFFmpegCmdAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder was created in this
            // process; a binder from another process gets null here and is wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IFFmpegCmdAidlInterface) {
                return (IFFmpegCmdAidlInterface) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_init:
                    data.enforceInterface(DESCRIPTOR);
                    init();
                    // The no-exception header must come before any result, because Proxy.call
                    // reads it with readException before the caller reads a value.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    registerCallback(IFFmpegLogcatCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unRegisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterCallback();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exeCmd:
                    data.enforceInterface(DESCRIPTOR);
                    boolean queued = exeCmd(data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, which the Proxy turns back with
                    // readInt() != 0.
                    reply.writeInt(queued ? 1 : 0);
                    return true;
                case TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IFFmpegCmdAidlInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends the call and waits for the reply, since flags 0 is not one-way; readException
             * rethrows an exception the service wrote into the reply. The data parcel is always
             * recycled here. The reply is returned for the caller to read and recycle, or recycled
             * here when the call fails.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every call starts with the interface token, which onTransact checks with
             * enforceInterface before it reads any argument.
             */
            private Parcel newCall() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void init() throws RemoteException {
                call(TRANSACTION_init, newCall()).recycle();
            }

            @Override
            public void registerCallback(IFFmpegLogcatCallback cb) throws RemoteException {
                Parcel data = newCall();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unRegisterCallback() throws RemoteException {
                call(TRANSACTION_unRegisterCallback, newCall()).recycle();
            }

            @Override
            public boolean exeCmd(String ffmpegCmd) throws RemoteException {
                Parcel data = newCall();
                data.writeString(ffmpegCmd);
                Parcel reply = call(TRANSACTION_exeCmd, data);
                boolean queued = reply.readInt() != 0;
                reply.recycle();
                return queued;
            }

            @Override
            public void release() throws RemoteException {
                call(TRANSACTION_release, newCall()).recycle();
            }
        }
    }
}
