/*
 * One service that a device offers: a type value and a list of ServiceFormatInfo entries built
 * through BeanFactory. createDefault returns an instance ready to send, with an empty format list.
 */
package com.xiaomi.miplay.transfer.command.bean;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.command.field.CommandListBeanField;

import java.util.ArrayList;
import java.util.List;

public class ServiceInfo extends AbstractCommandBean {
    private CommandIntegerField type = new CommandIntegerField("type", 4);
    /**
     * formatCount goes only to the list field and not into mFieldList, so the bean's write, read
     * and getLength reach it only through formatInfoList.
     */
    private CommandListBeanField<ServiceFormatInfo> formatInfoList = new CommandListBeanField<>("formatInfoList", new CommandIntegerField("formatCount", 4), new IBeanCreator<ServiceFormatInfo>() {
        @NonNull
        @Override
        public ServiceFormatInfo onCreateBean() {
            return BeanFactory.createServiceFormatInfo();
        }
    });

    public ServiceInfo() {
        mFieldList.add(type);
        mFieldList.add(formatInfoList);
    }

    public int getType() {
        return type.get();
    }

    public void setType(int type) {
        this.type.set(type);
    }

    public List<ServiceFormatInfo> getFormatInfoList() {
        return formatInfoList.get();
    }
    public void setFormatInfoList(List<ServiceFormatInfo> formatInfoList) {
        this.formatInfoList.set(formatInfoList);
    }


    public static ServiceInfo createDefault(int type) {
        ServiceInfo serviceInfo = new ServiceInfo();
        // Only the type comes from the caller; apart from the format list set below, nothing else
        // is filled in.
        serviceInfo.setType(type);

        //FormatInfo is not used for now(no need but not null)
        List<ServiceFormatInfo> formatInfoList = new ArrayList<>();
        serviceInfo.setFormatInfoList(formatInfoList);

        return serviceInfo;
    }
}
