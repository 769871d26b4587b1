/*
 * Delivers a single kind of one-way Binder message, a DpsCallbackData object, from a sender to a
 * listener. The Proxy flattens the object into a Parcel behind the interface token.
 * Stub.onTransact checks that token, rebuilds the object and hands it to the subclass's onMessage.
 * asInterface returns the local Stub when the binder lives in the same process and a Proxy
 * otherwise.
 */
package com.xiaomi.mi_connect_service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceMessageListener extends IInterface {

    int ERROR = -1;
    int OK = 0;

    void onMessage(DpsCallbackData callbackData) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceMessageListener {

        private static final String DESCRIPTOR = "com.xiaomi.mi_connect_service.IDeviceMessageListener";

        static final int TRANSACTION_onMessage = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceMessageListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IDeviceMessageListener) {
                return ((IDeviceMessageListener) iInterface);
            }
            return (new Proxy(binder));
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_onMessage :
                    data.enforceInterface(DESCRIPTOR);
                    DpsCallbackData callbackData;
                    // A leading int marks presence: 0 means the sender passed null, and any other
                    // value means a DpsCallbackData follows, so a null message arrives as null.
                    if (data.readInt() != 0) {
                        // CREATOR must read fields in exactly the order writeToParcel wrote them;
                        // any mismatch misreads everything after it.
                        callbackData = DpsCallbackData.CREATOR.createFromParcel(data);
                    } else {
                        callbackData = null;
                    }
                    onMessage(callbackData);
                    return true;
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

        private static class Proxy implements IDeviceMessageListener {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessage(DpsCallbackData callbackData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (callbackData != null) {
                        data.writeInt(1);
                        // Flags 0 means a plain write rather than PARCELABLE_WRITE_RETURN_VALUE.
                        callbackData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way, so this returns once the transaction is sent, without waiting for
                    // the listener's onMessage to finish; a failure inside onMessage is not
                    // reported back here.
                    mRemote.transact(TRANSACTION_onMessage, data, null, FLAG_ONEWAY);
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
