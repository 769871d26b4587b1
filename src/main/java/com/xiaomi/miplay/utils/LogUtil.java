/*
 * Static logging helpers that forward to android.util.Log only while MiPlay.DEBUG is true; the
 * one-argument forms log under the "MiPlay" tag.
 */
package com.xiaomi.miplay.utils;

import android.util.Log;

import com.xiaomi.miplay.MiPlay;

public class LogUtil {
    static final String DEFAULT_TAG = "MiPlay";

    static final boolean DEBUG = true;

    public static void d(String msg) {
        if (MiPlay.DEBUG) {
            d(DEFAULT_TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (MiPlay.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * There is no check here because the two-argument overload applies the debug gate.
     */
    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (MiPlay.DEBUG) {
            Log.i(tag, msg);
        }
    }
}
