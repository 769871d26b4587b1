/*
 * Runs the whole library flow once. A TV server and a phone client in one process find each other,
 * the client requests the first device it finds, and both sides fill their Miracast extras with
 * MAC addresses. Each side's callbacks then drive the next step until both disconnect. The test
 * body only creates and initialises the two APIs; every later step is chained from a callback. A
 * single drain of the main looper runs the chain, and one regular expression over the joined event
 * log checks the key events in order.
 */
package com.xiaomi.miplay;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.miplay.service.miracast.MiracastRequestExtra;
import com.xiaomi.miplay.service.miracast.MiracastResponseExtra;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The library in short: a server (the screen) and a client (the phone) in one process find each
 * other over the connection-service stand-in, connect with filled extras, then disconnect. Every
 * callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExampleTest {
    /**
     * Ordered record of every callback; joined with newlines for the final match.
     */
    private final List<String> events = new ArrayList<>();
    private MiPlayServerAPI server;
    private MiPlayClientAPI client;

    /**
     * Prints for anyone reading the test output and records the event for the assertion.
     */
    private void print(String event) {
        System.out.println(event);
        events.add(event);
    }

    @Test
    public void clientAndServerConnectThenDisconnect() {
        Context context = RuntimeEnvironment.getApplication();
        // Both fields must be set before init, because the anonymous callbacks below call methods
        // on them.
        server = MiPlay.createServerAPI(context);
        client = MiPlay.createClientAPI(context);

        server.init(MiPlayConstants.DEVICE_TYPE_TV, new MiPlayServerCallback() {
            public void onInitSuccess() {
                print("server onInitSuccess");
                server.startAdvertising(7, 4); // discovery type 7, Wi-Fi P2P link
            }
            public void onConnectInited(int id, String name) {
                print("server onConnectInited name=" + name);
            }
            public void onFillResponseExtra(RespondServiceExtra extra) {
                // The server gets its response extra already created as a MiracastResponseExtra
                // and fills its MAC; the client reads that MAC in onConnectSuccess.
                print("server onFillResponseExtra");
                ((MiracastResponseExtra) extra).setMac("02:00:00:00:0a:01");
            }
            public void onConnectConfirm(int id, String name, int deviceType) {
                print("server onConnectConfirm id=" + id + " deviceType=" + deviceType);
                // Every confirmation is accepted at once with the id it carried.
                server.acceptConnection(id);
            }
            public void onConnectAccepted(int serviceType, String name, String desc, int deviceType,
                    RequestServiceExtra extra, String commChannelInfo) {
                // The MAC the client set in onFillRequestExtra arrives here on the server side.
                print("server onConnectAccepted service=" + serviceType + " clientMac=" + ((MiracastRequestExtra) extra).getMac());
            }
            public void onConnectSuccess(int serviceType, int id, String name, RequestServiceExtra extra) {
                print("server onConnectSuccess service=" + serviceType);
            }
            public void onConnectFail(int result) {
                print("server onConnectFail " + result);
            }
            public void onDisconnection(int id) {
                print("server onDisconnection");
                // The server disconnects only after the client has left, which ends the chain.
                server.disconnect();
            }
            public void onSoftapconnection(String ip) {
                print("server onSoftapconnection " + ip);
            }
        });

        client.init("example", MiPlayConstants.DEVICE_TYPE_PHONE, new MiPlayClientCallback() {
            public void onInitSuccess() {
                print("client onInitSuccess");
                // Discovery starts only after the client reports init success.
                client.startDiscovery(MiPlayConstants.PLAY_TYPE_MIRROR);
            }
            public void onDeviceFound(MiPlayDevice device) {
                print("client onDeviceFound " + device);
                // The first found device is requested at once; the printed value is
                // requestService's return code.
                print("client requestService -> " + client.requestService(device));
            }
            public void onDeviceUpdate(MiPlayDevice device) {
                print("client onDeviceUpdate " + device);
            }
            public void onDeviceLost(int deviceID) {
                print("client onDeviceLost " + deviceID);
            }
            public void onConnectionInitiated(int playType, IMiPlayConnection connection, boolean isQuickP2P, String commChannelInfo) {
                print("client onConnectionInitiated service=" + playType + " quickP2P=" + isQuickP2P + " " + commChannelInfo);
                // the request names the address this side has on the link
                try {
                    // commChannelInfo is JSON, and optString returns an empty string if localIp is
                    // absent.
                    client.sendPayload(true, new JSONObject(commChannelInfo).optString("localIp"));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            public void onFillRequestExtra(RequestServiceExtra extra) {
                // The MAC filled here travels in the request extra to the server's
                // onConnectAccepted.
                print("client onFillRequestExtra");
                ((MiracastRequestExtra) extra).setMac("02:00:00:00:0b:02");
            }
            public void onConnectSuccess(int playType, RespondServiceExtra extra, IMiPlayConnection connection) {
                print("client onConnectSuccess service=" + playType + " serverMac=" + ((MiracastResponseExtra) extra).getMac());
            }
            public void onConnectionResult(int endPointId, String info, int result) {
                print("client onConnectionResult " + result + " " + info);
                // A connection result ends the example: the client disconnects, and the server's
                // onDisconnection follows.
                client.disconnect();
            }
            public void onConnectFail(int errorCode) {
                print("client onConnectFail " + errorCode);
            }
            public void onDisconnect(int playType) {
                print("client onDisconnect " + playType);
            }
            public void Disconnect(int playType) {
                print("client Disconnect " + playType);
            }
        });

        // One drain runs every posted callback, including ones posted by callbacks during the
        // drain.
        ShadowLooper.idleMainLooper();

        String log = String.join("\n", events);
        // (?s) lets .* cross newlines. In this order, the pattern needs discovery, a quick-P2P
        // initiation of service 4, the MACs exchanged on both sides, result 0, the server's
        // success and finally the server's disconnection.
        assertTrue(log, log.matches("(?s).*client onDeviceFound .*"
                + "client onConnectionInitiated service=4 quickP2P=true .*"
                + "server onConnectAccepted service=4 clientMac=02:00:00:00:0b:02.*"
                + "client onConnectSuccess service=4 serverMac=02:00:00:00:0a:01.*"
                + "client onConnectionResult 0 .*server onConnectSuccess service=4.*server onDisconnection"));
    }
}
