package com.xiaomi.miplay.client.miracast.mirror;

/**
 * Logical size and rotation of a display, as read by wrappers.DisplayManager.
 */
public final class DisplayInfo {
    private final Size size;
    private final int rotation;

    public DisplayInfo(Size size, int rotation) {
        this.size = size;
        this.rotation = rotation;
    }

    public Size getSize() {
        return size;
    }

    public int getRotation() {
        return rotation;
    }
}
