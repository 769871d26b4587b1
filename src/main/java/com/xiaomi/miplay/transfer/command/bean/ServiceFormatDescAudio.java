/*
 * Audio format descriptor that BeanFactory picks for the audio format type. It appends channels,
 * bits and sample rate after the base class's fields, and the base class has none.
 */
package com.xiaomi.miplay.transfer.command.bean;

import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class ServiceFormatDescAudio extends ServiceFormatDesc {
    private CommandIntegerField channels = new CommandIntegerField("channels", 8);
    private CommandIntegerField bits = new CommandIntegerField("bits", 8);
    private CommandIntegerField sampleRate = new CommandIntegerField("sampleRate", 8);

    public ServiceFormatDescAudio() {
        // These three fields are written and read in this order, so change the order only together
        // with the peer.
        mFieldList.add(channels);
        mFieldList.add(bits);
        mFieldList.add(sampleRate);
    }

    public int getChannels() {
        return channels.get();
    }

    public void setChannels(int channels) {
        this.channels.set(channels);
    }

    public int getBits() {
        return bits.get();
    }

    public void setBits(int bits) {
        this.bits.set(bits);
    }

    public int getSampleRate() {
        return sampleRate.get();
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate.set(sampleRate);
    }
}
