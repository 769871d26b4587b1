/*
 * Holds what discovery learned about one remote device: its addresses, version, type and the
 * services it offers. The copy constructor gives a snapshot whose service list can grow or shrink
 * without touching the original. toString condenses the services to their types.
 */
package com.xiaomi.miplay;

import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A device found through discovery. id is the device id from its advertise data, endPointId the
 * connection service's endpoint that reaches it.
 */
public class MiPlayDevice {
    private int id;
    private int endPointId;
    private String name;
    private String ip;
    private String mac;
    private String bluetoothAddress;
    private int majorVersion;
    private int subVersion;
    private int deviceType;
    /**
     * Starts empty, but setServiceInfoList and the copy constructor can leave it null, and
     * toString allows for that.
     */
    private List<ServiceInfo> serviceInfoList = new ArrayList<>();

    public MiPlayDevice() {
    }

    /**
     * Copies every field; the service list is a new list holding the same entries.
     */
    public MiPlayDevice(MiPlayDevice device) {
        id = device.id;
        endPointId = device.endPointId;
        name = device.name;
        ip = device.ip;
        mac = device.mac;
        bluetoothAddress = device.bluetoothAddress;
        majorVersion = device.majorVersion;
        subVersion = device.subVersion;
        deviceType = device.deviceType;
        // Adding to or removing from the copy's list leaves the original alone, but a change to a
        // shared ServiceInfo shows in both devices; a null list stays null rather than becoming
        // empty.
        serviceInfoList = device.serviceInfoList == null ? null : new ArrayList<>(device.serviceInfoList);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEndPointId() {
        return endPointId;
    }

    public void setEndPointId(int endPointId) {
        this.endPointId = endPointId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(int subVersion) {
        this.subVersion = subVersion;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public List<ServiceInfo> getServiceInfoList() {
        // Returns the live list, not a copy, so a caller that modifies it modifies this device.
        return serviceInfoList;
    }

    public void setServiceInfoList(List<ServiceInfo> serviceInfoList) {
        // Keeps the caller's list object itself, null included.
        this.serviceInfoList = serviceInfoList;
    }

    @Override
    public String toString() {
        StringBuilder services = new StringBuilder();
        if (serviceInfoList != null) {
            for (ServiceInfo serviceInfo : serviceInfoList) {
                // The comma goes before every type but the first, so types A and B print as "A,B",
                // and an empty or null list prints as "[]".
                if (services.length() > 0) {
                    services.append(',');
                }
                services.append(serviceInfo.getType());
            }
        }
        // Major version 2 with sub version 1 prints as "version=2.1".
        return "MiPlayDevice{" +
                "id=" + id +
                ", endPointId=" + endPointId +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", version=" + majorVersion + "." + subVersion +
                ", deviceType=" + deviceType +
                ", serviceTypes=[" + services + "]" +
                '}';
    }
}
