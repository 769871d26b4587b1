/*
 * Service request whose payload is a version pair, a device info bean, an 8-bit service type, a
 * reserved byte, an 8-bit byte size of the extra data and the extra bean itself. BeanFactory picks
 * the extra bean's concrete type from the service type at the moment the creator runs, so
 * serviceType must hold its value by then. setExtra keeps extraSize in step with the bean it
 * stores.
 */
package com.xiaomi.miplay.transfer.command;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.BeanFactory;
import com.xiaomi.miplay.transfer.command.bean.DeviceInfo;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.field.CommandBeanField;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class RequestServiceCommand extends AbstractCommand {

    private CommandIntegerField majorVersion;
    private CommandIntegerField subVersion;
    private CommandBeanField<DeviceInfo> deviceInfo;
    private CommandIntegerField serviceType;
    private CommandIntegerField reserved;
    private CommandIntegerField extraSize;
    private CommandBeanField<RequestServiceExtra> extra;

    RequestServiceCommand(int commandType) {
        super(commandType);
        majorVersion = new CommandIntegerField("majorVersion", 4);
        subVersion = new CommandIntegerField("subVersion", 4);
        deviceInfo = new CommandBeanField<>("deviceInfo",
                new IBeanCreator<DeviceInfo>() {
                    @NonNull
                    @Override
                    public DeviceInfo onCreateBean() {
                        return BeanFactory.createDeviceInfo();
                    }
                });
        serviceType = new CommandIntegerField("serviceType", 8);
        reserved = new CommandIntegerField("reserved", 8);
        // No setter exists for this field, so a newly built command writes zero here.
        reserved.set(0);
        extraSize = new CommandIntegerField("extraSize", 8);
        // The extra bean type depends on the service type read before it
        extra = new CommandBeanField<>("extra",
                new IBeanCreator<RequestServiceExtra>() {
                    @NonNull
                    @Override
                    public RequestServiceExtra onCreateBean() {
                        // Reads serviceType at call time, not at construction. During a decode
                        // serviceType already holds the received value, because it precedes extra
                        // in fieldList.
                        return BeanFactory.createRequestServiceExtra(serviceType.get());
                    }
                });
        // The order of these adds is the wire order, and serviceType must stay ahead of extra.
        fieldList.add(majorVersion);
        fieldList.add(subVersion);
        fieldList.add(deviceInfo);
        fieldList.add(serviceType);
        fieldList.add(reserved);
        fieldList.add(extraSize);
        fieldList.add(extra);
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

    public DeviceInfo getDeviceInfo() {
        return deviceInfo.get();
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo.set(deviceInfo);
    }

    public int getServiceType() {
        return serviceType.get();
    }

    public void setServiceType(int serviceType) {
        this.serviceType.set(serviceType);
    }

    public RequestServiceExtra getExtra() {
        return extra.get();
    }

    /**
     * Example: an extra of 20 bits gives extraSize (20 + 7) / 8 = 3 bytes. A null argument is
     * stored first, then getLength throws NullPointerException.
     */
    public void setExtra(RequestServiceExtra extra) {
        this.extra.set(extra);
        this.extraSize.set((extra.getLength() +7) / 8);
    }
}
