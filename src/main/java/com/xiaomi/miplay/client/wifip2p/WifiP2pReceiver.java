/*
 * Turns Wi-Fi Direct system broadcasts and one app stop command into calls on the
 * WifiP2pActionListener given at construction. onReceive maps each action string to an ActionConst
 * code, then dispatches on that code and reads the extras the broadcast carries. For connection
 * changes it asks WifiP2pConnectionManager and reads mP2pStatus to choose between a connection
 * callback and a disconnect callback with a type code of 0, 1 or 2. Broadcasts arrive only between
 * register and unregister, and unregister also marks the status as disconnected.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.xiaomi.miplay.client.MiPlayService;
import com.xiaomi.miplay.utils.LogUtil;

public class WifiP2pReceiver extends BroadcastReceiver {
    private static final String TAG = "MiPlayQuickP2pReceiver";

    /**
     * These are the values kept in mP2pStatus. This class only ever assigns DISCONNECT, while
     * CONNECT, CREATGROUP and REMOVEGROUP are only compared against, so they are set from
     * elsewhere in the package.
     */
    public static final String P2PSTATUS_DISCONNECT = "DISCONNECT";
    public static final String P2PSTATUS_REMOVEGROUP = "REMOVEGROUP";
    public static final String P2PSTATUS_CONNECT = "CONNECT";
    public static final String P2PSTATUS_CREATGROUP = "CREATGROUP";
    public static final String P2PSTATUS_UNKOWN = "UNKOWN";
    private static final int MESSAGE_FAILED = 1232;
    /**
     * Starts as UNKOWN and is read by the connection-change branch to pick a disconnect type. Each
     * disconnect that branch reports, and each unregister, resets it to DISCONNECT.
     */
    String mP2pStatus = P2PSTATUS_UNKOWN;

    /**
     * Receives every callback and is not null-checked, so a null listener fails on the first
     * handled broadcast.
     */
    private WifiP2pActionListener mListener;

    private boolean DEBUG = false;

    /**
     * Internal codes that separate mapping the action string from dispatching on it; any other
     * action becomes ACTION_UNKNOWN and is ignored.
     */
    interface ActionConst {
        int ACTION_UNKNOWN = -1;
        int ACTION_COMMAND = 0;
        int ACTION_THIS_DEVICE_CHANGED = 1;
        int ACTION_PEERS_CHANGED = 2;
        int ACTION_STATE_CHANGED = 3;
        int ACTION_CONNECTION_CHANGED = 4;
    }

    public WifiP2pReceiver(WifiP2pActionListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive action=" + action);
        // A null action is dropped here because a switch on a null String throws
        // NullPointerException.
        if (action == null) {
            return;
        }
        int actionInt;
        switch (action) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION :
                actionInt = ActionConst.ACTION_STATE_CHANGED;
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION :
                actionInt = ActionConst.ACTION_PEERS_CHANGED;
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION :
                actionInt = ActionConst.ACTION_THIS_DEVICE_CHANGED;
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION :
                actionInt = ActionConst.ACTION_CONNECTION_CHANGED;
                break;
            case MiPlayService.ACTION_MIPLAY_STOP :
                actionInt = ActionConst.ACTION_COMMAND;
                break;
            default:
                actionInt = ActionConst.ACTION_UNKNOWN;
                break;
        }
        switch (actionInt) {
            case ActionConst.ACTION_UNKNOWN:
                break;
            case ActionConst.ACTION_COMMAND:
                // The stop command reports type 1, which no other path uses, and leaves mP2pStatus
                // unchanged.
                mListener.onDisconnected(1);
                break;
            case ActionConst.ACTION_STATE_CHANGED:
                // A missing extra yields -1, so it and every state other than
                // WIFI_P2P_STATE_ENABLED report false.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                mListener.onWifiP2pStatusChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                break;
            case ActionConst.ACTION_PEERS_CHANGED:
                // The device list is passed as read, so the listener gets null if the broadcast
                // lacks the extra.
                mListener.onPeersAvailable((WifiP2pDeviceList) intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_P2P_DEVICE_LIST));
                break;
            case ActionConst.ACTION_THIS_DEVICE_CHANGED:
                // Device info is forwarded only on API 28 and older; on newer releases this
                // broadcast produces no callback.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                    WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(
                            WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    mListener.onDeviceInfoAvailable(wifiP2pDevice);
                }
                break;
            case ActionConst.ACTION_CONNECTION_CHANGED: {
                // Any of the three extras may be null, but only networkInfo is checked; the other
                // two go to isGcDisconnect and the listener as read.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                LogUtil.d(TAG, "networkInfo:" + networkInfo);
                LogUtil.d(TAG, "wifiP2pInfo:" + wifiP2pInfo);
                LogUtil.d(TAG, "wifiP2pGroup:" + wifiP2pGroup);

                // Only CONNECTED, and DISCONNECTED with detailed state DISCONNECTED, lead to a
                // callback; states such as CONNECTING pass through with no effect.
                if (networkInfo != null) {
                    NetworkInfo.State p2pState = networkInfo.getState();
                    NetworkInfo.DetailedState p2pDetailedState = networkInfo.getDetailedState();
                    Log.d(TAG, "networkInfo p2pState: "+p2pState+"  p2pDetailedState :"+p2pDetailedState);
                    if (p2pState == NetworkInfo.State.CONNECTED) {
                        final WifiP2pConnectionManager wifiP2pConnectionManager =
                                WifiP2pConnectionManager.getInstance(context);
                        // When isGcDisconnect returns true for this info and group, a CONNECTED
                        // broadcast is reported as disconnect type 0 rather than as a connection
                        // change.
                        boolean isGcDisconnect = wifiP2pConnectionManager.isGcDisconnect(wifiP2pInfo,
                                wifiP2pGroup);
                        if (isGcDisconnect) {
                            mListener.onDisconnected(0);
                            mP2pStatus = P2PSTATUS_DISCONNECT;
                        }else {
                            mListener.onConnectionChanged(wifiP2pInfo,wifiP2pGroup);
                        }
                    }else if(p2pState == NetworkInfo.State.DISCONNECTED && p2pDetailedState == NetworkInfo.DetailedState.FAILED){
                        // failed connection attempts are ignored
                    }else if(p2pState == NetworkInfo.State.DISCONNECTED && p2pDetailedState == NetworkInfo.DetailedState.DISCONNECTED){
                        // On API 28 and older a disconnect is reported only after a recorded
                        // session: CONNECT or CREATGROUP give type 0, REMOVEGROUP gives 2, and
                        // UNKOWN or DISCONNECT drop it. A repeat broadcast after a report is
                        // therefore ignored, because the status is already DISCONNECT.
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                            if (mP2pStatus.equals(P2PSTATUS_CONNECT)||(mP2pStatus.equals(P2PSTATUS_CREATGROUP))) {
                                int type = 0;
                                Log.d(TAG, "mP2pStatus type :" + type);
                                mListener.onDisconnected(type);
                                mP2pStatus = P2PSTATUS_DISCONNECT;
                            }else if(mP2pStatus.equals(P2PSTATUS_REMOVEGROUP)){
                                int type = 2;
                                Log.d(TAG, "mP2pStatus type :" + type);
                                mListener.onDisconnected(type);
                                mP2pStatus = P2PSTATUS_DISCONNECT;
                            }
                        } else {
                            // On newer releases every such broadcast is reported, repeats
                            // included: type 2 when the status is REMOVEGROUP, and 0 for any other
                            // status.
                            int type = 0;
                            if (mP2pStatus.equals(P2PSTATUS_REMOVEGROUP)) {
                                type = 2;
                            }
                            Log.d(TAG, "mP2pStatus type :" + type);
                            mListener.onDisconnected(type);
                            mP2pStatus = P2PSTATUS_DISCONNECT;
                        }
                    }
                } else {
                    Log.d(TAG, "mP2pStatus  :"+mP2pStatus+"  networkInfo = null");
                }
                Log.d(TAG, "mP2pStatus  :"+mP2pStatus);
                break;
            }
            default:
                break;
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        context.registerReceiver(this, filter);
        // The command tears the session down, so only senders that hold the app's signature
        // permission reach it.
        context.registerReceiver(this, new IntentFilter(MiPlayService.ACTION_MIPLAY_STOP),
                "com.xiaomi.miplay.client.permission.MIPLAY_COMMAND", null);
    }

    /**
     * This removes both filters registered in register, and the context must be the one passed
     * there. After the reset to DISCONNECT, on API 28 and older, disconnect broadcasts are ignored
     * until a session status is set again.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
        mP2pStatus = P2PSTATUS_DISCONNECT;
        Log.d(TAG, "mP2pStatus1  :"+mP2pStatus);
    }
}
