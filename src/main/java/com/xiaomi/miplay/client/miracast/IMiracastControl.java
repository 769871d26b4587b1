/*
 * Defines the start-and-connect and stop contract for casting sessions.
 */
package com.xiaomi.miplay.client.miracast;

public interface IMiracastControl {
    void startAndConnect(String deviceId, String p2pMac);
    void stop();
}
