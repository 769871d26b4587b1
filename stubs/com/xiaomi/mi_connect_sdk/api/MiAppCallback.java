package com.xiaomi.mi_connect_sdk.api;

/**
 * Stand-in for the connection service's app callback. The first argument of each endpoint event is
 * the app id given to MiConnect.newApp. Calls arrive on the main looper.
 */
public interface MiAppCallback {
    void onAdvertingResult(int appId, int result);

    void onDiscoveryResult(int appId, int result);

    void onEndpointFound(int appId, int endPointId, String endPointInfo, byte[] advData);

    void onEndpointLost(int appId, int endPointId, String endPointInfo);

    void onConnectionInitiated(int appId, int endPointId, String endPointInfo, byte[] commChannelInfo, byte[] privateData);

    void onConnectionResult(int appId, int endPointId, String mergedData, int result);

    void onDisconnection(int appId, int endPointId);

    void onPayloadSentResult(int appId, int endPointId, int result);

    void onPayloadReceived(int appId, int endPointId, byte[] data);

    void onServiceError(int errorCode);

    void onServiceBind();

    void onServiceUnbind();
}
