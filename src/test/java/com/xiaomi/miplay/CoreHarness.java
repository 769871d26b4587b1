/*
 * Runs a server and a client of the core library in one Robolectric process and records each
 * callback as a short string in events, so tests can check both content and order. The constructor
 * resets MiPlay's static ID and COMM_TYPE and empties ServiceRegistry's service array before it
 * creates the two APIs, because these statics survive between tests. start() initialises the
 * server, whose onInitSuccess starts advertising with advertiseCommType. It then initialises the
 * client, starts mirror discovery and runs the main looper so the queued callbacks happen. The
 * client callback keeps the latest found device in found and answers each initiated link with a
 * payload naming 127.0.0.1. Tests steer the server's answer through acceptRequests and read
 * private fields by reflection through get.
 */
package com.xiaomi.miplay;

import android.content.Context;
import android.util.SparseArray;

import com.xiaomi.mi_connect_sdk.api.MiApp;
import com.xiaomi.mi_connect_sdk.api.MiAppCallback;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A server and a client of the core library in one process, with callbacks that record what they
 * hear as short strings. The statics of MiPlay and ServiceRegistry outlive a test, so they are
 * reset first.
 */
class CoreHarness {
    /**
     * The Robolectric application, shared by both APIs.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every callback appends here; heard tests membership only, while tests that care about order
     * compare the list's toString.
     */
    final List<String> events = new ArrayList<>();
    final MiPlayServerAPI server;
    final MiPlayClientAPI client;
    /** What the server answers to onConnectConfirm: true accepts, false rejects, null waits. */
    Boolean acceptRequests = true;
    /**
     * Read each time the server reports init success, so a test must set it before start() for the
     * first advertising to use it.
     */
    int advertiseCommType = 4;
    /**
     * Null until discovery reports a device; overwritten whenever onDeviceFound fires again, e.g.
     * after the server is lost and found anew.
     */
    MiPlayDevice found;

    CoreHarness() {
        // Runs before the APIs are created so neither starts from an ID, COMM_TYPE or registered
        // services left by an earlier test.
        resetStatics();
        server = MiPlay.createServerAPI(context);
        client = MiPlay.createClientAPI(context);
    }

    /**
     * Static so tests that build no harness, such as the codec tests, can clear the same state;
     * the registry's SparseArray is private and is reached through get.
     */
    static void resetStatics() {
        MiPlay.ID = -1;
        MiPlay.COMM_TYPE = 2;
        ((SparseArray<?>) get(ServiceRegistry.class, null, "mServiceArray")).clear();
    }

    /**
     * Looks up a field declared on exactly this class, not on a superclass; a null owner reads a
     * static field, and any lookup or access failure becomes an AssertionError so the test fails
     * at once.
     */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The connection-service app the server holds now. */
    MiApp serverApp() {
        // The server's private mMiConnect is cast to MiConnectLogger to reach the app it currently
        // wraps.
        return ((MiConnectLogger) get(MiPlayServer.class, server, "mMiConnect")).getMiApp();
    }

    /**
     * Hands tests the server's private connection callback, so they can inject payloads,
     * initiations and errors as if the connection service sent them.
     */
    MiAppCallback serverCallback() {
        return (MiAppCallback) get(MiPlayServer.class, server, "mMiConnectCallback");
    }

    /** Both sides initialised; the server advertises and the client discovers mirror services. */
    CoreHarness start() {
        server.init(MiPlayConstants.DEVICE_TYPE_TV, serverCallback);
        client.init("test", MiPlayConstants.DEVICE_TYPE_PHONE, clientCallback);
        client.startDiscovery(MiPlayConstants.PLAY_TYPE_MIRROR);
        // Draining the main looper delivers the queued callbacks, including the advertising
        // started in onInitSuccess and the onDeviceFound that fills found.
        idle();
        return this;
    }

    /**
     * Runs every task queued on the main looper; callers use it after each step whose effects are
     * posted rather than immediate.
     */
    void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Exact string match against any recorded event, regardless of position.
     */
    boolean heard(String event) {
        return events.contains(event);
    }

    final MiPlayServerCallback serverCallback = new MiPlayServerCallback() {
        public void onInitSuccess() {
            events.add("server init");
            // Advertising starts from this callback rather than from start(), so every later
            // server init, e.g. after the connection service drops the app, advertises again with
            // discovery type 7 and advertiseCommType.
            server.startAdvertising(7, advertiseCommType);
        }
        public void onConnectInited(int id, String name) {
            events.add("server inited");
        }
        public void onFillResponseExtra(RespondServiceExtra extra) {
        }
        public void onConnectConfirm(int id, String name, int deviceType) {
            events.add("server confirm " + name);
            // Identity comparison works because autoboxed true and false are the Boolean
            // constants; null matches neither branch and leaves the request unanswered, so a test
            // can answer it later.
            if (acceptRequests == Boolean.TRUE) {
                server.acceptConnection(id);
            } else if (acceptRequests == Boolean.FALSE) {
                server.rejectConnection(id);
            }
        }
        public void onConnectAccepted(int serviceType, String name, String desc, int deviceType, RequestServiceExtra extra, String info) {
            events.add("server accepted " + serviceType);
        }
        public void onConnectSuccess(int serviceType, int id, String name, RequestServiceExtra extra) {
            events.add("server connected " + serviceType);
        }
        public void onConnectFail(int result) {
            events.add("server fail " + result);
        }
        public void onDisconnection(int id) {
            events.add("server disconnection");
        }
        public void onSoftapconnection(String ip) {
            events.add("server softap " + ip);
        }
    };

    final MiPlayClientCallback clientCallback = new MiPlayClientCallback() {
        public void onInitSuccess() {
        }
        public void onDeviceFound(MiPlayDevice device) {
            // Kept so tests can pass the discovered device to requestService.
            found = device;
            events.add("client found " + device.getId());
        }
        public void onDeviceUpdate(MiPlayDevice device) {
            events.add("client update " + device.getId());
        }
        public void onDeviceLost(int deviceID) {
            events.add("client lost " + deviceID);
        }
        public void onFillRequestExtra(RequestServiceExtra extra) {
        }
        public void onConnectionInitiated(int playType, IMiPlayConnection connection, boolean isQuickP2P, String info) {
            events.add("client initiated " + playType + " quick=" + isQuickP2P);
            client.sendPayload(true, "127.0.0.1");
        }
        public void onConnectionResult(int endPointId, String info, int result) {
            events.add("client result " + result);
        }
        public void onConnectSuccess(int playType, RespondServiceExtra extra, IMiPlayConnection connection) {
            events.add("client connected " + playType);
        }
        public void onConnectFail(int errorCode) {
            events.add("client fail " + errorCode);
        }
        public void onDisconnect(int playType) {
            events.add("client disconnect " + playType);
        }
        public void Disconnect(int playType) {
        }
    };
}
