/*
 * Wraps a MiApp and forwards every call to it unchanged, logging each call before it is forwarded;
 * getIdHash passes back the wrapped instance's value. Only startAdvertising and sendPayload log
 * byte contents, formatted by ByteUtils through LogUtil, while the other methods log just the
 * method name.
 */
package com.xiaomi.miplay;

import android.util.Log;

import com.xiaomi.mi_connect_sdk.api.AppConfig;
import com.xiaomi.mi_connect_sdk.api.ConnectionConfig;
import com.xiaomi.mi_connect_sdk.api.MiApp;
import com.xiaomi.mi_connect_sdk.api.PayloadConfig;
import com.xiaomi.miplay.utils.ByteUtils;
import com.xiaomi.miplay.utils.LogUtil;

class MiConnectLogger implements MiApp {
    private static final String TAG = "MiConnectLogger";
    /**
     * This wrapped instance receives every forwarded call, so it must be non-null before any
     * interface method runs.
     */
    private MiApp mMiConnect;

    MiConnectLogger(MiApp mi) {
        mMiConnect = mi;
    }

    /**
     * Lets callers reach the unwrapped instance and bypass the logging layer.
     */
    MiApp getMiApp(){
        return mMiConnect;
    }

    @Override
    public void startAdvertising(AppConfig config) {
        Log.d(TAG, "startAdvertising:");
        // The printable form of the advertising data is built before the call is forwarded,
        // because Java evaluates the argument whether or not LogUtil emits it.
        LogUtil.d(TAG, "startAdvertising: " + ByteUtils.toPrintString(config.getAdvData()));
        mMiConnect.startAdvertising(config);
    }

    @Override
    public void stopAdvertising() {
        Log.d(TAG, "stopAdvertising: ");
        mMiConnect.stopAdvertising();
    }

    @Override
    public void startDiscovery(AppConfig config) {
        Log.d(TAG, "startDiscovery: ");
        mMiConnect.startDiscovery(config);
    }

    @Override
    public void stopDiscovery() {
        Log.d(TAG, "stopDiscovery: ");
        mMiConnect.stopDiscovery();
    }

    @Override
    public void requestConnection(ConnectionConfig config) {
        Log.d(TAG, "mi_connect, requestConnection: ");
        mMiConnect.requestConnection(config);
    }

    @Override
    public void acceptConnection(ConnectionConfig config) {
        Log.d(TAG, "acceptConnection: ");
        mMiConnect.acceptConnection(config);
    }

    @Override
    public void rejectConnection(ConnectionConfig config) {
        Log.d(TAG, "rejectConnection: ");
        mMiConnect.rejectConnection(config);
    }

    @Override
    public void disconnectFromEndPoint(ConnectionConfig config) {
        Log.d(TAG, "disconnectFromEndPoint: ");
        mMiConnect.disconnectFromEndPoint(config);
    }

    @Override
    public void sendPayload(PayloadConfig payloadConfig) {
        // As in startAdvertising, the payload is formatted on every send before it is forwarded.
        LogUtil.d(TAG, "sendPayload: " + ByteUtils.toPrintString(payloadConfig.getPayload()));
        mMiConnect.sendPayload(payloadConfig);
    }

    @Override
    public byte[] getIdHash() {
        Log.d(TAG, "getIdHash: ");
        return mMiConnect.getIdHash();
    }
}
