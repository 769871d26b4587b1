package com.xiaomi.stat;

import android.util.Log;

import com.xiaomi.stat.event.StatEvent;
import com.xiaomi.stat.upload.StatUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps recorded events until they are handed to the analytics server: an event with upload set
 * at once, the others by the upload timer, one upload interval after the first of them.
 */
class EventRecorder {
    private static final String TAG = "EventRecorder";

    /**
     * Null until MiStat.initialize, and nothing is recorded before then.
     */
    volatile String appId;
    volatile String appKey;
    volatile boolean international;
    volatile String region;

    private final List<StatEvent> mPending = new ArrayList<StatEvent>();
    private final MessageLoopTimer mUploadTimer;
    private int mUploadInterval;

    /**
     * uploadInterval is in milliseconds.
     */
    EventRecorder(int uploadInterval) {
        mUploadInterval = uploadInterval;
        mUploadTimer = new MessageLoopTimer(this::onUploadTick);
    }

    /**
     * An event left for the timer needs an upload interval; one handed over at once does not.
     */
    synchronized boolean shouldRecord(boolean upload) {
        return appId != null && (upload || mUploadInterval > 0);
    }

    synchronized void recordEvent(StatEvent event) {
        Log.d(TAG, "recordEvent: " + event);
        mPending.add(event);
        if (event.upload) {
            uploadPending();
        } else {
            // Ignored while a tick is queued, so the first event left waiting sets the upload time.
            mUploadTimer.setDelay(mUploadInterval);
            mUploadTimer.start();
        }
    }

    /**
     * In milliseconds, from the next start of the upload timer on.
     */
    synchronized void setUploadInterval(int uploadInterval) {
        mUploadInterval = uploadInterval;
    }

    /**
     * One tick per start: the stop keeps the timer from rescheduling, and the next event left
     * waiting starts it again.
     */
    private synchronized void onUploadTick() {
        uploadPending();
        mUploadTimer.stop();
    }

    private void uploadPending() {
        if (mPending.isEmpty()) {
            return;
        }
        List<StatEvent> events = new ArrayList<StatEvent>(mPending);
        mPending.clear();
        StatUploader.upload(appId, appKey, international, region, events);
    }
}
