/*
 * Creates and tears down a Wi-Fi Direct group as owner, or joins another device's group as client,
 * and reports each outcome to a WifiP2pConnectAdmin.P2pConnectListener. Requests go out through a
 * WifiP2pManager channel bound to the main looper, while a WifiP2pReceiver built around this
 * instance feeds the WifiP2pActionListener callbacks that update the cached group, info and client
 * list. The flag mCreateGroup, mGroupFrequency and the receiver's mP2pStatus are shared between
 * the request methods and those callbacks. The listener should be set before createGroup or
 * connect, since every report is dropped while it is null, and createGroup registers the receiver
 * that cleanUp later unregisters.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.miplay.client.App;
import com.xiaomi.miplay.client.MiPlayService;
import com.xiaomi.miplay.client.miracast.ReflectUtil;
import com.xiaomi.miplay.client.miracast.RemoteDisplayAdmin;
import com.xiaomi.miplay.client.miracast.WifiDisplayAdmin;
import com.xiaomi.miplay.client.utils.StatsUtils;
import com.xiaomi.miplay.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance is the channel listener given to initialize and the target of its receiver,
 * so the P2P events handled below arrive here on the main looper.
 */
public class WifiP2pConnectionManager implements WifiP2pActionListener {
    private static final String TAG = "MiPlayQuickP2pConnect";
    /**
     * Created by the first getInstance call and reused afterwards, keeping the context passed on
     * that first call.
     */
    private static WifiP2pConnectionManager instance;
    /**
     * Gates only the Log.d calls wrapped in if (DEBUG). Error logs and LogUtil output are written
     * regardless.
     */
    private boolean DEBUG = true;
    private final Context mContext;
    private final WifiManager mWm;
    private final WifiP2pManager mWpm;
    private Handler mRemoteDisplayHandler;
    private RemoteDisplayAdmin.Listener mRemoteDisplayListener = null;
    /**
     * Initialized on the main looper, so the ActionListener callbacks below run on the main
     * thread, as do mHandler and the receiver callbacks.
     */
    private WifiP2pManager.Channel mChannel;
    private WifiP2pReceiver mReceiver;

    /**
     * 连接的目的设备
     */
    private Device mConnectingDevice;

    private WifiP2pDevice mMyWifiP2pDevice;
    private WifiP2pInfo mMyWifiP2pInfo;
    /**
     * Null means no group is recorded. onConnectionChanged relies on this to treat a group-owner
     * update as the first one for a group.
     */
    private WifiP2pGroup mMyWifiP2pGroup;

    // 保存所有peers
    private final Map<String, WifiP2pDevice> mKnownPeers = new HashMap<String, WifiP2pDevice>();

    /**
     * Snapshot of the clients from the last recorded group-owner update, which isGcDisconnect
     * compares against. It is cleared by createGroup, removeGroup and onDisconnected.
     */
    private final List<WifiP2pDevice> mConnectedClientDevices = new ArrayList<>();

    /**
     * Every report checks this for null, so results that arrive before setP2pConnectListener is
     * called are lost.
     */
    private WifiP2pConnectAdmin.P2pConnectListener listener = null;

    // 群组断开后延时清除建群标志，期间群组重新形成则取消
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any message clears the flag whatever its what. Only onDisconnected posts one (what
            // 0, 100 ms delay), and onConnectionChanged removes it if the group comes back in
            // time.
            mCreateGroup = false;
        }
    };

    private WifiP2pConnectionManager(Context context) {
        mContext = context;
        mWm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWpm = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Registers this instance as the channel listener, which is how onChannelDisconnected is
        // reached.
        mChannel = mWpm.initialize(mContext, mContext.getMainLooper(), this);
        mReceiver = new WifiP2pReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // On Q and above, the local device is fetched asynchronously, so mMyWifiP2pDevice
                // stays null until this answer or a later onDeviceInfoAvailable arrives.
                mWpm.requestDeviceInfo(mChannel, new WifiP2pManager.DeviceInfoListener() {
                    @Override
                    public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                        wifiP2pMyDeviceChanged(wifiP2pDevice);
                    }
                });
            } else {
                Log.e(TAG, "ConnectionManager have no location permission ");
            }
        }
    }

    public void setRemoteDisplayListener(RemoteDisplayAdmin.Listener listener) {
        mRemoteDisplayListener = listener;
    }

    public void setP2pConnectListener(WifiP2pConnectAdmin.P2pConnectListener listener) {
        this.listener = listener;
    }

    public static WifiP2pConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiP2pConnectionManager(context);
        }
        return instance;
    }

    public void createGroup(String identityName, String password, boolean supports5g) {
        if (DEBUG) Log.d(TAG, "createGroup");
        mReceiver.register(mContext);
        mConnectedClientDevices.clear();
        // Resets the receiver status so that a status left over from an earlier group does not
        // carry into this attempt.
        mReceiver.mP2pStatus = WifiP2pReceiver.P2PSTATUS_UNKOWN;
        // 创建Group成功之前，先注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The DIRECT- prefix is needed for a Wi-Fi Direct group name; for example,
            // identityName "ab12" becomes "DIRECT-ab12".
            createGroupApi29("DIRECT-" + identityName, password, supports5g);
        } else {
            createGroupUniversal("DIRECT-" + identityName, password, supports5g);
        }
    }

    /**
     * Set by onConnectionChanged on the first group-owner update while no group is recorded. It is
     * cleared by both removeGroup callbacks and, 100 ms after a disconnect, by mHandler. While it
     * is true, later owner updates record the group and its clients.
     */
    private boolean mCreateGroup;

    public boolean getGroupCreateFlag() {
        return mCreateGroup;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void createGroupApi29(String identityName, String password, boolean supports5g) {
        // Tries the recommended channel first and then a fixed channel. Each attempt ends in
        // onCreateGroupSuccess(frequency, true) or onConnectFail(0). Without location permission,
        // only an error is logged.
        Log.d(TAG, "createGroupApi29");
        int channel = WifiP2pUtils.getRecommendedChannel(mWm, supports5g);
        // Stored in the static freq field at request time. mGroupFrequency is set only by the
        // success or retry paths.
        freq = WifiP2pUtils.getFrequencyOfChannel(channel,supports5g);

        Log.d(TAG, "getFrequencyOfChannel  freq  " + freq);
        // Kept final so that the failure callback can change only the frequency and rebuild a
        // config with the same name and passphrase.
        final WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder()
                .setNetworkName(identityName)
                .setPassphrase(password)
                .setGroupOperatingFrequency(freq)
                .enablePersistentMode(true);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mWpm.createGroup(mChannel, builder.build(), new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (DEBUG) Log.d(TAG, "createGroup onSuccess1");
                    // Recomputed from the same channel and flag, so it equals freq from the
                    // request.
                    mGroupFrequency = WifiP2pUtils.getFrequencyOfChannel(channel, supports5g);
                    if (listener != null) {
                        listener.onCreateGroupSuccess(mGroupFrequency, true);
                    }
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "1createGroup onFailure reason=" + reason);
                    // 失败后换用固定信道再尝试1次
                    int retryChannel = supports5g ? 149 : 6;
                    // For example, supports5g true retries on channel 149 and false on channel 6,
                    // each converted with the same frequency helper.
                    builder.setGroupOperatingFrequency(WifiP2pUtils.getFrequencyOfChannel(retryChannel, supports5g));
                    // Assigned before the retry result arrives, so it holds the retry frequency
                    // even when the retry fails.
                    mGroupFrequency = WifiP2pUtils.getFrequencyOfChannel(retryChannel, supports5g);
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mWpm.createGroup(mChannel, builder.build(), new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                if (DEBUG) Log.d(TAG, "createGroup onSuccess2");
                                if (listener != null) listener.onCreateGroupSuccess(mGroupFrequency, true);
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.e(TAG, "2createGroup onFailure reason=" + reason);
                                // Group creation failure goes through onConnectFail; 0 is the only
                                // code this class ever passes.
                                if (listener != null) listener.onConnectFail(0);
                            }
                        });
                    } else {
                        Log.e(TAG, "createGroupApi29 have no location permission2 ");
                    }
                }
            });
        } else {
            Log.e(TAG, "createGroupApi29 have no location permission ");
        }
    }

    /**
     * Public and static, overwritten by every createGroup call. The local freq in connect is read
     * from the device extras and shadows it.
     */
    public static int freq;

    /**
     * Android Q以下版本调用
     */
    private void createGroupUniversal(String identityName, String password, boolean supports5g) {
        // The legacy createGroup takes no config, so the name, passphrase and frequency must be
        // pushed beforehand. If neither way of applying them works, the method returns and the
        // listener hears nothing.
        Log.d(TAG, "createGroupUniversal");
        final int channel = WifiP2pUtils.getRecommendedChannel(mWm, supports5g);
        freq = WifiP2pUtils.getFrequencyOfChannel(channel, supports5g);
        Log.d(TAG, "freq = " + freq);

        // Tries the full config first. If that returns false, it falls back to setting only the
        // channel, and a failure there ends the attempt.
        if (WifiP2pUtils.setP2pConfig(mContext, identityName, password,
                WifiP2pUtils.getFrequencyOfChannel(channel, supports5g))) {
            if (DEBUG) Log.d(TAG, "setP2pConfig success");
        } else {
            if (WifiP2pUtils.setWifiP2pChannels(mWpm, mChannel, channel)) {
                if (DEBUG) Log.d(TAG, "setWifiP2pChannels success");
            } else {
                return;
            }
        }
        // Creates the group with whatever settings the step above applied.
        mWpm.createGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (DEBUG) Log.d(TAG, "createGroup onSuccess3");
                mGroupFrequency = WifiP2pUtils.getFrequencyOfChannel(channel, supports5g);
                Log.d(TAG, "createGroup onSuccess3, freq = " + mGroupFrequency);
                if (listener != null) listener.onCreateGroupSuccess(mGroupFrequency, true);
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "createGroup onFailure reason=" + reason);
                // 失败后改用信道1再尝试1次
                if (WifiP2pUtils.setP2pConfig(mContext, identityName, password,
                        WifiP2pUtils.getFrequencyOfChannel(1, supports5g))) {
                    if (DEBUG) Log.d(TAG, "setP2pConfig success");
                } else {
                    // The retry repeats the same two-step setup with channel 1, and returns
                    // silently if neither step succeeds.
                    if (WifiP2pUtils.setWifiP2pChannels(mWpm, mChannel, 1)) {
                        if (DEBUG) Log.d(TAG, "setWifiP2pChannels success");
                    } else {
                        return;
                    }
                }
                mWpm.createGroup(mChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        if (DEBUG) Log.d(TAG, "createGroup onSuccess4");
                        // The frequency is derived from channel 1 with the caller's supports5g
                        // flag, the same value handed to setP2pConfig above.
                        mGroupFrequency = WifiP2pUtils.getFrequencyOfChannel(1, supports5g);
                        if (listener != null) listener.onCreateGroupSuccess(mGroupFrequency, true);
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "createGroup onFailure reason=" + reason);
                        if (listener != null) listener.onConnectFail(0);
                    }
                });
            }
        });
    }

    /**
     * 退出群组，bCleanRecevier为true时同时注销广播
     */
    public void removeGroup(boolean cleanReceiver) {
        // Local lists are cleared at once. mCreateGroup is cleared in either callback, so a failed
        // removal also drops the flag.
        if (DEBUG) Log.d(TAG, "removeGroup");
        mConnectedClientDevices.clear();
        mKnownPeers.clear();
        mWpm.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (DEBUG) Log.d(TAG, "removeGroup onSuccess");
                mCreateGroup = false;
                if (cleanReceiver) {
                    // Only the receiver-cleaning variant marks the status as group removed, and
                    // only after the framework confirms.
                    mReceiver.mP2pStatus = WifiP2pReceiver.P2PSTATUS_REMOVEGROUP;
                }
            }

            @Override
            public void onFailure(int reason) {
                mCreateGroup = false;
                Log.e(TAG, "removeGroup onFailure reason=" + reason);
            }
        });

        // Nulled right away rather than in the callback, so the next owner update is treated as
        // the first for a group.
        mMyWifiP2pGroup = null;
        if (cleanReceiver) {
            // Unregisters synchronously, before the removeGroup callback can arrive.
            cleanUp();
        }
    }

    /**
     * Only request failure is reported here. Success shows up later as onConnectionChanged with a
     * group whose owner matches the target's p2p_ad.
     */
    public void connect(Device remoteDisplayDevice) {
        if (DEBUG) Log.d(TAG, "connect device=" + remoteDisplayDevice);
        mConnectingDevice = remoteDisplayDevice;

        String ssid = mConnectingDevice.extras.getString("ssid");
        String psk = mConnectingDevice.extras.getString("psk");
        int freq = mConnectingDevice.extras.getInt("p2p_freq");
        WifiP2pConfig config;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and above, a usable name and passphrase let the device join the group by name
            // and frequency. Otherwise it falls back to connecting by peer address.
            if (isSsidAndPskLegal(ssid, psk)) {
                config = createConnectConfigApi29(ssid, psk, freq);
            } else {
                config = createConnectConfigUniversal();
            }
        } else {
            config = createConnectConfigUniversal();
            // Below Q, the extras are also pushed as a P2P config. The result is only logged, and
            // connect proceeds either way.
            if (WifiP2pUtils.setP2pConfig(mContext, ssid, psk, freq)) {
                if (DEBUG) Log.d(TAG, "setP2pConfig success");
            }
        }

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mWpm.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (DEBUG) Log.d(TAG, "connect onSuccess");
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "connect onFailure reason=" + reason);
                    if (listener != null) {
                        listener.onConnectFail(0);
                    }
                }
            });
        } else {
            Log.e(TAG, "connect have no location permission ");
        }
    }

    // 保证SSID打头的DIRECT-后面的两个字符是字母或数字
    private boolean isSsidAndPskLegal(String ssid, String psk) {
        // A null or empty SSID or passphrase rejects the name-based config.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(psk)) {
            return false;
        }
        String pattern = "^DIRECT-[a-zA-Z0-9]{2}.*";
        // matches needs the whole string to fit, and the trailing .* accepts any rest. For
        // example, "DIRECT-a1Tv" passes, while "DIRECT-_x" and "DIRECT-A" fail.
        return ssid.matches(pattern);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private WifiP2pConfig createConnectConfigApi29(String ssid, String psk, int freq) {
        // Mirrors the owner-side builder, so a name taken from the extras must also carry the
        // DIRECT- prefix.
        return new WifiP2pConfig.Builder()
                .setNetworkName(ssid)
                .setPassphrase(psk)
                .setGroupOperatingFrequency(freq)
                .enablePersistentMode(true)
                .build();
    }

    private WifiP2pConfig createConnectConfigUniversal() {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = mConnectingDevice.extras.getString("p2p_ad");
        // Intent 0 is the lowest group-owner intent, asking that the remote side become the owner.
        config.groupOwnerIntent = 0;

        // -1 means no override. The WPS method then comes from the known peer's capabilities, or
        // DISPLAY for an unknown peer.
        int setup = -1;
        try {
            Class<?> clazz = Class.forName("miui.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("getInt", String.class, int.class);
            // Any reflection failure, such as the class being absent, is logged and leaves setup
            // at -1.
            setup = (int) method.invoke(null, "wifidirect.wps", -1);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        if (setup != -1) {
            config.wps.setup = setup;
        } else {
            WifiP2pDevice known;
            String deviceAddress = config.deviceAddress;
            // Lookup is synchronized on the map, keyed by the peer address taken from p2p_ad.
            synchronized (mKnownPeers) {
                known = mKnownPeers.get(deviceAddress);
            }
            if (known != null) {
                // PBC is preferred over keypad. A known peer supporting neither leaves wps.setup
                // at the WifiP2pConfig default.
                if (known.wpsPbcSupported()) {
                    config.wps.setup = WpsInfo.PBC;
                } else if (known.wpsKeypadSupported()) {
                    config.wps.setup = WpsInfo.KEYPAD;
                }
            } else {
                // 对于不存在的peer就尝试使用WpsInfo.DISPLAY方式进行连接
                config.wps.setup = WpsInfo.DISPLAY;
            }
        }
        return config;
    }

    /**
     * A failed cancel is reported to the listener as a connect failure with code 0.
     */
    public void cancelConnect() {
        if (DEBUG) Log.d(TAG, "cancelConnect");
        mWpm.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (DEBUG) Log.d(TAG, "cancelConnect onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "cancelConnect onFailure reason=" + reason);
                if (listener != null) {
                    listener.onConnectFail(0);
                }
            }
        });
    }

    /**
     * Any exception from unregistering is swallowed, so repeated calls, as from removeGroup(true)
     * followed by onDisconnected, raise nothing.
     */
    public void cleanUp() {
        try {
            mReceiver.unregister(mContext);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the cached device from the last device-info callback, or null before one arrives.
     */
    public WifiP2pDevice getMyWifiP2pDevice() {
        return mMyWifiP2pDevice;
    }

    public WifiP2pInfo getMyWifiP2pInfo() {
        return mMyWifiP2pInfo;
    }

    /**
     * The group recorded by onConnectionChanged, or null after removeGroup or a disconnect of a
     * recorded group.
     */
    public WifiP2pGroup getMyWifiP2pGroup() {
        return mMyWifiP2pGroup;
    }

    /**
     * Set on group creation success and reset to -1 when a recorded group disconnects. It starts
     * at 0.
     */
    public int mGroupFrequency;

    /**
     * Logs every read, which is why onConnectionChanged calls it for its closing log line.
     */
    public int getGroupFrequency() {
        int freq = mGroupFrequency;
        Log.d(TAG, "getGroupFrequency: " + freq);
        return freq;
    }

    /**
     * Shared by the constructor's device-info request and the listener callback, so both update
     * the same field.
     */
    private void wifiP2pMyDeviceChanged(WifiP2pDevice device) {
        if (DEBUG) Log.d(TAG, "wifiP2pMyDeviceChanged");
        mMyWifiP2pDevice = device;
    }

    @Override
    public void onWifiP2pStatusChanged(boolean bEnabled) {
        if (DEBUG) Log.d(TAG, "onWifiP2pStatusChanged enable=" + bEnabled);
    }

    /**
     * Returns true when any client from the last recorded snapshot is missing from the given
     * group, compared by equals. For example, recorded [A, B] against a current [A] gives true,
     * and an empty snapshot always gives false.
     */
    public boolean isGcDisconnect(WifiP2pInfo wifiP2pInfo, WifiP2pGroup wifiP2pGroup) {
        Collection<WifiP2pDevice> clients = wifiP2pGroup.getClientList();
        for (WifiP2pDevice device : mConnectedClientDevices) {
            if (!clients.contains(device)) {
                Log.d(TAG, "isGcDisconnect: true");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnectionChanged(WifiP2pInfo wifiP2pInfo, WifiP2pGroup wifiP2pGroup) {
        LogUtil.d(TAG, "onConnectionChanged wifiP2pInfo=" + wifiP2pInfo + ", wifiP2pGroup=" + wifiP2pGroup);
        Log.d(TAG, "onConnectionChanged");
        int size = wifiP2pGroup.getClientList().size();
        // Runs once when the group has a client, and reads the first client.
        if (size > 0) {
            // Success is reported with mGroupFrequency on each call that sees a client. The status
            // moves to CONNECT only when a listener is set.
            if (listener != null) {
                listener.onConnectSuccess(mGroupFrequency);
                mReceiver.mP2pStatus = WifiP2pReceiver.P2PSTATUS_CONNECT;
            }
            // The first client from the iterator is used only for logging, stopping the display
            // scan and stopping stats timer 2.
            WifiP2pDevice tvDevice = wifiP2pGroup.getClientList().iterator().next();
            if (tvDevice != null) {
                LogUtil.d(TAG, "onConnectionChanged : " + tvDevice.deviceAddress);
                // 连接成功后停止Wi-Fi Display扫描
                WifiDisplayAdmin.getInstance().stopWifiDisplayScan();
                StatsUtils.getInstance().stopTimer(2);
            }
        }
        // Stored before any branching, so it is updated even on the early return below.
        mMyWifiP2pInfo = wifiP2pInfo;
        // The owner side records the group and clients. The client side only records the group
        // when the owner is the device being connected to.
        if (mMyWifiP2pInfo.isGroupOwner) {
            if (mMyWifiP2pGroup == null) {
                // When the flag is clear, the first group-owner update reports
                // onCreateGroupSuccess(..., false), sets the flag and returns without recording the
                // group or its clients. Only a later update records them.
                if (!mCreateGroup) {
                    if (DEBUG) Log.d(TAG, "others created group; do not broadcast");
                    if (listener != null) {
                        listener.onCreateGroupSuccess(mGroupFrequency, false);
                        mReceiver.mP2pStatus = WifiP2pReceiver.P2PSTATUS_CREATGROUP;
                    }
                    mCreateGroup = true;
                    return;
                }
                mMyWifiP2pGroup = wifiP2pGroup;
                // A pending clear means the group dropped within the last 100 ms. Cancelling it
                // keeps mCreateGroup set and returns, leaving the earlier client snapshot in
                // place.
                if (mHandler.hasMessages(0)) {
                    if (DEBUG) {
                        Log.d(TAG, "group reformed");
                    }
                    mHandler.removeMessages(0);
                    return;
                }
            } else {
                mMyWifiP2pGroup = wifiP2pGroup;
            }

            Collection<WifiP2pDevice> clients = wifiP2pGroup.getClientList();
            // Replaces the snapshot with the current clients, which isGcDisconnect later compares
            // against.
            mConnectedClientDevices.clear();
            mConnectedClientDevices.addAll(clients);
        } else {
            if (wifiP2pGroup != null) {
                WifiP2pDevice owner = wifiP2pGroup.getOwner();
                // The owner address is compared case-insensitively with the target's p2p_ad. For
                // example, "AA:BB:CC:00:11:22" matches "aa:bb:cc:00:11:22".
                if (mConnectingDevice != null &&
                        owner.deviceAddress.equalsIgnoreCase(
                                mConnectingDevice.extras.getString("p2p_ad"))) {
                    mMyWifiP2pGroup = wifiP2pGroup;
                } else {
                    Log.e(TAG, "unrecognized network owner");
                }
            } else {
                Log.e(TAG, "null group");
            }
        }

        Log.d(TAG, "onConnectionChanged , freq = " + getGroupFrequency());
    }

    @Override
    public void onGroupFormed(WifiP2pInfo wifiP2pInfo, WifiP2pGroup p2pGroup) {
        if (DEBUG) Log.d(TAG, "onGroupFormed");
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
    }

    public void stopPeerDiscovery() {
        mWpm.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (DEBUG) Log.d(TAG, "stopPeerDiscovery onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "stopPeerDiscovery onFailure reason=" + reason);
            }
        });
    }

    /**
     * reason为0或2时清除群组状态、注销广播；reason为2时只发送停止接收的本地广播。
     *
     * @param reason
     */
    @Override
    public void onDisconnected(int reason) {
        if (DEBUG) Log.d(TAG, "onDisconnected");

        // Only reasons 0 and 2 reset state. Any other reason just notifies the listener.
        if (reason == 0 || reason == 2) {
            if (mMyWifiP2pGroup != null) {
                mMyWifiP2pGroup = null;
                // -1 marks that no group frequency is valid until the next successful creation.
                mGroupFrequency = -1;
                if (mCreateGroup) {
                    // If this side created the group, the flag is cleared 100 ms later unless
                    // onConnectionChanged sees the group re-form first. Otherwise the connect
                    // target is forgotten.
                    mHandler.sendEmptyMessageDelayed(0, 100);
                } else if (mConnectingDevice != null) {
                    mConnectingDevice = null;
                }
            }
            // Runs for reasons 0 and 2 even when no group was recorded, unregistering the receiver
            // so that createGroup must register it again.
            stopPeerDiscovery();
            cleanUp();
            mConnectedClientDevices.clear();
        }

        if (listener != null) {
            // Any reason other than 2 calls onDisConnect. Reason 2 sends only the local broadcast,
            // and both happen only when a listener is set.
            if (reason != 2) {
                listener.onDisConnect();
            } else {
                Log.d(TAG, " DisconnectReceiver：Go:onDisConnect ");
                LocalBroadcastManager.getInstance(App.get()).sendBroadcast(
                        new Intent(MiPlayService.ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
            }
        }
    }

    @Override
    public void onChannelDisconnected() {
        Log.d(TAG, "onChannelDisconnected");
    }

    @Override
    public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
        wifiP2pMyDeviceChanged(wifiP2pDevice);
    }

    /**
     * Mode values handed unchanged to setMiracastMode.
     */
    public static final int MIRACAST_DISABLED = 0;
    public static final int MIRACAST_SOURCE = 1;
    public static final int MIRACAST_SINK = 2;

    /**
     * Calls the manager's setMiracastMode by name through ReflectUtil. Each of the three
     * reflection exceptions is printed and otherwise ignored, so the caller learns nothing of a
     * failure.
     */
    public void setMiracastMode(int mode) {
        Log.d(TAG, "setMiracastMode : " + mode);
        try {
            ReflectUtil.callObjectMethod(mWpm, "setMiracastMode", new Class[]{int.class}, mode);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
