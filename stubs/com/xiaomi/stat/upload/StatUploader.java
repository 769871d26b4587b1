package com.xiaomi.stat.upload;

import android.util.Log;

import com.xiaomi.stat.event.StatEvent;

import java.util.List;

/**
 * Stand-in for the analytics server that recorded events are uploaded to, which cannot be had
 * here: it takes each batch and logs it, one line per event, under TAG.
 */
public class StatUploader {
    public static final String TAG = "StatUploader";

    private StatUploader() {
    }

    public static void upload(String appId, String appKey, boolean international, String region,
            List<StatEvent> events) {
        Log.i(TAG, "upload " + events.size() + " event(s) for app " + appId + " (key " + appKey
                + ", international " + international + ", region " + region + ")");
        for (StatEvent event : events) {
            Log.i(TAG, event.toString());
        }
    }
}
