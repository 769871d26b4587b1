/*
 * Image format descriptor that BeanFactory selects for the image type; it carries a width and a
 * height.
 */
package com.xiaomi.miplay.transfer.command.bean;

import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;

public class ServiceFormatDescImage extends ServiceFormatDesc {
    private CommandIntegerField width = new CommandIntegerField("width", 8);
    private CommandIntegerField height = new CommandIntegerField("height", 8);

    public ServiceFormatDescImage() {
        // Width comes before height in the serialized form, the same order as the first two fields
        // of ServiceFormatDescVideo.
        mFieldList.add(width);
        mFieldList.add(height);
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
}
