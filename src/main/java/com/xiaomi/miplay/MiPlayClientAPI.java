/*
 * Contract of the MiPlay client: init once, discover devices by play type, request a service on
 * one device, send its request payload, then disconnect.
 */
package com.xiaomi.miplay;

public interface MiPlayClientAPI {
    void init(String appID, int deviceType, MiPlayClientCallback callback);

    boolean isInited();

    void unInit();

    void startDiscovery(int playType);

    void stopDiscovery();

    boolean isDiscovering();

    int requestService(MiPlayDevice device);

    void sendPayload(boolean fillExtra, String commChannelInfo);

    void disconnect();

    boolean isMiconnectP2PMode();
}
