/*
 * Carries four create and connect outcome callbacks, each with an opaque byte array, across
 * Binder. A caller gets an IConnectionCallback from Stub.asInterface. For a remote binder that is
 * a Proxy, which writes the interface token and the bytes into a Parcel and sends a one-way
 * transaction. On the receiving side, Stub.onTransact checks the token, reads the bytes back and
 * calls the matching method of its subclass. The transaction codes and the descriptor must be
 * identical on both ends, or calls are refused or reach the wrong method.
 */
package com.xiaomi.mi_connect_service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectionCallback extends IInterface {

    void onCreateSucceed(byte[] data) throws RemoteException;

    void onCreateFailed(byte[] data) throws RemoteException;

    void onConnectSucceed(byte[] data) throws RemoteException;

    void onConnectFailed(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IConnectionCallback {

        private static final String DESCRIPTOR = "com.xiaomi.mi_connect_service.IConnectionCallback";

        /**
         * These codes are the wire identity of each method; renumbering them on one side only
         * would dispatch a call to a different callback.
         */
        static final int TRANSACTION_onCreateSucceed = 1;
        static final int TRANSACTION_onCreateFailed = 2;
        static final int TRANSACTION_onConnectSucceed = 3;
        static final int TRANSACTION_onConnectFailed = 4;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface find it when
         * the binder is used inside its own process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IConnectionCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls run directly without
            // parceling. A binder from another process yields null here and is wrapped in a Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IConnectionCallback) {
                return ((IConnectionCallback) iInterface);
            }
            return (new Proxy(binder));
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_onCreateSucceed :
                    // Throws SecurityException if the Parcel's leading token is not this
                    // DESCRIPTOR, so a Parcel meant for another interface is refused before its
                    // bytes are read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the length-prefixed array written by writeByteArray; a null array
                    // passed to the Proxy arrives here as null.
                    byte[] callbackData0 = data.createByteArray();
                    onCreateSucceed(callbackData0);
                    return true;
                case TRANSACTION_onCreateFailed :
                    data.enforceInterface(DESCRIPTOR);
                    byte[] callbackData1 = data.createByteArray();
                    onCreateFailed(callbackData1);
                    return true;
                case TRANSACTION_onConnectSucceed :
                    data.enforceInterface(DESCRIPTOR);
                    byte[] callbackData2 = data.createByteArray();
                    onConnectSucceed(callbackData2);
                    return true;
                case TRANSACTION_onConnectFailed :
                    data.enforceInterface(DESCRIPTOR);
                    byte[] callbackData3 = data.createByteArray();
                    onConnectFailed(callbackData3);
                    return true;
                // Answers the framework's descriptor query. Codes not matched here fall through to
                // Binder's default handling, which serves the framework's other codes and returns
                // false for the rest.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IConnectionCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCreateSucceed(byte[] callbackData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(callbackData);
                    // FLAG_ONEWAY makes transact return without waiting for the remote handler. No
                    // reply Parcel is needed, and an exception thrown inside the remote callback
                    // never reaches this caller.
                    mRemote.transact(TRANSACTION_onCreateSucceed, data, null,
                            FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws RemoteException.
                    data.recycle();
                }
            }

            @Override
            public void onCreateFailed(byte[] callbackData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(callbackData);
                    mRemote.transact(TRANSACTION_onCreateFailed, data, null,
                            FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConnectSucceed(byte[] callbackData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(callbackData);
                    mRemote.transact(TRANSACTION_onConnectSucceed, data,
                            null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onConnectFailed(byte[] callbackData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(callbackData);
                    mRemote.transact(TRANSACTION_onConnectFailed, data, null,
                            FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
