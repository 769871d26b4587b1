/*
 * Sets up the host side of a client test under Robolectric, then drives it. The constructor resets
 * the app's process-wide statics and grants permissions. The chained builders
 * (installConnectionService, mirrorOnAllCpus) run before startService, which wires the service's
 * binder for its two bind actions; startTv and initAndFindTv follow, as connectMirrorSession
 * shows. The TV and Viewer callbacks write into shared fields (device, connection, connectInfo,
 * tvChannel, tvRequestDesc) and the two event lists, which later steps and assertions poll through
 * await. await drains the main looper between checks, and close shuts down the sink, service, TVs
 * and SDK in that order.
 */
package com.xiaomi.miplay.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;

import com.xiaomi.miplay.MiPlay;
import com.xiaomi.miplay.MiPlayServerAPI;
import com.xiaomi.miplay.MiPlayServerCallback;
import com.xiaomi.miplay.ServiceRegistry;
import com.xiaomi.miplay.client.miracast.WifiDisplayAdmin;
import com.xiaomi.miplay.client.miracast.mirror.ShotApplication;
import com.xiaomi.miplay.client.permission.PermissionActivity;
import com.xiaomi.miplay.client.sdk.MiPlayClient;
import com.xiaomi.miplay.client.sdk.MiPlayClientCallback;
import com.xiaomi.miplay.client.wifip2p.WifiP2pConnectionManager;
import com.xiaomi.miplay.service.miracast.MiracastResponseExtra;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of a run under Robolectric: grants, the installed connection service,
 * binding the service, the consent screen, Wi-Fi P2P broadcasts, an in-process TV and a display
 * sink on loopback. Everything else runs through the project's own code. Each callback the SDK's
 * user receives is printed and kept in events.
 */
class Host {
    /**
     * onFillResponseExtra writes these into the TV's response. Tests compare connectInfo's
     * "p2pMac" with TV_P2P_MAC, and tvP2pDevice uses TV_P2P_MAC as the address of the client that
     * joins the group.
     */
    static final String TV_MAC = "8c:de:f9:10:20:30";
    static final String TV_P2P_MAC = "8e:de:f9:10:20:31";
    /**
     * Package that installConnectionService registers with the shadow package manager; its
     * versionCode is the one input a test varies.
     */
    static final String CONNECTION_SERVICE = "com.xiaomi.mi_connect_service";

    /**
     * Cast to the project's App class, so the test throws ClassCastException at construction if
     * Robolectric runs another application class.
     */
    final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Viewer.record formats entries such as "onConnectFail -3" in arrival order. has() matches by
     * prefix, while events.contains needs the exact string.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Filled by the TV callback in startTv, which first removes "onInitSuccess" so that waiting on
     * a second TV is not satisfied by the first one's entry.
     */
    final List<String> tvEvents = new ArrayList<>();
    /**
     * Paths the Viewer's getPrevPhoto and getNextPhoto walk by position; MirrorControlTest fills
     * it with temporary files.
     */
    final List<String> photos = new ArrayList<>();
    ServiceController<MiPlayService> service;
    MiPlayServerAPI tv;
    /**
     * Every TV that startTv created, so close can stop and uninit all of them; tv holds the
     * latest.
     */
    final List<MiPlayServerAPI> tvs = new ArrayList<>();
    /**
     * Read when onConnectConfirm fires, so a change between two requests decides the answer to the
     * next one.
     */
    boolean tvAccepts = true;
    MiPlayClient sdk;
    /**
     * Set by Viewer.onDeviceFound; a test sets it to null to wait for a fresh discovery result.
     */
    MiPlayDevice device;
    /**
     * Both are set in Viewer.onConnectSuccess; a non-null connection is the signal
     * awaitGroupAndLink and connectMirrorSession wait for.
     */
    IMiPlayConnection connection;
    Bundle connectInfo;
    /**
     * The latest socket connectSink opened; a read returning -1 on it shows the phone closed the
     * display stream.
     */
    Socket sink;
    /**
     * The TV's merged_data string; connectSink() parses it as JSON and takes "remoteIp" from it.
     */
    String tvChannel;
    /** What the phone's sendPayload sent with its request: its address over its own group. */
    String tvRequestDesc;
    /**
     * 64 + 2 + 2 = 68 bytes. It is filled with readFully, so a shorter header makes that
     * connectSink attempt fail and retry; MirrorControlTest reads the sizes at offset 64.
     */
    final byte[] sinkHeader = new byte[68];

    /**
     * Runs before any service, TV or client is created, so the reset values below are what those
     * objects find.
     */
    Host() throws Exception {
        // Setting the HOST_LOG environment variable sends the Android log output of the run to
        // standard output.
        if (System.getenv("HOST_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Singletons of the app live as long as the process; each run starts them anew.
        clearStatic(WifiP2pConnectionManager.class, "instance");
        clearStatic(WifiDisplayAdmin.class, "sInstance");
        clearStatic(ShotApplication.class, "instance");
        // The static SparseArray of registered services is emptied so entries from an earlier test
        // in the same process do not carry over.
        Field services = ServiceRegistry.class.getDeclaredField("mServiceArray");
        services.setAccessible(true);
        ((SparseArray<?>) services.get(null)).clear();
        // Writes the static COMM_TYPE through reflection, so every test starts from the same
        // process-wide value whatever an earlier one left.
        Field commType = MiPlay.class.getDeclaredField("COMM_TYPE");
        commType.setAccessible(true);
        commType.setInt(null, 2);
        // The shadow application reports these permissions as granted; the consent screen is a
        // separate step, answered by answerConsent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Nulls a static field found by name; a name the class lacks makes the constructor throw
     * NoSuchFieldException.
     */
    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The connection service installed at this version (8 or later gives its own P2P link). */
    Host installConnectionService(int versionCode) {
        // Only packageName and versionCode are set; returning this lets the call chain into
        // mirrorOnAllCpus and startService.
        PackageInfo info = new PackageInfo();
        info.packageName = CONNECTION_SERVICE;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        return this;
    }

    /** The app's own setting that sends every CPU down the mirror server path. */
    Host mirrorOnAllCpus() {
        // A Settings.System value written before startService, in the order connectMirrorSession
        // and DisplayPathTest use; returns this for chaining.
        Settings.System.putInt(app.getContentResolver(), "miplay_allcpu_mode", 1);
        return this;
    }

    /** A TV (one more, if one runs already) that advertises and answers requests. */
    void startTv(int commType) {
        // Dropped so the await below waits for this TV's own init rather than matching an earlier
        // TV's entry.
        tvEvents.remove("onInitSuccess");
        // Each call asks createServerAPI for an API, makes it the current tv and keeps it in tvs
        // for close.
        tv = MiPlay.createServerAPI(app);
        tvs.add(tv);
        tv.init(MiPlayClient.DEVICE_TYPE_TV, new MiPlayServerCallback() {
            @Override public void onInitSuccess() { tvEvents.add("onInitSuccess"); }
            @Override public void onConnectConfirm(int id, String name, int deviceType) {
                tvEvents.add("onConnectConfirm");
                // The answer depends on tvAccepts as it stands when the confirm arrives, so one
                // run can refuse one request and accept a later one.
                if (tvAccepts) {
                    tv.acceptConnection(id);
                } else {
                    tv.rejectConnection(id);
                }
            }
            @Override public void onConnectAccepted(int serviceType, String devicename, String deviceid, int devicetype,
                    RequestServiceExtra requestServiceExtra, String merged_data) {
                // deviceid is kept as tvRequestDesc, which DisplayPathTest compares with the
                // "miplay_p2p_ip" setting; merged_data is kept for connectSink.
                tvChannel = merged_data;
                tvRequestDesc = deviceid;
                tvEvents.add("onConnectAccepted");
            }
            @Override public void onConnectInited(int id, String name) { tvEvents.add("onConnectInited"); }
            @Override public void onConnectSuccess(int serviceType, int id, String name, RequestServiceExtra extra) {
                tvEvents.add("onConnectSuccess " + serviceType);
            }
            // Casts to MiracastResponseExtra, so an extra of another type throws
            // ClassCastException; the MACs set here return to the client in onConnectSuccess's
            // bundle.
            @Override public void onFillResponseExtra(RespondServiceExtra extra) {
                ((MiracastResponseExtra) extra).setMac(TV_MAC);
                ((MiracastResponseExtra) extra).setP2pMac(TV_P2P_MAC);
            }
            @Override public void onConnectFail(int result) { tvEvents.add("onConnectFail " + result); }
            @Override public void onDisconnection(int id) { tvEvents.add("onDisconnection"); }
            @Override public void onSoftapconnection(String ip) { tvEvents.add("onSoftapconnection " + ip); }
        });
        // Advertising starts only after onInitSuccess; if it does not arrive, await fails the test
        // after ten seconds with both event lists.
        await(() -> tvEvents.contains("onInitSuccess"));
        tv.startAdvertising(7, commType);
    }

    /** Creates the service and lets binding by its two actions reach it. */
    Host startService() {
        service = Robolectric.buildService(MiPlayService.class).create();
        // For both actions the intent is limited to the app's package and mapped to the service
        // component and the binder from onBind, so bindService by either action reaches this
        // in-process service.
        for (String action : new String[]{MiPlayService.ACTION_MIPLAY_CLIENT, MiPlayService.ACTION_MIPLAY_CLIENT_V2}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            IBinder binder = service.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, MiPlayService.class), binder);
        }
        return this;
    }

    /** The SDK as a third-party app uses it; bindV2 false makes the v2 action unbindable. */
    void initSdk(boolean bindV2) {
        // Declared before the client is built, so its bind by the v2 action fails.
        if (!bindV2) {
            shadowOf(app).declareActionUnbindable(MiPlayService.ACTION_MIPLAY_CLIENT_V2);
        }
        sdk = new MiPlayClient(app);
        // idle runs the work that initAsync posted to the main looper before returning.
        sdk.initAsync(new Viewer());
        idle();
    }

    /** Answers the consent screen that init opens: the user agrees or refuses. */
    void answerConsent(boolean agree) {
        // getNextStartedActivity consumes the intent, so a later answerConsent looks at the next
        // started activity.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup runs the activity's lifecycle, which starts a request for a result; that request
        // is answered directly, with RESULT_OK and a non-null intent on agree, or RESULT_CANCELED
        // with null data on refuse.
        Activity activity = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                agree ? new Intent("consent") : null);
        idle();
    }

    /** init, consent and discovery up to the TV being found. */
    void initAndFindTv() {
        // Binds by the v2 action and agrees to consent; onInitSuccess is awaited before discovery
        // starts.
        initSdk(true);
        answerConsent(true);
        await(() -> events.contains("onInitSuccess"));
        sdk.startDiscovery(MiPlayClient.PLAY_TYPE_MIRROR);
        await(() -> device != null);
    }

    /** A whole mirror session up to the display: the connection service's own P2P link, a sink on loopback. */
    void connectMirrorSession() throws JSONException {
        // Uses connection service version 8 and the all-CPU setting. No P2P broadcasts are sent
        // here, and the sink's address comes from tvChannel's "remoteIp".
        installConnectionService(8).mirrorOnAllCpus().startService();
        startTv(4);
        initAndFindTv();
        sdk.requestService(device);
        await(() -> connection != null);
        connectSink();
        await(() -> has("onDisplaySuccess"));
    }

    /**
     * For example, has("onConnectFail") is true for both "onConnectFail -3" and "onConnectFail
     * -4".
     */
    boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** A P2P connection change as the platform broadcasts it: this device owns the group. */
    void p2pGroupChanged(WifiP2pDevice... clients) {
        // Broadcasts a CONNECTED P2P state with a formed group that this device owns. With no
        // clients it only forms the group; with tvP2pDevice() the TV has joined. idle then runs
        // the receivers.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        for (WifiP2pDevice client : clients) {
            group.addClient(client);
        }
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        idle();
    }

    /**
     * A client carrying only the TV's P2P MAC, for p2pGroupChanged.
     */
    static WifiP2pDevice tvP2pDevice() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = TV_P2P_MAC;
        return device;
    }

    /** The TV as the display sink, connecting over its link to the phone's display port. */
    void connectSink() throws JSONException {
        // Throws JSONException if tvChannel is not JSON or lacks "remoteIp".
        connectSink(new JSONObject(tvChannel).getString("remoteIp"));
    }

    void connectSink(String phoneIp) {
        // Retries inside await until the display port accepts the connection and the full header
        // arrives. A refused connect, the 200 ms connect timeout or a short header returns false,
        // and the next pass opens a new Socket.
        await(() -> {
            try {
                sink = new Socket();
                sink.connect(new InetSocketAddress(phoneIp, 7236), 200);
                // A source that never closes the display fails the read instead of blocking it.
                sink.setSoTimeout(5000);
                // The source's name (64 bytes) and display size (two 16-bit values).
                new DataInputStream(sink.getInputStream()).readFully(sinkHeader);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Runs what is queued on the main looper now, including broadcast receivers and posted handler
     * work.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 s of wall-clock time, draining the main looper before each check and
     * sleeping 5 ms between checks so the socket and TV threads can make progress. On timeout it
     * fails with both event lists to show where the flow stopped.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; SDK events " + events + ", TV events " + tvEvents);
    }

    /**
     * Errors from closing the sink are ignored. After the service, TVs and SDK are shut down, idle
     * runs the work their shutdown posted.
     */
    void close() {
        try {
            if (sink != null) {
                sink.close();
            }
        } catch (Exception e) {
            // already closed
        }
        if (service != null) {
            service.get().closeWfdService();
        }
        for (MiPlayServerAPI each : tvs) {
            each.stopAdvertising();
            each.unInit();
        }
        if (sdk != null) {
            sdk.unInit();
        }
        idle();
    }

    /** The SDK's user: prints and keeps every callback. */
    class Viewer extends MiPlayClientCallback {
        /**
         * Prints and appends on whichever thread delivers the callback.
         */
        private void record(String event) {
            System.out.println("SDK callback: " + event);
            events.add(event);
        }

        @Override public void onInitSuccess() { record("onInitSuccess"); }
        /**
         * Replaces device with the latest one found, which is what a test waits for after setting
         * device to null.
         */
        @Override public void onDeviceFound(MiPlayDevice found) {
            device = found;
            record("onDeviceFound " + found.getName());
        }
        @Override public void onDeviceUpdate(MiPlayDevice updated) { record("onDeviceUpdate " + updated.getName()); }
        @Override public void onDeviceLost(int id) { record("onDeviceLost"); }
        @Override public void onConnectSuccess(IMiPlayConnection conn, Bundle info) {
            connection = conn;
            connectInfo = info;
            record("onConnectSuccess mac=" + info.getString("mac") + " p2pMac=" + info.getString("p2pMac"));
        }
        @Override public void onConnectFail(int errorCode) { record("onConnectFail " + errorCode); }
        @Override public void onDisconnect() { record("onDisconnect"); }
        /**
         * Reads the boolean stored under the key "mirro" as spelled here.
         */
        @Override public void onDisplaySuccess(IMiPlayConnection conn, Bundle info) {
            record("onDisplaySuccess mirror=" + info.getBoolean("mirro"));
        }
        /**
         * With photos [a, b, c]: prev of b is a, while prev of a and of an unknown path (indexOf
         * -1) is "".
         */
        @Override public String getPrevPhoto(String current, boolean fromSlide) {
            int i = photos.indexOf(current);
            record("getPrevPhoto " + current);
            return i > 0 ? photos.get(i - 1) : "";
        }
        /**
         * With photos [a, b, c]: next of a is b, while next of c and of an unknown path is "".
         * MirrorControlTest checks the "getNextPhoto <path>" records.
         */
        @Override public String getNextPhoto(String current, boolean fromSlide) {
            int i = photos.indexOf(current);
            record("getNextPhoto " + current);
            return i >= 0 && i + 1 < photos.size() ? photos.get(i + 1) : "";
        }
    }
}
