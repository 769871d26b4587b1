/*
 * A response extra holding the device MAC and the Wi-Fi Direct MAC as string fields named "mac"
 * and "p2pMac". Both are registered in the inherited mFieldList, and subclasses append their
 * fields after them.
 */
package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;
import com.xiaomi.miplay.transfer.command.field.CommandStringField;

public class MiracastResponseExtra extends RespondServiceExtra {
    private CommandStringField mac = new CommandStringField("mac", 136);
    private CommandStringField p2pMac = new CommandStringField("p2pMac", 136);

    /**
     * Registers both fields first, so MiracastQuickResponseExtra adds ssid and psk after them.
     */
    public MiracastResponseExtra() {
        mFieldList.add(mac);
        mFieldList.add(p2pMac);
    }

    public String getMac() {
        return this.mac.get();
    }

    public void setMac(String mac) {
        this.mac.set(mac);
    }

    public String getP2pMac() {
        return this.p2pMac.get();
    }

    public void setP2pMac(String p2pMac) {
        this.p2pMac.set(p2pMac);
    }

    @Override
    public String toString() {
        return "MiracastRequestExtra{" +
                "mac=" + this.getMac() +
                ", p2pMac=" + this.getP2pMac() +
                "}";
    }
}
