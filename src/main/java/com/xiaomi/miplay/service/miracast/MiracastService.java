package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

public class MiracastService implements IMiPlayService<MiracastRequestExtra, MiracastResponseExtra> {
    @Override
    public ServiceInfo getServiceInfo() {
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
        return 1;
    }

    @Override
    public int getServiceType() {
        return 1;
    }
}
