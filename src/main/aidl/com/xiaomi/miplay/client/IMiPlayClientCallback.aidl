package com.xiaomi.miplay.client;

import android.os.Bundle;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;

interface IMiPlayClientCallback {
    void onInitSuccess();
    void onDeviceFound(in MiPlayDevice device);
    void onDeviceUpdate(in MiPlayDevice device);
    void onDeviceLost(int id);
    void onConnectSuccess(IMiPlayConnection connection, in Bundle info);
    void onConnectFail(int errorCode);
    void onDisconnect();
    void onDisplaySuccess(IMiPlayConnection connection, in Bundle info);
    String getPrevPhoto(String current, boolean fromSlide);
    String getNextPhoto(String current, boolean fromSlide);
}
