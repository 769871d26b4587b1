/*
 * Registration command whose payload is a version pair, a device id, a device type and a counted
 * list of service records, in that wire order. The constructor builds every field and appends it
 * to fieldList, which fixes the order in which AbstractCommand reads and writes them. The getters
 * and setters only forward to those field objects.
 */
package com.xiaomi.miplay.transfer.command;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.BeanFactory;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.command.field.CommandListBeanField;

import java.util.List;

public class RegisterDeviceCommand extends AbstractCommand {

    private CommandIntegerField majorVersion;
    private CommandIntegerField subVersion;
    private CommandIntegerField deviceId;
    private CommandIntegerField deviceType;
    private CommandListBeanField<ServiceInfo> serviceInfoList;

    RegisterDeviceCommand(int commandType) {
        super(commandType);
        // Widths in bits are 4 + 4 + 16 + 4 = 28, so the service list starts at a half-byte
        // offset.
        majorVersion = new CommandIntegerField("majorVersion", 4);
        subVersion = new CommandIntegerField("subVersion", 4);
        deviceId = new CommandIntegerField("deviceId", 16);
        deviceType = new CommandIntegerField("deviceType", 4);
        // The list gets its own 4-bit count field and a creator that returns a ServiceInfo from
        // BeanFactory.
        serviceInfoList = new CommandListBeanField<>("serviceInfoList",
                new CommandIntegerField("serviceCount", 4),
                new IBeanCreator<ServiceInfo>() {
                    @NonNull
                    @Override
                    public ServiceInfo onCreateBean() {
                        return BeanFactory.createServiceInfo();
                    }
                });

        // The order of these adds is the wire order; reordering them changes the frame format.
        fieldList.add(majorVersion);
        fieldList.add(subVersion);
        fieldList.add(deviceId);
        fieldList.add(deviceType);
        fieldList.add(serviceInfoList);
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
     * Replaces the list held by the field. The header length reflects the new list only at the
     * next getCommandLength call.
     */
    public void setServiceInfoList(List<ServiceInfo> serviceInfoList) {
        this.serviceInfoList.set(serviceInfoList);
    }
}
