/*
 * Runs a one-shot permission flow and reports what is still missing to the static PermissionUtils
 * listener. onCreate reads the caller's version code, and initPermission collects the ungranted
 * runtime permissions into a request list and a pending map. When the version code is above 29 it
 * first asks for screen-capture consent. onActivityResult stores the granted capture result in
 * ShotApplication and then requests the collected permissions. onRequestPermissionsResult drops
 * each granted one from the map, passes the remaining map to the listener and finishes. Each exit
 * that finishes hands the same map to the listener, so an entry still present means not granted.
 */
package com.xiaomi.miplay.client.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.xiaomi.miplay.client.R;
import com.xiaomi.miplay.client.miracast.mirror.ShotApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionActivity extends Activity {
    private String TAG = "MiPlayQuickPermission";
    /**
     * Stays -1 when the launching intent has no "versioncode" extra, which skips both
     * version-gated blocks.
     */
    private int versioncode = -1;
    /**
     * Request code for the screen-capture intent; its result arrives in onActivityResult, not
     * onRequestPermissionsResult.
     */
    private int REQUEST_MEDIA_PROJECTION = 1;
    private int result = 0;
    private Intent intent = null;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Pending items keyed by permission name, or "REQUEST_MEDIA_PROJECTION" for screen capture;
     * every value is "false" and granted keys are removed.
     */
    private HashMap<String, String> mPermissionMap = new HashMap<>();
    /**
     * Array source for the single requestPermissions call made after capture consent.
     */
    private List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaProjectionManager = ShotApplication.getInstance().getMediaProjectionManager();
        versioncode = getIntent().getIntExtra("versioncode", versioncode);
        // Both collections are cleared so a recreated activity does not repeat entries.
        mPermissionList.clear();
        mPermissionMap.clear();
        initPermission();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
    private void initPermission() {
        // If any one of the three location permissions is missing, all three are queued together.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            String locationDes = getResources().getString(R.string.p2p_location_des);
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            mPermissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            mPermissionList.add(locationDes);
            mPermissionMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, "false");
            mPermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, "false");
        }
        // For example, versioncode 30 enters this block and 29 does not.
        if (versioncode > 29) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.RECORD_AUDIO);
                String audioRecordDes = getResources().getString(R.string.audio_record_des);
                mPermissionList.add(audioRecordDes);
                mPermissionMap.put(Manifest.permission.RECORD_AUDIO, "false");
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                String fileReadDes = getResources().getString(R.string.file_read_des);
                mPermissionList.add(fileReadDes);
                mPermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, "false");
            }
        }
        Log.d(TAG, "need permission  size" + mPermissionMap.size());
        if (versioncode > 29) {
            // The consent dialog must come back before any runtime permission is requested,
            // because the request is issued from onActivityResult.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            // Marked pending now and removed only when the user accepts capture.
            mPermissionMap.put("REQUEST_MEDIA_PROJECTION", "false");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code passed to requestPermissions in onActivityResult.
        if (requestCode == 1) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted: " + permissions[i]);
                    // Removing a key that is not in the map, such as background location, leaves
                    // the map unchanged.
                    mPermissionMap.remove(permissions[i]);
                }
            }
            // The listener is a static field that may have been cleared, so a null check guards
            // the call.
            if (PermissionUtils.init != null) {
                PermissionUtils.init.init(mPermissionMap);
            }
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // On refusal the runtime permissions are never requested, so the reported map still
            // holds "REQUEST_MEDIA_PROJECTION" and every queued permission.
            if (resultCode != Activity.RESULT_OK) {
                Log.e(TAG, "user not agree out: " + requestCode + ",Code: " + resultCode);
                if (PermissionUtils.init != null) {
                    PermissionUtils.init.init(mPermissionMap);
                }
                finish();
                return;
            }
            if (intent == null || resultCode == 0) {
                return;
            }
            Log.i(TAG, "user agree the application to capture screen" + intent.toString());
            Log.e(TAG, "out: " + requestCode + ",Code: " + resultCode);
            this.result = resultCode;
            this.intent = intent;
            // Later screen capture reads the consent result and intent from the application
            // singleton, so they are saved there.
            ShotApplication.getInstance().setResult(resultCode);
            ShotApplication.getInstance().setIntent(intent);
            mPermissionMap.remove("REQUEST_MEDIA_PROJECTION");
            // An empty list means every runtime permission was already granted, so the flow
            // reports and finishes at once.
            if (mPermissionList.isEmpty()) {
                if (PermissionUtils.init != null) {
                    PermissionUtils.init.init(mPermissionMap);
                }
                finish();
            } else {
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
            }
        }

    }

}
