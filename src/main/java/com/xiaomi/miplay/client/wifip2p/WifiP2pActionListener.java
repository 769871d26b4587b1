/*
 * Callback contract for Wi-Fi Direct events: enable state, disconnection with a reason code, peer
 * lists, connection and group changes, and this device's info. Extending
 * WifiP2pManager.ChannelListener also makes implementors receive the channel-lost callback.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

public interface WifiP2pActionListener extends WifiP2pManager.ChannelListener {
    void onWifiP2pStatusChanged(boolean isEnabled);

    void onDisconnected(int reason);

    void onPeersAvailable(WifiP2pDeviceList peers);

    void onConnectionChanged(WifiP2pInfo info, WifiP2pGroup group);

    void onDeviceInfoAvailable(WifiP2pDevice device);

    void onGroupFormed(WifiP2pInfo info, WifiP2pGroup group);
}
