package com.xiaomi.mi_connect_sdk.api;

/**
 * Stand-in for the connection service's app handle (the real service cannot be had here); MiConnect
 * hands out in-process implementations.
 */
public interface MiApp {
    void startAdvertising(AppConfig config);

    void stopAdvertising();

    void startDiscovery(AppConfig config);

    void stopDiscovery();

    void requestConnection(ConnectionConfig config);

    void acceptConnection(ConnectionConfig config);

    void rejectConnection(ConnectionConfig config);

    void disconnectFromEndPoint(ConnectionConfig config);

    void sendPayload(PayloadConfig payloadConfig);

    byte[] getIdHash();
}
