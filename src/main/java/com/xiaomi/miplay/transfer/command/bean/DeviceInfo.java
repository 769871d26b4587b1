/*
 * Describes a device: version numbers, device type, the services it offers, an id, a name, a
 * description and a reserved value. The constructor registers the fields in a fixed order, and
 * read and write in AbstractCommandBean follow that order. Each getter and setter forwards to its
 * field object. The service list field is given its own serviceCount integer field and a creator
 * that builds each ServiceInfo through BeanFactory.
 */
package com.xiaomi.miplay.transfer.command.bean;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.command.field.CommandListBeanField;
import com.xiaomi.miplay.transfer.command.field.CommandStringField;

import java.util.List;

public class DeviceInfo extends AbstractCommandBean {
    private CommandIntegerField majorVersion = new CommandIntegerField("majorVersion", 4);
    private CommandIntegerField subVersion = new CommandIntegerField("subVersion", 4);
    private CommandIntegerField deviceType = new CommandIntegerField("deviceType", 8);
    /**
     * serviceCount is passed only to the list field and is never added to mFieldList, so the
     * bean's loops reach it only through serviceInfoList.
     */
    private CommandListBeanField<ServiceInfo> serviceInfoList = new CommandListBeanField<>("serviceInfoList", new CommandIntegerField("serviceCount", 4), new IBeanCreator<ServiceInfo>() {
        @NonNull
        @Override
        public ServiceInfo onCreateBean() {
            return BeanFactory.createServiceInfo();
        }
    });
    private CommandIntegerField deviceId = new CommandIntegerField("deviceId", 16);
    private CommandStringField deviceName = new CommandStringField("deviceName", 256);
    private CommandStringField deviceDesc = new CommandStringField("deviceDesc", 256);
    private CommandIntegerField reserved = new CommandIntegerField("reserved", 16);

    public DeviceInfo() {
        // reserved has no setter, so a new DeviceInfo writes 0 there; after read it holds whatever
        // value came in.
        reserved.set(0);
        // These adds set the order of fields on the wire. Moving or dropping one shifts every
        // later field as the peer sees it, so keep the order in step with the other side.
        mFieldList.add(majorVersion);
        mFieldList.add(subVersion);
        mFieldList.add(deviceType);
        mFieldList.add(serviceInfoList);
        mFieldList.add(deviceId);
        mFieldList.add(deviceName);
        mFieldList.add(deviceDesc);
        mFieldList.add(reserved);
    }

    public int getMajorVersion() {
        return majorVersion.get();
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion.set(majorVersion);
    }

    public int getSubVersion() {
        return subVersion.get();
    }

    public void setSubVersion(int subVersion) {
        this.subVersion.set(subVersion);
    }

    public int getDeviceId() {
        return deviceId.get();
    }

    public void setDeviceId(int deviceId) {
        this.deviceId.set(deviceId);
    }

    public String getDeviceName() {
        return deviceName.get();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName.set(deviceName);
    }

    public String getDeviceDesc() {
        return deviceDesc.get();
    }

    public void setDeviceDesc(String deviceDesc) {
        this.deviceDesc.set(deviceDesc);
    }

    public int getDeviceType() {
        return deviceType.get();
    }

    public void setDeviceType(int deviceType) {
        this.deviceType.set(deviceType);
    }

    public List<ServiceInfo> getServiceInfoList() {
        return serviceInfoList.get();
    }

    /**
     * Replaces the list held by the field; write then serializes each ServiceInfo through that
     * bean's own fields.
     */
    public void setServiceInfoList(List<ServiceInfo> serviceInfoList) {
        this.serviceInfoList.set(serviceInfoList);
    }
}
