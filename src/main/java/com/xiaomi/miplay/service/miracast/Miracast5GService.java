package com.xiaomi.miplay.service.miracast;

public class Miracast5GService extends MiracastService {

    @Override
    public MiracastRequestExtra newRequestServiceExtraInstance() {
        return new MiracastQuickRequestExtra();
    }

    @Override
    public int getServiceType() {
        return 6;
    }
}
