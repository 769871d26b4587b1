package com.xiaomi.miplay.service.miracast;

public class MiracastQuickService extends MiracastService {

    @Override
    public MiracastRequestExtra newRequestServiceExtraInstance() {
        return new MiracastQuickRequestExtra();
    }

    @Override
    public int getServiceType() {
        return 4;
    }
}
