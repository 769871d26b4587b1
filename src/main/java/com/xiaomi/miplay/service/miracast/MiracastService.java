/*
 * The base Miracast service: mirror play type, SERVICE_TYPE_MIRACAST, and plain request and
 * response extras.
 */
package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.MiPlayConstants;
import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

public class MiracastService implements IMiPlayService<MiracastRequestExtra, MiracastResponseExtra> {
    @Override
    public ServiceInfo getServiceInfo() {
        // Calls the overridable getServiceType, so subclasses get a ServiceInfo carrying their own
        // type without overriding this method.
        return ServiceInfo.createDefault(this.getServiceType());
    }

    @Override
    public MiracastRequestExtra newRequestServiceExtraInstance() {
        return new MiracastRequestExtra();
    }

    @Override
    public MiracastResponseExtra newRespondServiceExtraInstance() {
        return new MiracastResponseExtra();
    }

    @Override
    public int getPlayType() {
        return MiPlayConstants.PLAY_TYPE_MIRROR;
    }

    @Override
    public int getServiceType() {
        return MiPlayConstants.SERVICE_TYPE_MIRACAST;
    }
}
