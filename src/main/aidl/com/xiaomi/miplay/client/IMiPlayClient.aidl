package com.xiaomi.miplay.client;

import com.xiaomi.miplay.client.IMiPlayClientCallback;
import com.xiaomi.miplay.client.MiPlayDevice;

interface IMiPlayClient {
    void init(int type, IMiPlayClientCallback callback);
    void unInit();
    void startDiscovery(int type);
    void stopDiscovery();
    boolean isDiscovering();
    int requestService(in MiPlayDevice device);
}
