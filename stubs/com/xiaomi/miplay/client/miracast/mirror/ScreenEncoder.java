package com.xiaomi.miplay.client.miracast.mirror;

import android.util.Log;

/**
 * Stand-in for the mirror server's screen encoder, which is not available here. It only keeps the
 * video handle switch that the service sets before mirroring, and shows it in the log.
 */
public class ScreenEncoder {
    private static final String TAG = "ScreenEncoder";

    private static volatile boolean sVideoHandleEnable = false;

    public static void setVideoHandleEnable(boolean enable) {
        sVideoHandleEnable = enable;
        Log.d(TAG, "setVideoHandleEnable " + enable);
    }

    public static boolean isVideoHandleEnable() {
        return sVideoHandleEnable;
    }
}
