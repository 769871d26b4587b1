package com.xiaomi.miplay.service;

import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

public interface IMiPlayService<Q extends RequestServiceExtra, P extends RespondServiceExtra> {
    /**
     * Constant for platform define.
     * @return int of service type
     */
    int getServiceType();

    /**
     * Constant for device defined.
     * @return int of play type
     */
    int getPlayType();

    /**
     * Returns the service info of this service.
     * @return service info
     */
    ServiceInfo getServiceInfo();

    /**
     * Returns extra information for start service.
     * @return Extra Information
     */
    Q newRequestServiceExtraInstance();

    /**
     * Returns extra information which get from start service response.
     * @return Extra Information
     */
    P newRespondServiceExtraInstance();
}
