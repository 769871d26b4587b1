/*
 * Events a MiPlay client reports to its owner: init completion, found, updated and lost devices,
 * and each stage or failure of a connection. onFillRequestExtra lets the owner fill the request
 * extra before it is encoded.
 */
package com.xiaomi.miplay;

import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;

public interface MiPlayClientCallback {
    void onInitSuccess();

    void onDeviceFound(MiPlayDevice device);

    void onDeviceUpdate(MiPlayDevice device);

    void onDeviceLost(int deviceID);

    void onFillRequestExtra(RequestServiceExtra extra);

    void onConnectionInitiated(int playType, IMiPlayConnection connection
            , boolean isQuickP2P, String commChannelInfo
    );

    void onConnectionResult(int endPointId, String appEndPointInfo, int result);

    void onConnectSuccess(int playType, RespondServiceExtra extra, IMiPlayConnection connection);

    void onConnectFail(int errorCode);

    void onDisconnect(int playType);

    /**
     * Invoked by MiPlayConnection.disconnect with the service's type, separately from
     * onDisconnect.
     */
    void Disconnect(int playType);
}
