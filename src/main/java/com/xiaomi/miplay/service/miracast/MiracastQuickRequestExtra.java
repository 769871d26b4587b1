/*
 * A Miracast request extra that adds Wi-Fi Direct ssid, psk and frequency string fields to the
 * inherited mac and p2pMac fields. Each accessor reads or writes the value held by its
 * CommandStringField.
 */
package com.xiaomi.miplay.service.miracast;

import com.xiaomi.miplay.transfer.command.field.CommandStringField;

public class MiracastQuickRequestExtra extends MiracastRequestExtra {
    private CommandStringField ssid = new CommandStringField("p2p_ssid", 136);
    private CommandStringField psk = new CommandStringField("p2p_psk", 136);
    /**
     * The frequency is held as text, for example "5180", not as an int.
     */
    private CommandStringField freq = new CommandStringField("p2p_freq", 136);

    /**
     * The base constructor has already added mac and p2pMac, so the list order is mac, p2pMac,
     * p2p_ssid, p2p_psk, p2p_freq.
     */
    public MiracastQuickRequestExtra() {
        mFieldList.add(ssid);
        mFieldList.add(psk);
        mFieldList.add(freq);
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

    public void setFreq(String freq) {
        this.freq.set(freq);
    }

    public String getFreq() {
        return this.freq.get();
    }

    @Override
    public String toString() {
        return "MiracastRequestExtra{" +
                "mac=" + this.getMac() +
                ", p2pMac=" + this.getP2pMac() +
                ", p2p_ssid=" + this.getSsid() +
                ", p2p_psk=" + this.getPsk() +
                ", p2p_freq=" + this.getFreq() +
                "}";
    }
}
