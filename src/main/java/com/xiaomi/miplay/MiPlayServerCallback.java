/*
 * Events the MiPlay server raises to the app, from readiness through confirmation, acceptance,
 * result and disconnection. It also has a hook to fill the response extra before it is sent.
 */
package com.xiaomi.miplay;

import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;

public interface MiPlayServerCallback {
    void onInitSuccess();

    void onConnectConfirm(int id, String name, int deviceType);

    void onConnectAccepted(int serviceType, String deviceName, String deviceDesc, int deviceType, RequestServiceExtra requestServiceExtra, String commChannelInfo);

    void onConnectInited(int id, String name);

    void onConnectSuccess(int serviceType, int id, String name, RequestServiceExtra requestServiceExtra);
    /**
     * Called while a request is handled, before onConnectConfirm.
     */
    void onFillResponseExtra(RespondServiceExtra extra);

    void onConnectFail(int result);

    void onDisconnection(int id);

    void onSoftapconnection(String ip);
}
