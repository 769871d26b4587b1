/*
 * One codec entry of a service: a codec id, a format type and a format descriptor whose concrete
 * class depends on that type. The descriptor field's creator asks BeanFactory for a descriptor
 * that matches formatType's value at the moment it is called. For that reason formatType must come
 * before formatDesc in the field list.
 */
package com.xiaomi.miplay.transfer.command.bean;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.field.CommandBeanField;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class ServiceFormatInfo extends AbstractCommandBean {
    private CommandIntegerField codecId = new CommandIntegerField("codecId", 8);
    private CommandIntegerField formatType = new CommandIntegerField("formatType", 8);
    private CommandBeanField<ServiceFormatDesc> formatDesc = new CommandBeanField<>("formatDesc", new IBeanCreator<ServiceFormatDesc>() {
        @NonNull
        @Override
        public ServiceFormatDesc onCreateBean() {
            // Reads formatType when it is invoked, not when this field is built. Because read
            // fills formatType first, a creator invoked while formatDesc is read sees the incoming
            // type; for example, the video constant yields a ServiceFormatDescVideo.
            return BeanFactory.createServiceFormatDesc(formatType.get());
        }
    });

    public ServiceFormatInfo() {
        mFieldList.add(codecId);
        mFieldList.add(formatType);
        mFieldList.add(formatDesc);
    }

    public int getCodecId() {
        return codecId.get();
    }

    public void setCodecId(int codecId) {
        this.codecId.set(codecId);
    }

    public int getFormatType() {
        return formatType.get();
    }

    public void setFormatType(int formatType) {
        this.formatType.set(formatType);
    }

    public ServiceFormatDesc getFormatDesc() {
        return formatDesc.get();
    }

    public void setFormatDesc(ServiceFormatDesc formatDesc) {
        this.formatDesc.set(formatDesc);
    }

    @Override
    public String toString() {
        return "ServiceFormatInfo" +
                "{codecId=" + codecId +
                ", formatType=" + formatType +
                ", formatDesc=" + formatDesc +
                ", mFieldList=" + mFieldList +
                '}';
    }
}
