/*
 * Video format descriptor that BeanFactory chooses for the video type. It holds width, height, fps
 * and fpsBase, serialized in that order, and each accessor forwards to its field.
 */
package com.xiaomi.miplay.transfer.command.bean;

import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class ServiceFormatDescVideo extends ServiceFormatDesc {

    private CommandIntegerField width = new CommandIntegerField("width", 8);
    private CommandIntegerField height = new CommandIntegerField("height", 8);
    /**
     * fps and fpsBase are stored as two separate integers. This class never combines or divides
     * them, so callers get the raw values.
     */
    private CommandIntegerField fps = new CommandIntegerField("fps", 8);
    private CommandIntegerField fpsBase = new CommandIntegerField("fpsBase", 8);

    public ServiceFormatDescVideo() {
        mFieldList.add(width);
        mFieldList.add(height);
        mFieldList.add(fps);
        mFieldList.add(fpsBase);
    }

    public int getWidth() {
        return width.get();
    }

    public void setWidth(int width) {
        this.width.set(width);
    }

    public int getHeight() {
        return height.get();
    }

    public void setHeight(int height) {
        this.height.set(height);
    }

    public int getFps() {
        return fps.get();
    }

    public void setFps(int fps) {
        this.fps.set(fps);
    }

    public int getFpsBase() {
        return fpsBase.get();
    }

    public void setFpsBase(int fpsBase) {
        this.fpsBase.set(fpsBase);
    }
}
