package com.xiaomi.miplay.client.utils;

import android.content.Context;
import android.util.Log;

import com.xiaomi.miplay.client.R;
import com.xiaomi.miplay.utils.SystemUtils;

import java.util.Arrays;

/**
 * Tells from this device's SoC (its board platform) which mirroring path it takes. The SoC lists
 * are the string arrays mirror_support_cpu and video_handle_cpu_series.
 */
public class CpuInfo {
    private static final String TAG = "MiPlayQuickCpuInfo";

    private static String getPlatform() {
        String platform = SystemUtils.getSystemProperty("ro.board.platform");
        Log.d(TAG, "platform: " + platform);
        return platform == null ? "" : platform;
    }

    /**
     * True when this SoC runs the app's own mirror server; the answer is tracked either way.
     */
    public static boolean isSupportCpu(Context context) {
        boolean support = Arrays.asList(context.getResources().getStringArray(R.array.mirror_support_cpu))
                .contains(getPlatform());
        StatsUtils.getInstance()
                .trackEvent(support ? StatsUtils.STAT_SUPPORT_CPU : StatsUtils.STAT_NOT_SUPPORT_CPU);
        return support;
    }

    /**
     * 1 for the SoC series that need video handling, else 0.
     */
    public static int getCpuSeriesFlag(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.video_handle_cpu_series))
                .contains(getPlatform()) ? 1 : 0;
    }
}
