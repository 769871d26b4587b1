package com.xiaomi.stat;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the analytics. Events are recorded only after initialize, and are handed to the
 * analytics server at once in real-time mode, otherwise one upload interval after the first of
 * them that is left waiting.
 */
public class MiStat {
    private static final String TAG = "MiStat";

    static final int DEFAULT_UPLOAD_INTERVAL = 60;
    static final String EXCEPTION_GROUP = "exception";

    static final EventRecorder sRecorder = new EventRecorder(DEFAULT_UPLOAD_INTERVAL * 1000);
    private static volatile boolean sRealTime;
    private static volatile boolean sExceptionCatcherEnabled;
    private static final Thread.UncaughtExceptionHandler sCatcher = MiStat::onUncaughtException;
    private static volatile Thread.UncaughtExceptionHandler sPreviousHandler;

    private MiStat() {
    }

    /**
     * realTime hands every tracked event to the server as it is recorded, instead of with the next
     * interval upload.
     */
    public static void initialize(Context context, String appId, String appKey, boolean realTime) {
        Log.d(TAG, "initialize: " + appId + ", realTime " + realTime);
        StatSwitch.init(context);
        sRealTime = realTime;
        sRecorder.appKey = appKey;
        // Set last, since the recorder takes events as soon as it has the app id.
        sRecorder.appId = appId;
    }

    /**
     * region is the country code the uploads are sent for.
     */
    public static void setInternationalRegion(boolean international, String region) {
        sRecorder.international = international;
        sRecorder.region = region;
    }

    /**
     * While enabled, an uncaught exception is recorded and handed over at once, before the handler
     * that was there before gets it.
     */
    public static synchronized void setExceptionCatcherEnabled(boolean enabled) {
        sExceptionCatcherEnabled = enabled;
        // Installed over whatever handler is the default now, unless that is already the catcher.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (enabled && current != sCatcher) {
            sPreviousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(sCatcher);
        }
    }

    public static void setUploadInterval(int seconds) {
        sRecorder.setUploadInterval(seconds * 1000);
    }

    public static void trackEvent(String name, String group) {
        trackEvent(name, group, null);
    }

    public static void trackEvent(String name, String group, MiStatParams params) {
        new ScheduledStatTask(sRecorder, sRealTime, new MiStatParams(name, group, params)).run();
    }

    private static void onUncaughtException(Thread thread, Throwable throwable) {
        if (sExceptionCatcherEnabled) {
            try {
                // The process is going down, so this event cannot wait for the upload timer.
                new ScheduledStatTask(sRecorder, true,
                        new MiStatParams(throwable.getClass().getName(), EXCEPTION_GROUP, null))
                        .run();
            } catch (Throwable t) {
                Log.e(TAG, "recording the uncaught exception failed", t);
            }
        }
        if (sPreviousHandler != null) {
            sPreviousHandler.uncaughtException(thread, throwable);
        } else {
            Log.e(TAG, "uncaught exception in " + thread.getName(), throwable);
        }
    }
}
