/*
 * The response counterpart of the quick request. It carries ssid and psk on top of mac and p2pMac,
 * but no frequency field.
 */
package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.transfer.command.field.CommandStringField;

public class MiracastQuickResponseExtra extends MiracastResponseExtra {

    private CommandStringField ssid = new CommandStringField("p2p_ssid", 136);
    private CommandStringField psk = new CommandStringField("p2p_psk", 136);

    /**
     * Appended after the base fields, so the list order is mac, p2pMac, p2p_ssid, p2p_psk.
     */
    public MiracastQuickResponseExtra() {
        mFieldList.add(ssid);
        mFieldList.add(psk);
    }

    public void setSsid(String ssid) {
        this.ssid.set(ssid);
    }

    public String getSsid() {
        return this.ssid.get();
    }

    public void setPsk(String psk) {
        this.psk.set(psk);
    }

    public String getPsk() {
        return this.psk.get();
    }

    @Override
    public String toString() {
        return "MiracastRequestExtra{" +
                "mac=" + this.getMac() +
                ", p2pMac=" + this.getP2pMac() +
                ", p2p_ssid=" + this.getSsid() +
                ", p2p_psk=" + this.getPsk() +
                "}";
    }
}
