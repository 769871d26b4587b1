/*
 * Service reply whose payload holds a 16-bit device id, then an 8-bit service type, response code
 * and delay, a 16-bit reserved zero, an 8-bit byte size of the extra data, and the extra bean. As
 * in the request, the extra bean type is chosen from serviceType when its creator runs.
 * serviceType precedes extra in fieldList, so during a decode it has already been read. setExtra
 * updates extraSize along with the bean.
 */
package com.xiaomi.miplay.transfer.command;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.BeanFactory;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;
import com.xiaomi.miplay.transfer.command.field.CommandBeanField;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class RespondServiceCommand extends AbstractCommand {

    private CommandIntegerField deviceId;
    private CommandIntegerField serviceType;
    private CommandIntegerField respondCode;
    private CommandIntegerField delay;
    private CommandIntegerField reserved;
    private CommandIntegerField extraSize;
    private CommandBeanField<RespondServiceExtra> extra;

    RespondServiceCommand(int commandType) {
        super(commandType);
        // The fixed part is 16 + 8 + 8 + 8 + 16 + 8 = 64 bits, which is eight whole bytes before
        // the extra bean.
        deviceId = new CommandIntegerField("deviceId", 16);
        serviceType = new CommandIntegerField("serviceType", 8);
        respondCode = new CommandIntegerField("respondCode", 8);
        delay = new CommandIntegerField("delay", 8);
        reserved = new CommandIntegerField("reserved", 16);
        reserved.set(0);
        extraSize = new CommandIntegerField("extraSize", 8);
        // The extra bean type depends on the service type read before it
        extra = new CommandBeanField<>("extra", new IBeanCreator<RespondServiceExtra>() {
            @NonNull
            @Override
            public RespondServiceExtra onCreateBean() {
                // Uses the current serviceType value, so the type must be set or decoded before
                // this runs.
                return BeanFactory.createResponseServiceExtra(serviceType.get());
            }
        });

        fieldList.add(deviceId);
        fieldList.add(serviceType);
        fieldList.add(respondCode);
        fieldList.add(delay);
        fieldList.add(reserved);
        fieldList.add(extraSize);
        fieldList.add(extra);
    }

    public int getDeviceId() {
        return deviceId.get();
    }

    public void setDeviceId(int deviceId) {
        this.deviceId.set(deviceId);
    }

    public int getServiceType() {
        return serviceType.get();
    }

    public void setServiceType(int serviceType) {
        this.serviceType.set(serviceType);
    }

    public int getRespondCode() {
        return respondCode.get();
    }

    public void setRespondCode(int respondCode) {
        this.respondCode.set(respondCode);
    }

    public int getDelay() {
        return delay.get();
    }

    public void setDelay(int delay) {
        this.delay.set(delay);
    }

    public RespondServiceExtra getExtra() {
        return extra.get();
    }

    /**
     * Example: an extra of 9 bits yields extraSize (9 + 7) / 8 = 2. Passing null stores it, then
     * getLength throws NullPointerException.
     */
    public void setExtra(RespondServiceExtra extra) {
        this.extra.set(extra);
        this.extraSize.set((extra.getLength() +7) / 8);
    }
}
