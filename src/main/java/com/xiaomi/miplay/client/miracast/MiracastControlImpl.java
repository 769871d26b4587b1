/*
 * Drives a casting session through the shared WifiDisplayAdmin singleton: startAndConnect stores
 * the addresses, initialises with the application context, opens the display and starts scanning,
 * while stop disconnects, stops scanning and closes it. Both methods do nothing when the singleton
 * is null.
 */
package com.xiaomi.miplay.client.miracast;

import android.util.Log;

import com.xiaomi.miplay.client.App;
import com.xiaomi.miplay.client.utils.StatsUtils;
import com.xiaomi.miplay.utils.LogUtil;

public class MiracastControlImpl implements IMiracastControl {
    private static final String TAG = "MiPlayQuickMiracastControlImpl";
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    @Override
    public void startAndConnect(String mac, String p2pMac) {
        LogUtil.d(TAG, "startAndConnect(): mac: " + mac + ", p2pMac: " + p2pMac);
        Log.d(TAG, "startAndConnect: ");
        StatsUtils.getInstance().startTimer(3);
        WifiDisplayAdmin wifiDisplayAdmin = WifiDisplayAdmin.getInstance();
        if (wifiDisplayAdmin != null) {
            // Placeholder p2p address: fall back to the device mac
            if (DEFAULT_MAC.equals(p2pMac)) {
                // Example: mac X with p2pMac "02:00:00:00:00:00" gives setMac(X, X); any other
                // p2pMac is passed through unchanged.
                wifiDisplayAdmin.setMac(mac, mac);
            } else {
                wifiDisplayAdmin.setMac(mac, p2pMac);
            }
            // Addresses are set before init, open and scan; the open result is only logged, so the
            // scan runs whatever open returns.
            wifiDisplayAdmin.initWifiDisplay(App.get().getApplicationContext());
            boolean isStart = wifiDisplayAdmin.openWifiDisplay();
            Log.d(TAG, "is started = " + isStart);
            boolean isScan = wifiDisplayAdmin.startWifiDisplayScan(true);
            Log.d(TAG, "is scan = " + isScan);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop()");
        WifiDisplayAdmin wifiDisplayAdmin = WifiDisplayAdmin.getInstance();
        if (wifiDisplayAdmin != null) {
            // Teardown reverses the start order: disconnect, stop the scan, then close.
            wifiDisplayAdmin.disconnectWifiDisplay();
            wifiDisplayAdmin.stopWifiDisplayScan();
            wifiDisplayAdmin.closeWifiDisplay();
        }
    }

}
