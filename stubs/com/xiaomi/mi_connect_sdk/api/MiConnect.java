/*
 * Apps meet only inside this one process, through the static lists below. Discovery finds
 * advertising apps registered here under the same app id, and payloads are handed to the peer's
 * callback as copied arrays on the main looper. The real service finds and links separate devices.
 */
package com.xiaomi.mi_connect_sdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.mi_connect_sdk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device-to-device discovery and link service, which cannot be had here. It does
 * the work between the apps of this one process: a discovering app finds the advertising apps of
 * the same app id, a requested connection links two apps and carries their payloads. Names and
 * addresses come from this machine. Every callback is posted to the main looper, never run inside
 * the caller's call; the first argument of each endpoint event is the app id given to newApp.
 */
public class MiConnect {
    private static final String TAG = "MiConnect";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ENDPOINT_NOT_FOUND = 1;
    public static final int RESULT_REJECTED = 2;
    public static final int RESULT_NO_LINK = 3;
    public static final int RESULT_ALREADY_LINKED = 4;

    private static final int COMM_TYPE_WIFI_P2P = 4;
    private static final int COMM_TYPE_WIFI_SOFTAP = 8;

    private static final Object sLock = new Object();
    private static final List<LocalApp> sApps = new ArrayList<>();
    private static final List<Link> sLinks = new ArrayList<>();
    private static int sNextEndPointId = 1;

    private MiConnect() {
    }

    /**
     * Registers an app with its own endpoint id; onServiceBind follows on the main looper.
     */
    public static MiApp newApp(Context context, MiAppCallback callback, int appId) {
        final LocalApp app;
        synchronized (sLock) {
            Context appContext = context == null ? null : context.getApplicationContext();
            // A process has one Application: apps registered under another one are left over from
            // an earlier run in this VM and can no longer be reached, so they are dropped.
            for (Iterator<LocalApp> it = sApps.iterator(); it.hasNext(); ) {
                LocalApp old = it.next();
                if (old.context != appContext) {
                    old.alive = false;
                    it.remove();
                    removeLinksOf(old, false);
                }
            }
            app = new LocalApp(appContext, callback, appId, sNextEndPointId++);
            sApps.add(app);
        }
        LogUtil.i(TAG, "newApp: appId=%d endPointId=%d info=%s", appId, app.endPointId, app.machine);
        post(app, true, () -> app.callback.onServiceBind());
        return app;
    }

    /**
     * Deletes the app whatever the role it was used in: its advertising ends (discovering apps
     * lose it), its links end (peers get onDisconnection), and it gets onServiceUnbind.
     */
    public static void delApp(MiApp miApp, int roleType) {
        if (!(miApp instanceof LocalApp)) {
            LogUtil.w(TAG, "delApp: not an app of this service: %s", miApp);
            return;
        }
        final LocalApp app = (LocalApp) miApp;
        synchronized (sLock) {
            LogUtil.i(TAG, "delApp: endPointId=%d roleType=%d alive=%b", app.endPointId, roleType, app.alive);
            if (!app.alive) {
                return;
            }
            app.stopAdvertisingLocked();
            app.discovering = false;
            app.found.clear();
            removeLinksOf(app, true);
            app.alive = false;
            sApps.remove(app);
        }
        post(app, true, () -> app.callback.onServiceUnbind());
    }

    private static void post(final LocalApp app, final boolean serviceEvent, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A deleted app only hears about its own unbinding.
            if (app.alive || serviceEvent) {
                event.run();
            }
        });
    }

    private static void removeLinksOf(LocalApp app, boolean tellPeers) {
        for (Iterator<Link> it = sLinks.iterator(); it.hasNext(); ) {
            final Link link = it.next();
            if (link.requester == app || link.responder == app) {
                it.remove();
                final LocalApp peer = link.peerOf(app);
                if (tellPeers) {
                    post(peer, false, () -> peer.callback.onDisconnection(peer.appId, app.endPointId));
                }
            }
        }
    }

    private static Link findLink(LocalApp app, int peerEndPointId) {
        for (Link link : sLinks) {
            if ((link.requester == app && link.responder.endPointId == peerEndPointId)
                    || (link.responder == app && link.requester.endPointId == peerEndPointId)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Name, ip, wifiMac and bdAddr of this machine: the model name, the IPv4 address of the first
     * up interface that is not loopback (else the loopback address), that interface's hardware
     * address (else the one Wi-Fi reports) and the Bluetooth adapter's address; "" where none.
     */
    private static JSONObject describeMachine(Context context) {
        String ip = null;
        String wifiMac = "";
        String bdAddr = "";
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        ip = addr.getHostAddress();
                        wifiMac = formatMac(intf.getHardwareAddress());
                        break;
                    }
                }
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            LogUtil.w(TAG, "describeMachine: no interfaces", e);
        }
        if (ip == null) {
            ip = InetAddress.getLoopbackAddress().getHostAddress();
        }
        if (context != null) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
                if (wifiMac.isEmpty() && wifiInfo != null && wifiInfo.getMacAddress() != null) {
                    wifiMac = wifiInfo.getMacAddress();
                }
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
                if (adapter != null && adapter.getAddress() != null) {
                    bdAddr = adapter.getAddress();
                }
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "describeMachine: " + e);
            }
        }
        JSONObject info = new JSONObject();
        try {
            info.put("name", Build.MODEL);
            info.put("ip", ip);
            info.put("wifiMac", wifiMac);
            info.put("bdAddr", bdAddr);
        } catch (JSONException e) {
            LogUtil.w(TAG, "describeMachine: " + e);
        }
        return info;
    }

    private static String formatMac(byte[] address) {
        if (address == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : address) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * An address of this machine's loopback network for an endpoint: the low two bytes of the
     * loopback address are the endpoint id, so each side of a link has its own address.
     */
    private static String loopbackAddress(int endPointId) {
        byte[] address = InetAddress.getLoopbackAddress().getAddress();
        address[2] = (byte) (endPointId >>> 8);
        address[3] = (byte) endPointId;
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    /**
     * Two apps joined by requestConnection. It carries payloads from then on and is connected once
     * both sides have accepted.
     */
    private static final class Link {
        final LocalApp requester;
        final LocalApp responder;
        final int commType;
        final int freq;
        boolean requesterAccepted;
        boolean responderAccepted;
        boolean connected;

        Link(LocalApp requester, LocalApp responder, int commType) {
            this.requester = requester;
            this.responder = responder;
            this.commType = commType;
            // The P2P group's channel: one of the 2.4 GHz channels 1 to 11 (usable everywhere),
            // picked from the advertiser's endpoint id so both sides agree on it. Channel n is
            // centred at 2407 + 5n MHz.
            this.freq = 2407 + 5 * (1 + responder.endPointId % 11);
        }

        LocalApp peerOf(LocalApp app) {
            return app == requester ? responder : requester;
        }

        /**
         * The link as one side sees it: "" unless it is a Wi-Fi link.
         */
        String commChannelInfo(LocalApp side) {
            JSONObject info = new JSONObject();
            try {
                if (commType == COMM_TYPE_WIFI_P2P) {
                    info.put("commType", "COMM_TYPE_WIFI_P2P");
                    info.put("localIp", loopbackAddress(side.endPointId));
                    info.put("remoteIp", loopbackAddress(peerOf(side).endPointId));
                    info.put("freq", freq);
                } else if (commType == COMM_TYPE_WIFI_SOFTAP) {
                    info.put("commType", "COMM_TYPE_WIFI_SOFTAP");
                } else {
                    return "";
                }
            } catch (JSONException e) {
                return "";
            }
            return info.toString();
        }

        /**
         * What one side learns of the other: the peer's name and the link, plus the peer's ip
         * once connected.
         */
        String endPointInfo(LocalApp side, boolean withIp) {
            JSONObject info = new JSONObject();
            LocalApp peer = peerOf(side);
            try {
                info.put("name", peer.machine.optString("name"));
                if (withIp) {
                    info.put("ip", peer.machine.optString("ip"));
                }
                info.put("commChannelInfo", commChannelInfo(side));
            } catch (JSONException e) {
                LogUtil.w(TAG, "endPointInfo: " + e);
            }
            return info.toString();
        }
    }

    private static final class LocalApp implements MiApp {
        final Context context;
        final MiAppCallback callback;
        final int appId;
        final int endPointId;
        final JSONObject machine;
        volatile boolean alive = true;
        /**
         * Non-null while advertising.
         */
        AppConfig advertiseConfig;
        /**
         * The last discovery settings; kept after discovery stops, for the links it requests.
         */
        AppConfig discoveryConfig;
        boolean discovering;
        /**
         * Endpoints this app has been told of since its discovery started.
         */
        final Set<Integer> found = new HashSet<>();

        LocalApp(Context context, MiAppCallback callback, int appId, int endPointId) {
            this.context = context;
            this.callback = callback;
            this.appId = appId;
            this.endPointId = endPointId;
            this.machine = describeMachine(context);
        }

        private boolean checkAlive(String call) {
            if (!alive) {
                LogUtil.w(TAG, "%s: endPointId=%d was deleted", call, endPointId);
            }
            return alive;
        }

        private void tellFound(final LocalApp discoverer) {
            discoverer.found.add(endPointId);
            final String info = machine.toString();
            final byte[] data = advertiseConfig.getAdvData() == null ? null
                    : Arrays.copyOf(advertiseConfig.getAdvData(), advertiseConfig.getAdvData().length);
            post(discoverer, false, () -> discoverer.callback.onEndpointFound(discoverer.appId, endPointId, info, data));
        }

        private boolean sees(LocalApp other) {
            return other != this && other.appId == appId;
        }

        @Override
        public void startAdvertising(AppConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "startAdvertising: endPointId=%d role=%d commType=%d discType=%d advData=%d bytes",
                        endPointId, config.getRoleType(), config.getCommType(), config.getDiscType(),
                        config.getAdvData() == null ? 0 : config.getAdvData().length);
                if (!checkAlive("startAdvertising")) {
                    return;
                }
                advertiseConfig = config;
                post(this, false, () -> callback.onAdvertingResult(appId, RESULT_OK));
                for (LocalApp other : sApps) {
                    if (sees(other) && other.discovering) {
                        tellFound(other);
                    }
                }
            }
        }

        @Override
        public void stopAdvertising() {
            synchronized (sLock) {
                LogUtil.d(TAG, "stopAdvertising: endPointId=%d", endPointId);
                if (checkAlive("stopAdvertising")) {
                    stopAdvertisingLocked();
                }
            }
        }

        void stopAdvertisingLocked() {
            if (advertiseConfig == null) {
                return;
            }
            advertiseConfig = null;
            final String info = machine.toString();
            for (final LocalApp other : sApps) {
                if (other.found.remove(endPointId)) {
                    post(other, false, () -> other.callback.onEndpointLost(other.appId, endPointId, info));
                }
            }
        }

        @Override
        public void startDiscovery(AppConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "startDiscovery: endPointId=%d role=%d commType=%d discType=%d commDataType=%d",
                        endPointId, config.getRoleType(), config.getCommType(), config.getDiscType(), config.getCommDataType());
                if (!checkAlive("startDiscovery")) {
                    return;
                }
                discoveryConfig = config;
                discovering = true;
                post(this, false, () -> callback.onDiscoveryResult(appId, RESULT_OK));
                for (LocalApp other : sApps) {
                    if (sees(other) && other.advertiseConfig != null) {
                        other.tellFound(this);
                    }
                }
            }
        }

        @Override
        public void stopDiscovery() {
            synchronized (sLock) {
                LogUtil.d(TAG, "stopDiscovery: endPointId=%d", endPointId);
                discovering = false;
                found.clear();
            }
        }

        /**
         * Links this app to an advertising endpoint. The link's comm type is the one the
         * advertiser configured (how it can be reached), else the one this app discovered with.
         */
        @Override
        public void requestConnection(final ConnectionConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "requestConnection: endPointId=%d to %d role=%d", endPointId, config.getEndPointId(), config.getRoleType());
                if (!checkAlive("requestConnection")) {
                    return;
                }
                LocalApp peer = null;
                for (LocalApp other : sApps) {
                    if (sees(other) && other.endPointId == config.getEndPointId() && other.advertiseConfig != null) {
                        peer = other;
                    }
                }
                if (peer == null || findLink(this, peer.endPointId) != null) {
                    final int result = peer == null ? RESULT_ENDPOINT_NOT_FOUND : RESULT_ALREADY_LINKED;
                    post(this, false, () -> callback.onConnectionResult(appId, config.getEndPointId(), null, result));
                    return;
                }
                int commType = peer.advertiseConfig.getCommType();
                if (commType == 0 && discoveryConfig != null) {
                    commType = discoveryConfig.getCommType();
                }
                final Link link = new Link(this, peer, commType);
                sLinks.add(link);
                initiated(link, this);
                initiated(link, peer);
            }
        }

        private void initiated(Link link, final LocalApp side) {
            final String info = link.endPointInfo(side, false);
            String channel = link.commChannelInfo(side);
            final byte[] channelBytes = channel.isEmpty() ? null : channel.getBytes(StandardCharsets.UTF_8);
            final int peerId = link.peerOf(side).endPointId;
            post(side, false, () -> side.callback.onConnectionInitiated(side.appId, peerId, info, channelBytes, null));
        }

        @Override
        public void acceptConnection(ConnectionConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "acceptConnection: endPointId=%d accepts %d trusted=%b", endPointId, config.getEndPointId(), config.isEndPointTrusted());
                final Link link = findLink(this, config.getEndPointId());
                if (!checkAlive("acceptConnection") || link == null || link.connected) {
                    return;
                }
                if (link.requester == this) {
                    link.requesterAccepted = true;
                } else {
                    link.responderAccepted = true;
                }
                if (link.requesterAccepted && link.responderAccepted) {
                    link.connected = true;
                    for (final LocalApp side : new LocalApp[] {link.requester, link.responder}) {
                        final String merged = link.endPointInfo(side, true);
                        final int peerId = link.peerOf(side).endPointId;
                        post(side, false, () -> side.callback.onConnectionResult(side.appId, peerId, merged, RESULT_OK));
                    }
                }
            }
        }

        @Override
        public void rejectConnection(ConnectionConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "rejectConnection: endPointId=%d rejects %d", endPointId, config.getEndPointId());
                Link link = findLink(this, config.getEndPointId());
                if (!checkAlive("rejectConnection") || link == null) {
                    return;
                }
                sLinks.remove(link);
                final LocalApp peer = link.peerOf(this);
                post(peer, false, () -> peer.callback.onConnectionResult(peer.appId, endPointId, null, RESULT_REJECTED));
            }
        }

        @Override
        public void disconnectFromEndPoint(ConnectionConfig config) {
            synchronized (sLock) {
                LogUtil.d(TAG, "disconnectFromEndPoint: endPointId=%d from %d", endPointId, config.getEndPointId());
                Link link = findLink(this, config.getEndPointId());
                if (!checkAlive("disconnectFromEndPoint") || link == null) {
                    return;
                }
                sLinks.remove(link);
                final LocalApp peer = link.peerOf(this);
                post(peer, false, () -> peer.callback.onDisconnection(peer.appId, endPointId));
            }
        }

        @Override
        public void sendPayload(final PayloadConfig payloadConfig) {
            synchronized (sLock) {
                final byte[] payload = payloadConfig.getPayload();
                LogUtil.d(TAG, "sendPayload: endPointId=%d to %d, %d bytes", endPointId, payloadConfig.getEndPointId(),
                        payload == null ? 0 : payload.length);
                if (!checkAlive("sendPayload")) {
                    return;
                }
                Link link = findLink(this, payloadConfig.getEndPointId());
                if (link == null) {
                    post(this, false, () -> callback.onPayloadSentResult(appId, payloadConfig.getEndPointId(), RESULT_NO_LINK));
                    return;
                }
                final LocalApp peer = link.peerOf(this);
                final byte[] data = payload == null ? null : Arrays.copyOf(payload, payload.length);
                post(peer, false, () -> peer.callback.onPayloadReceived(peer.appId, endPointId, data));
                post(this, false, () -> callback.onPayloadSentResult(appId, peer.endPointId, RESULT_OK));
            }
        }

        /**
         * SHA-256 of this machine's description and the endpoint id.
         */
        @Override
        public byte[] getIdHash() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                return digest.digest((machine + "/" + endPointId).getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, "getIdHash", e);
                return new byte[0];
            }
        }
    }
}
