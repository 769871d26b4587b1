package com.xiaomi.stat;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The device-wide analytics switch: the global setting KEY_STAT_ENABLED, where 0 means off. It is
 * on while the setting is missing, and before MiStat.initialize gives a context to read it with.
 */
class StatSwitch {

    static final String KEY_STAT_ENABLED = "stat_enabled";

    private static volatile ContentResolver sResolver;

    private StatSwitch() {
    }

    static void init(Context context) {
        sResolver = context.getContentResolver();
    }

    /**
     * Read on every call, so a change of the setting applies to the next event.
     */
    static boolean isEnabled() {
        ContentResolver resolver = sResolver;
        return resolver == null || Settings.Global.getInt(resolver, KEY_STAT_ENABLED, 1) != 0;
    }
}
