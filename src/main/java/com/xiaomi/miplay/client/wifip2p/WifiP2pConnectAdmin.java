/*
 * Static entry points for starting and stopping screen-casting links. A link is made either by
 * creating a Wi-Fi Direct group through WifiP2pConnectionManager or through Miracast via
 * WifiDisplayAdmin. State is shared in static fields: the group name and passphrase generated
 * once, the service type stored by setType, and whether a Miracast connect succeeded. setType must
 * run before stopP2pGO, since the stored type alone decides which teardown runs. startWifiDisplay
 * clears the Miracast flag, connectMiracast sets it and stopWifiDisplay reads it.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.content.Context;
import android.util.Log;

import com.xiaomi.miplay.MiPlayConstants;
import com.xiaomi.miplay.client.App;
import com.xiaomi.miplay.client.miracast.RemoteDisplayAdmin;
import com.xiaomi.miplay.client.miracast.WifiDisplayAdmin;
import com.xiaomi.miplay.utils.LogUtil;

public class WifiP2pConnectAdmin {
    private static final String TAG = "MiPlayQuickWifiP2pAdmin";
    public static String ssid = null;
    public static String psk = null;
    public static int freq = 0;
    public static int nServiceType = 0;
    private static boolean isMiracastConnect = false;

    static {
        // Sixteen random characters each, fixed for the life of the process, so every group
        // created here reuses the same name and passphrase.
        ssid = Utils.randomString(16);
        psk = Utils.randomString(16);
    }

    public static void startP2pGO(final Context context, final P2pConnectListener connectListener,
                                  final RemoteDisplayAdmin.Listener remoteDisplayListener, final boolean bUse5g) {
        Log.d(TAG, "startP2pGO");
        // Group creation runs on a new thread, so this method returns before the group exists, and
        // results arrive through the listeners.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiP2pConnectionManager manager = WifiP2pConnectionManager.getInstance(context);
                // The listeners are set before createGroup so that callbacks fired during group
                // creation reach them.
                manager.setP2pConnectListener(connectListener);
                manager.setRemoteDisplayListener(remoteDisplayListener);
                manager.createGroup(ssid, psk, bUse5g);
            }
        }).start();
    }

    public static void setType(int nType) {
        Log.d(TAG, "setType");
        nServiceType = nType;
    }
    public static int getFreq(Context context) {
        Log.d(TAG, "getFreq");
        // -1 is returned only when no manager instance is available.
        int ret = -1;
        WifiP2pConnectionManager manager = WifiP2pConnectionManager.getInstance(context);
        if (manager != null){
            ret = manager.getGroupFrequency();
        }
        return ret;
    }

    public static void stopP2pGO(Context context, boolean clearPersistentGroups) {
        // service types 4 and 6 run their own P2P group, type 1 uses Miracast
        if (nServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK
                || nServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
            WifiP2pConnectionManager manager = WifiP2pConnectionManager.getInstance(context);
            if (manager != null) {
                manager.removeGroup(clearPersistentGroups);
                Log.d(TAG, "stopP2pGO");
            }
        } else if (nServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
            stopWifiDisplay();
            Log.d(TAG, "stopWifiDisplay");
        }else{
            // Any other type, including the default 0 when setType was never called, only logs and
            // tears nothing down.
            Log.d(TAG, "nServiceType: "+nServiceType);
        }
    }

    public static void startWifiDisplay(RemoteDisplayAdmin.Listener remoteListener) {
        Log.d(TAG, "startWifiDisplay ");
        // Cleared here so that a stop after a new start disconnects only if connectMiracast
        // reports success again.
        isMiracastConnect = false;
        WifiDisplayAdmin admin = WifiDisplayAdmin.getInstance();
        if (admin != null) {
            admin.initWifiDisplay(App.get().getApplicationContext());
            admin.setRemoteDisplayListener(remoteListener);
            boolean bRet = admin.openWifiDisplay();
            // The open result is only logged, and the scan is started regardless.
            admin.startWifiDisplayScan(false);
            Log.d(TAG, "is started = " + bRet);
        }
    }

    public static void connectMiracast(String deviceAddress) {
        LogUtil.d(TAG, "connectMiracast: " + deviceAddress);
        WifiDisplayAdmin admin = WifiDisplayAdmin.getInstance();
        if (admin != null) {
            // Records the connect result so stopWifiDisplay knows whether a disconnect is needed.
            isMiracastConnect = admin.connectWifiDisplay(deviceAddress);
        }
    }

    private static void stopWifiDisplay() {
        Log.d(TAG, "stopWifiDisplay()");
        WifiDisplayAdmin admin = WifiDisplayAdmin.getInstance();
        if (admin != null) {
            // Disconnects only after a successful connect, then stops scanning and closes, in that
            // order.
            if (isMiracastConnect)
                admin.disconnectWifiDisplay();
            admin.stopWifiDisplayScan();
            admin.closeWifiDisplay();
        }
    }

    public static void setMiracastMode(Context context, int miracastMode){
        Log.d(TAG, "setMiracastMode()");
        WifiP2pConnectionManager manager = WifiP2pConnectionManager.getInstance(context);
        if (manager != null){
            manager.setMiracastMode(miracastMode);
        } else {
            Log.d(TAG, "setMiracastMode() error");
        }
    }

    /**
     * Group-owner callbacks passed to startP2pGO and handed to the connection manager before the
     * group is created.
     */
    public interface P2pConnectListener {
        void onCreateGroupSuccess(int freq, boolean p2pOnly);

        void onConnectSuccess(int freq);

        void onDisConnect();

        void onConnectFail(int reason);
    }
}
