/*
 * Carries a discovered screen across binder calls: writeToParcel and the Parcel constructor
 * exchange the six fields in one fixed order, and CREATOR builds the instances on the receiving
 * side.
 */
package com.xiaomi.miplay.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A discovered screen as the service hands it to its clients. Two devices are equal when their ids
 * are, so a re-reported device replaces the one the client holds.
 */
public class MiPlayDevice implements Parcelable {
    private int id;
    private String name;
    private int deviceType;
    private String ip;
    private String mac;
    private String bluetoothAddress;

    public MiPlayDevice() {
    }

    protected MiPlayDevice(Parcel in) {
        // Reads in exactly the order writeToParcel writes: int, string, int, then three strings;
        // reordering only one side would shift every later field.
        id = in.readInt();
        name = in.readString();
        deviceType = in.readInt();
        ip = in.readString();
        mac = in.readString();
        bluetoothAddress = in.readString();
    }

    public static final Creator<MiPlayDevice> CREATOR = new Creator<MiPlayDevice>() {
        @Override
        public MiPlayDevice createFromParcel(Parcel in) {
            return new MiPlayDevice(in);
        }

        @Override
        public MiPlayDevice[] newArray(int size) {
            return new MiPlayDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(deviceType);
        dest.writeString(ip);
        dest.writeString(mac);
        dest.writeString(bluetoothAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    @Override
    public boolean equals(Object o) {
        // Name, type and addresses are not compared, so a device reported again with the same id
        // but a new address equals the old one; instanceof also lets a subclass instance with the
        // same id count as equal.
        return o instanceof MiPlayDevice && ((MiPlayDevice) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals: two devices with id 7 both hash
        // to 7.
        return id;
    }

    @Override
    public String toString() {
        // Leaves the ip, mac and Bluetooth addresses out of the text.
        return "MiPlayDevice{id=" + id + ", name=" + name + ", deviceType=" + deviceType + "}";
    }
}
