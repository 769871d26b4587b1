/*
 * Reads the logical width, height and rotation of display 0 through reflection on a system
 * display-manager binder object and packs them into a DisplayInfo. The reflected method and field
 * names must exist on the platform object.
 */
package com.xiaomi.miplay.client.miracast.mirror.wrappers;

import android.os.IInterface;

import com.xiaomi.miplay.client.miracast.mirror.DisplayInfo;
import com.xiaomi.miplay.client.miracast.mirror.Size;

public final class DisplayManager {

    private final IInterface manager;

    public DisplayManager(IInterface manager) {
        this.manager = manager;
    }

    public DisplayInfo getDisplayInfo() {
        try {
            // public DisplayInfo getDisplayInfo(int displayId)
            Object displayInfo = manager.getClass().getMethod("getDisplayInfo", int.class).invoke(manager, 0);
            Class<?> cls = displayInfo.getClass();
            int width = cls.getDeclaredField("logicalWidth").getInt(displayInfo);
            int height = cls.getDeclaredField("logicalHeight").getInt(displayInfo);
            int rotation = cls.getDeclaredField("rotation").getInt(displayInfo);
            return new DisplayInfo(new Size(width, height), rotation);
        } catch (Exception e) {
            // Any reflection failure, such as a missing method or field, surfaces as an unchecked
            // AssertionError rather than a null result.
            throw new AssertionError(e);
        }
    }
}
