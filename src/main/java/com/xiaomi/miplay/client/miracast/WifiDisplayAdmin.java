/*
 * Drives a Wi-Fi display (Miracast) connection by calling hidden DisplayManager methods through
 * reflection and by writing the global wifi display on setting. One lazily created instance is
 * used, and initWifiDisplay must run first because it captures the context and the DisplayManager;
 * until then most calls report false or -1. openWifiDisplay turns the setting on and registers the
 * status receiver, and startWifiDisplayScan(true) starts a thread that polls the display list
 * through matchDevice for the address given to setMac and connects to the first match. The status
 * receiver keeps the previous and current active state and tells the weakly held listener about a
 * connect or a connected-to-not-connected change, then tears the session down and unregisters
 * itself.
 */
package com.xiaomi.miplay.client.miracast;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.miplay.client.App;
import com.xiaomi.miplay.client.MiPlayService;
import com.xiaomi.miplay.client.utils.StatsUtils;
import com.xiaomi.miplay.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;

public class WifiDisplayAdmin {
    private static final String TAG = "MiPlayQuickWifiDisplayAdmin";
    /**
     * These are compared with getActiveDisplayState results, and the status receiver treats 2 as
     * connected and a change from 2 to 0 as a disconnect.
     */
    public static final int DISPLAY_STATE_NOT_CONNECTED = 0;
    public static final int DISPLAY_STATE_CONNECTING = 1;
    public static final int DISPLAY_STATE_CONNECTED = 2;
    public static final int SCAN_STATE_NOT_SCANNING = 0;
    public static final int SCAN_STATE_SCANNING = 1;

    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile WifiDisplayAdmin sInstance = null;
    private static final String WIFI_DISPLAY_ON_PROPERTY = "WIFI_DISPLAY_ON";

    private Context mContext;
    private DisplayManager mDisplayManager;
    private static final String METHOD_GET_WIFIDISPLAY_STATUS = "getWifiDisplayStatus";
    /**
     * Written by the status receiver and by disconnectWifiDisplay; preDisplayState holds the value
     * from before the latest broadcast, which is how a disconnect edge is detected.
     */
    private int displayState = DISPLAY_STATE_NOT_CONNECTED;
    private int preDisplayState = DISPLAY_STATE_NOT_CONNECTED;
    /**
     * Non-null only while mStatusReceiver is registered, and it acts as the registration flag, so
     * the receiver is registered at most once.
     */
    private BroadcastReceiver mWifiDisplayReceiver = null;
    /**
     * mP2pMac is the address the scan thread looks for; if it was never set, matchDevice gets null
     * and never matches.
     */
    private String mMac;
    private String mP2pMac;

    /**
     * Held weakly and statically, so if the caller keeps no strong reference the listener can be
     * collected and callbacks are then skipped.
     */
    private static WeakReference<RemoteDisplayAdmin.Listener> sListener;

    /**
     * A null argument leaves the previous listener in place.
     */
    public void setRemoteDisplayListener(RemoteDisplayAdmin.Listener listener) {
        if (listener != null) {
            sListener = new WeakReference<RemoteDisplayAdmin.Listener>(listener);
        }
    }

    private void logger(String msg) {
        Log.d(TAG, msg);
    }

    public static WifiDisplayAdmin getInstance() {
        if (sInstance == null) {
            synchronized (WifiDisplayAdmin.class) {
                if (sInstance == null) {
                    sInstance = new WifiDisplayAdmin();
                }
            }
        }
        return sInstance;
    }

    public void setMac(String wifiMac, String p2pMac) {
        mMac = wifiMac;
        mP2pMac = p2pMac;
    }

    /**
     * Runs only once, because later calls return as soon as mContext is set, so the first context
     * wins. Below API 17 mDisplayManager stays null, and the scan, connect and state queries then
     * report failure.
     */
    public void initWifiDisplay(Context context) {
        if (mContext != null){
            return;
        }
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        }

        if (getActiveDisplayState() == DISPLAY_STATE_CONNECTED) {
            Log.d(TAG, "2");
        }
        Log.d(TAG, "init wifi_display_on : " + isWifiDisplayOn());
        ContentResolver contentResolver = mContext.getContentResolver();
        // The observer only logs the new setting value. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one.
        MySettingsObserver settingsObserver = new MySettingsObserver(new Handler());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            contentResolver.registerContentObserver(Settings.Global.getUriFor("wifi_display_on"), false, settingsObserver);
        }
    }

    private class MySettingsObserver extends ContentObserver {

        public MySettingsObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            Log.d(TAG, "call back, wifi_display_on" + isWifiDisplayOn());
        }
    }

    public boolean openWifiDisplay() {
        logger("openWifiDisplay");
        // The receiver is registered before the setting changes, so the status broadcasts that
        // follow the change reach mStatusReceiver.
        registerBroadcast();
        try {
            // The key is read from Settings.Global.WIFI_DISPLAY_ON by reflection. An empty name or
            // a failed putInt returns false, and any exception, such as a missing field or a null
            // mContext, is logged and returns false.
            String settingName = ReflectUtil.getStaticObjectField(Settings.Global.class, WIFI_DISPLAY_ON_PROPERTY).toString();
            if (TextUtils.isEmpty(settingName) || !setGlobalSettingsInt(mContext, settingName, 1)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "openWifiDisplay error", e);
            return false;
        }

    }

    public boolean closeWifiDisplay() {
        Log.d(TAG, "closeWifiDisplay");
        try {
            String settingName = ReflectUtil.getStaticObjectField(Settings.Global.class, WIFI_DISPLAY_ON_PROPERTY).toString();
            // Uses the application context from App rather than mContext, so this works before
            // initWifiDisplay; it does not unregister the status receiver.
            if (TextUtils.isEmpty(settingName) || !setGlobalSettingsInt(App.get().getApplicationContext(), settingName, 0)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "closeWifiDisplay error", e);
            return false;
        }


    }

    /**
     * Success is taken from callObjectMethod returning null, which is what a reflective call to a
     * void method yields. The enabled flag only decides whether the polling thread is started as
     * well.
     */
    public boolean startWifiDisplayScan(boolean enabled) {

        Log.d(TAG, "startWifiDisplayScan : " + enabled);

        if (mDisplayManager == null) {
            return false;
        }
        if (enabled) {
            startScanThread();
        }

        if (ReflectUtil.callObjectMethod(mDisplayManager, "startWifiDisplayScan") == null) {
            return true;
        }
        return false;
    }

    public boolean stopWifiDisplayScan() {
        if (mDisplayManager == null) {
            return false;
        }
        if (ReflectUtil.callObjectMethod(mDisplayManager, "stopWifiDisplayScan") == null) {
            return true;
        }
        return false;
    }

    /**
     * Walks the reflected display array and connects to the first display that is available and
     * whose address matches p2pMac; the result of that connect is returned, and false is returned
     * when nothing matches.
     */
    public boolean matchDevice(String p2pMac) {
        LogUtil.d(TAG, "matchDevice  p2pMac = " + p2pMac);
        Object displays = getDisplays();
        if (displays != null) {
            int count = Array.getLength(displays);
            for (int i = 0; i < count; i++) {
                Object wifiDisplay = Array.get(displays, i);
                if (wifiDisplay == null) {
                    Log.d(TAG, "display == null");
                    continue;
                }
                ReflectUtil.callObjectMethod(wifiDisplay, "getDeviceName");

                Object deviceAddress = ReflectUtil.callObjectMethod(wifiDisplay, "getDeviceAddress");
                boolean available = (Boolean) ReflectUtil.callObjectMethod(wifiDisplay, "isAvailable");

                LogUtil.d(TAG, deviceAddress + "," + available);

                if (deviceAddress != null && p2pMac != null) {
                    // Matching allows one differing character: two 17-character addresses that
                    // differ in one position score -5+16=11 and match, while two differences score
                    // 10 and do not.
                    if ((p2pMac.equalsIgnoreCase(deviceAddress.toString()) || getWifiAndP2pMacSimilarity(p2pMac, deviceAddress.toString()) > 10) && available) {
                        logger("find device:");
                        return connectWifiDisplay(deviceAddress.toString());
                    }
                }
            }
        }
        return false;
    }

    public Object getDisplays() {
        try {
            if (mDisplayManager == null) {
                return null;
            }
            logger("getDisplays");
            // Chains getWifiDisplayStatus() then getDisplays(); returns null when there is no
            // manager or the reflection throws.
            return ReflectUtil.callObjectMethod(ReflectUtil.callObjectMethod(mDisplayManager, METHOD_GET_WIFIDISPLAY_STATUS), "getDisplays");
        } catch (Exception e) {
            Log.e(TAG, "check Display error", e);
        }
        Log.e(TAG, "no displays");
        return null;
    }

    /**
     * -1 means no manager or a reflection failure, which is kept apart from the three state
     * constants.
     */
    public int getActiveDisplayState() {
        try {
            if (mDisplayManager == null) {
                return -1;
            }
            logger("getActiveDisplayState");
            int result = (Integer) ReflectUtil.callObjectMethod(
                    ReflectUtil.callObjectMethod(mDisplayManager, METHOD_GET_WIFIDISPLAY_STATUS), "getActiveDisplayState");
            logger("getActiveDisplayState = " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getActiveDisplayState error", e);
        }
        Log.e(TAG, "no ActiveDisplayState");
        return -1;
    }

    public int getScanState() {
        try {
            if (mDisplayManager == null) {
                return -1;
            }
            logger("getScanState");
            return (Integer) ReflectUtil.callObjectMethod(
                    ReflectUtil.callObjectMethod(mDisplayManager, METHOD_GET_WIFIDISPLAY_STATUS), "getScanState");
        } catch (Exception e) {
            Log.e(TAG, "getScanState error", e);
        }
        Log.e(TAG, "no ScanState");
        return -1;
    }

    public boolean connectWifiDisplay(String deviceAddress) {
        boolean result = false;
        try {
            if (mDisplayManager == null) {
                return false;
            }
            LogUtil.d("start connectWifiDisplay: " + deviceAddress);
            // The address is lowercased before it is passed, so a match found case-insensitively
            // in matchDevice is still sent in one form.
            String address = deviceAddress.toLowerCase();
            LogUtil.d("start connectWifiDisplay: " + address);
            if (ReflectUtil.callObjectMethod(mDisplayManager, "connectWifiDisplay",new Class[]{String.class}, address) == null) {
                result = true;
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "connectWifiDisplay error", e);
        }
        return false;
    }

    public boolean disconnectWifiDisplay() {
        // The receiver is removed first, so the status broadcast caused by this disconnect does
        // not fire the listener, the service broadcast or the Miracast stop in mStatusReceiver.
        unregisterBroadcast();
        int state = getActiveDisplayState();
        // Only a state of 0 returns early. A -1 from a missing manager falls through and then
        // returns false at the null check below.
        if (state == DISPLAY_STATE_NOT_CONNECTED) {
            Log.d(TAG, "not connected");
            displayState = DISPLAY_STATE_NOT_CONNECTED;
            return false;
        }
        try {
            if (mDisplayManager == null) {
                return false;
            }
            boolean result = false;
            logger("disconnectWifiDisplay");
            displayState = DISPLAY_STATE_NOT_CONNECTED;
            if (ReflectUtil.callObjectMethod(mDisplayManager, "disconnectWifiDisplay") == null) {
                result = true;
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "disconnectWifiDisplay error", e);
        }
        return false;
    }


    /**
     * Only a stored 0, or a missing setting read as the default 0, reports off. An empty setting
     * name reports on, and exceptions report off.
     */
    public boolean isWifiDisplayOn() {
        try {
            String settingName = ReflectUtil.getStaticObjectField(Settings.Global.class, WIFI_DISPLAY_ON_PROPERTY).toString();
            if (!TextUtils.isEmpty(settingName)) {
                int value = getGlobalSettingsInt(mContext, settingName, 0);
                if (value == 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "isWifiDisplayOn error", e);
            return false;
        }
    }

    public int getGlobalSettingsInt(Context context, String key, int def) {
        return Settings.Global.getInt(context.getContentResolver(), key, def);
    }

    public boolean setGlobalSettingsInt(Context context, String key, int value) {
        return Settings.Global.putInt(context.getContentResolver(), key, value);
    }

    /**
     * Runs for each WIFI_DISPLAY_STATUS_CHANGED broadcast and queries the current state again
     * instead of reading intent extras.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: WFD state." + intent.toString());
            preDisplayState = displayState;
            displayState = getActiveDisplayState();

            Log.d(TAG, "onReceive: preDisplayState = " + preDisplayState + ", currentState = " + displayState);

            //连接成功
            if (displayState == DISPLAY_STATE_CONNECTED) {
                // On connect it stops stats timer 3 and calls the listener with null and zeros,
                // then returns early so the disconnect check is skipped.
                StatsUtils.getInstance().stopTimer(3);
                if (sListener != null && sListener.get() != null) {
                    sListener.get().onDisplayConnected(null, 0, 0, 0, 0);
                }
                Log.d(TAG, "connected");
                return;

            }else if (displayState == DISPLAY_STATE_NOT_CONNECTED) {
                Log.d(TAG, "not connected");
            } else if (displayState == DISPLAY_STATE_CONNECTING) {
                Log.d(TAG, "connecting");
            }
            //断开连接
            if (preDisplayState == DISPLAY_STATE_CONNECTED && displayState == DISPLAY_STATE_NOT_CONNECTED) {
                Log.d(TAG, "dis connect");
                if (sListener != null && sListener.get() != null) {
                    sListener.get().onDisplayDisconnected();
                }
                MiPlayService.broadcastDisconnected();
                new MiracastControlImpl().stop();
                unregisterBroadcast();
            }
        }
    };

    /**
     * The filter is built on each call, but registration happens only when a context is set and no
     * receiver is registered, so repeated calls do nothing.
     */
    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED");
        if ((mContext != null) && (mWifiDisplayReceiver == null)) {
            mWifiDisplayReceiver = mStatusReceiver;
            mContext.registerReceiver(mWifiDisplayReceiver, intentFilter);
        }
    }

    public void unregisterBroadcast() {
        if (mContext != null) {
            if (mWifiDisplayReceiver != null) {
                // Clearing the field afterwards makes later calls do nothing, since unregistering
                // a receiver that is not registered throws.
                mContext.unregisterReceiver(mWifiDisplayReceiver);
                mWifiDisplayReceiver = null;
            }
        }
    }

    /**
     * Polls up to 500 times with 50 ms sleeps, about 25 seconds plus the time spent matching, and
     * stops at the first successful connect. A connect that returns false keeps the polling going,
     * and an interrupt is only printed.
     */
    private void startScanThread() {
        new Thread(() -> {
            logger("start scan");
            int i = 0;
            while (i < 500) {
                if (matchDevice(mP2pMac)) {
                    return;
                }
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }).start();

    }

    /**
     * Compares two 17-character MAC strings position by position. Starting at -5 cancels out the
     * five separator positions when both strings use the same layout, so an exact match scores 12,
     * and null input or any other length scores 0.
     */
    public static int getWifiAndP2pMacSimilarity(String wifiMac, String p2pMac) {
        if (wifiMac == null || p2pMac == null || wifiMac.length() != 17 || p2pMac.length() != 17) {
            return 0;
        }
        int similarity = -5;
        for (int i = 0; i < 17; i++) {
            if (wifiMac.charAt(i) == p2pMac.charAt(i)) {
                similarity++;
            }
        }
        return similarity;
    }
}
