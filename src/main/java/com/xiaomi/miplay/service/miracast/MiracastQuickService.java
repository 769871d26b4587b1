/*
 * Like Miracast5GService but reports SERVICE_TYPE_MIRACAST_QUICK and builds quick request extras.
 */
package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.MiPlayConstants;

public class MiracastQuickService extends MiracastService {

    @Override
    public MiracastRequestExtra newRequestServiceExtraInstance() {
        // Responses still come from the inherited method, so they are plain MiracastResponseExtra.
        return new MiracastQuickRequestExtra();
    }

    @Override
    public int getServiceType() {
        return MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK;
    }
}
