/*
 * Lets one message's bytes cross a binder call: writeToParcel writes the array, and CREATOR
 * rebuilds an instance through the private Parcel constructor, so both sides depend on this one
 * byte-array layout.
 */
package com.xiaomi.mi_connect_service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What IDeviceMessageListener.onMessage carries: the message data as an opaque byte array, which
 * may itself be null.
 */
public class DpsCallbackData implements Parcelable {

    private final byte[] data;

    public DpsCallbackData(byte[] data) {
        this.data = data;
    }

    private DpsCallbackData(Parcel in) {
        // createByteArray gives back null when null was written, so a null payload survives the
        // round trip as null rather than as an empty array.
        data = in.createByteArray();
    }

    public static final Creator<DpsCallbackData> CREATOR = new Creator<DpsCallbackData>() {
        @Override
        public DpsCallbackData createFromParcel(Parcel in) {
            return new DpsCallbackData(in);
        }

        @Override
        public DpsCallbackData[] newArray(int size) {
            return new DpsCallbackData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getData() {
        return data;
    }
}
