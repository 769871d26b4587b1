/*
 * Reply carrying a counted list of device info beans, followed by a 16-bit reserved field set to
 * zero. The list uses a 16-bit count and builds DeviceInfo beans through BeanFactory. The order of
 * the adds fixes the wire layout.
 */
package com.xiaomi.miplay.transfer.command;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.BeanFactory;
import com.xiaomi.miplay.transfer.command.bean.DeviceInfo;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.command.field.CommandListBeanField;

import java.util.List;

public class RespondDeviceListCommand extends AbstractCommand {

    private CommandListBeanField<DeviceInfo> deviceInfoList;
    private CommandIntegerField reserved;

    RespondDeviceListCommand(int commandType) {
        super(commandType);
        deviceInfoList = new CommandListBeanField<>("deviceInfoList",
                new CommandIntegerField("deviceCount", 16),
                new IBeanCreator<DeviceInfo>() {
                    @NonNull
                    @Override
                    public DeviceInfo onCreateBean() {
                        return BeanFactory.createDeviceInfo();
                    }
                });
        // Comes after the list on the wire, so its offset in the frame depends on the list's
        // encoded length.
        reserved = new CommandIntegerField("reserved", 16);
        reserved.set(0);
        fieldList.add(deviceInfoList);
        fieldList.add(reserved);
    }

    public List<DeviceInfo> getDeviceInfoList() {
        return deviceInfoList.get();
    }

    /**
     * Replaces the stored list. The header length follows at the next getCommandLength call.
     */
    public void setDeviceInfoList(List<DeviceInfo> deviceInfoList) {
        this.deviceInfoList.set(deviceInfoList);
    }
}
