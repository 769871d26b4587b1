/*
 * Times connection stages and sends the durations, plus one-off events, to the MiStat analytics
 * library. Callers take the process-wide instance from getInstance, call startTimer with a stage
 * key, then call stopTimer with the same key to report the elapsed milliseconds. trackEvent
 * reports an event without a duration. Both map the int key to a string event id in the "miplay"
 * category, and a key with no mapping is reported under an empty id. The only shared state is the
 * map of pending start times.
 */
package com.xiaomi.miplay.client.utils;

import android.util.Log;
import android.util.SparseArray;

import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;

public class StatsUtils {
    private static final String TAG = "MiPlayQuickStatUtils";

    public static final int STAT_DISCOVERY = 0;
    public static final int STAT_MI_CONNECT_INIT = 1;
    public static final int STAT_P2P_CONNECT = 2;
    public static final int STAT_RTSP_CONNECT = 3;
    public static final int STAT_INIT = -1;
    public static final int STAT_SUPPORT_CPU = 4;
    public static final int STAT_NOT_SUPPORT_CPU = 5;
    /**
     * The error keys are mapped only by trackEvent, and stopTimer has no names for them.
     */
    public static final int STAT_CONNECTION_ERROR_MICONNECT = 128;
    public static final int STAT_CONNECTION_ERROR_P2P = 129;
    public static final int STAT_CONNECTION_ERROR_RTSP = 130;
    public static final int STAT_CONNECTION_ERROR_PERMISSION = 131;

    public static final String STAT_DISCOVERY_STR = "MIPLAY_DISCOVERY";
    public static final String STAT_MI_CONNECT_INIT_STR = "MIPLAY_MI_CONNECT";
    public static final String STAT_P2P_CONNECT_STR = "MIPLAY_P2P_CONNECT";
    public static final String STAT_RTSP_CONNECT_STR = "MIPLAY_RTSP_CONNECT";
    public static final String STAT_INIT_STR = "MIPLAY_INIT";
    public static final String STAT_SUPPORT_CPU_STR = "MIPLAY_SPPORT_CPU";
    public static final String STAT_NOT_SUPPORT_CPU_STR = "MIPLAY_NOT_SPPORT_CPU";
    public static final String STAT_ERROR_MICONNECT_STR = "MIPLAY_MICONNECT_ERROR";
    public static final String STAT_ERROR_P2P_STR = "MIPLAY_P2P_ERROR";
    public static final String STAT_ERROR_RTSP_STR = "MIPLAY_RTSP_ERROR";
    public static final String STAT_ERROR_PERMISSION_STR = "MIPLAY_PERMISSION_ERROR";

    private static final String TAGSTAT = "MiPlayQuickStat";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile StatsUtils sInstance;
    /**
     * Holds the start time in epoch milliseconds for each stage key. An entry lives from
     * startTimer until the matching stopTimer.
     */
    private SparseArray<Long> mTimerArray = new SparseArray<Long>();

    public static StatsUtils getInstance() {
        if (sInstance == null) {
            synchronized (StatsUtils.class) {
                if (sInstance == null) {
                    sInstance = new StatsUtils();
                }
            }
        }
        return sInstance;
    }

    StatsUtils() {
    }

    public void startTimer(int key) {
        Log.d(TAG, "startTimer : " + key);
        // Calling again with the same key overwrites the earlier start, so the next stop measures
        // from the latest call.
        mTimerArray.put(key, System.currentTimeMillis());
    }

    public void stopTimer(int key) {
        Log.d(TAG, "stopTimer : " + key);
        // A missing key yields the default 0, which counts as "never started". A stop without a
        // start, or a second stop, therefore reports nothing.
        long start = mTimerArray.get(key, Long.valueOf(0));
        if (start == 0)
            return;
        // Example: a start at 10,000 ms and a stop at 11,500 ms give 1,500, which is sent as
        // "value".
        long elapsed = System.currentTimeMillis() - start;
        Log.d(TAG, "stop = " + elapsed);
        // The entry is removed before reporting, so it is cleared even if the tracking call
        // throws.
        mTimerArray.remove(key);
        try {
            MiStatParams param = new MiStatParams();
            param.putLong("value", elapsed);
            String id = "";
            // Only the four stage keys have names here, and any other key is reported with an
            // empty id.
            if (key == STAT_DISCOVERY) {
                id = STAT_DISCOVERY_STR;
            } else if (key == STAT_MI_CONNECT_INIT) {
                id = STAT_MI_CONNECT_INIT_STR;
            } else if (key == STAT_P2P_CONNECT) {
                id = STAT_P2P_CONNECT_STR;
            } else if (key == STAT_RTSP_CONNECT) {
                id = STAT_RTSP_CONNECT_STR;
            }
            MiStat.trackEvent(id, "miplay", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike stopTimer, this maps every declared key, including the error and CPU ones. An unknown
     * id is sent with an empty event id.
     */
    public void trackEvent(int id) {
        try {
            String stringId = "";
            if (id == STAT_DISCOVERY) {
                stringId = STAT_DISCOVERY_STR;
            } else if (id == STAT_MI_CONNECT_INIT) {
                stringId = STAT_MI_CONNECT_INIT_STR;
            } else if (id == STAT_P2P_CONNECT) {
                stringId = STAT_P2P_CONNECT_STR;
            } else if (id == STAT_RTSP_CONNECT) {
                stringId = STAT_RTSP_CONNECT_STR;
            } else if (id == STAT_CONNECTION_ERROR_MICONNECT) {
                stringId = STAT_ERROR_MICONNECT_STR;
            } else if (id == STAT_CONNECTION_ERROR_P2P) {
                stringId = STAT_ERROR_P2P_STR;
            } else if (id == STAT_CONNECTION_ERROR_RTSP) {
                stringId = STAT_ERROR_RTSP_STR;
            } else if (id == STAT_CONNECTION_ERROR_PERMISSION) {
                stringId = STAT_ERROR_PERMISSION_STR;
            } else if (id == STAT_INIT) {
                stringId = STAT_INIT_STR;
            } else if (id == STAT_SUPPORT_CPU) {
                stringId = STAT_SUPPORT_CPU_STR;
            } else if (id == STAT_NOT_SUPPORT_CPU) {
                stringId = STAT_NOT_SUPPORT_CPU_STR;
            }
            Log.d(TAGSTAT, "stat event : " + id);
            // Exceptions from the analytics call are caught and printed here, so they do not reach
            // the caller.
            MiStat.trackEvent(stringId, "miplay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
