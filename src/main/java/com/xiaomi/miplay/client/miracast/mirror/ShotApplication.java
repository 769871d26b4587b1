/*
 * Keeps one shared holder for the result code and Intent from a screen-capture permission request,
 * plus a MediaProjectionManager, so a MediaProjection can be built later. Callers store the code
 * and Intent, set a Service, then call getMediaProjection.
 */
package com.xiaomi.miplay.client.miracast.mirror;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

public class ShotApplication {

    // Result code passed to getMediaProjection
    private int result = 0;
    // Result data passed to getMediaProjection
    private Intent intent = null;
    // MediaProjectionManager Instance
    private MediaProjectionManager mMediaProjectionManager = null;

    private Service mService;

    private static ShotApplication instance = null;

    public static ShotApplication getInstance() {
        // The instance is created on the first call, and every later call returns it.
        if (instance == null) {
            instance = new ShotApplication();
        }

        return instance;
    }

    public int getResult() {
        return result;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setService(Service service) {
        mService = service;
    }

    public MediaProjectionManager getMediaProjectionManager() {

        if (mMediaProjectionManager == null) {

            // setService must run first; the manager comes from the service's application and is
            // cached.
            mMediaProjectionManager = (MediaProjectionManager) mService.getApplication().getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
        }

        return mMediaProjectionManager;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setMediaProjectionManager(MediaProjectionManager mediaProjectionManager) {
        mMediaProjectionManager = mediaProjectionManager;
    }

    public MediaProjection getMediaProjection() {
        // Reads the field directly, so setMediaProjectionManager or getMediaProjectionManager must
        // run before this.
        return mMediaProjectionManager.getMediaProjection(result, intent);
    }

}
