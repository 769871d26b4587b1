package com.xiaomi.miplay.client.wifip2p;

import android.os.Bundle;

/**
 * A remote display to join over Wi-Fi P2P. extras holds "ssid", "psk", "p2p_freq" and "p2p_ad".
 */
public class Device {
    public final Bundle extras = new Bundle();

    @Override
    public String toString() {
        return "Device{p2p_ad=" + extras.getString("p2p_ad") + ", p2p_freq=" + extras.getInt("p2p_freq") + "}";
    }
}
