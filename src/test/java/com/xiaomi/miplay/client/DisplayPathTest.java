package com.xiaomi.miplay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;

import com.xiaomi.miplay.client.miracast.WifiDisplayAdmin;
import com.xiaomi.miplay.client.sdk.MiPlayClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The link and display paths a request can take, and how each failure ends the session through
 * the teardown chain.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPathTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** This device owns the P2P group; the TV joins it over the host's P2P broadcasts. */
    private void requestOverOwnGroup(boolean rescan) {
        host.mirrorOnAllCpus().startService();
        host.startTv(2);
        host.initAndFindTv();
        if (rescan) {
            host.sdk.startDiscovery(MiPlayClient.PLAY_TYPE_MIRROR);
            host.idle();
        }
        host.sdk.requestService(host.device);
        host.await(() -> host.tvEvents.contains("onConnectInited"));
        awaitGroupAndLink();
    }

    /** The group is formed: only then does the request reach the TV. */
    private void awaitGroupAndLink() {
        host.await(() -> {
            host.p2pGroupChanged();
            return host.connection != null;
        });
    }

    /** The TV joins the group and its sink connects to this device's display. */
    private void displayOverOwnGroup() {
        host.p2pGroupChanged(Host.tvP2pDevice());
        host.connectSink(host.tvRequestDesc);
        host.await(() -> host.has("onDisplaySuccess"));
    }

    @Test
    public void ownGroupSessionDisplaysOnTheSetAddressAndTearsDown() throws Exception {
        // No P2P interface here: the setting gives the group owner's address.
        Settings.System.putString(host.app.getContentResolver(), "miplay_p2p_ip", "127.0.0.1");
        requestOverOwnGroup(false);
        assertEquals(Host.TV_P2P_MAC, host.connectInfo.getString("p2pMac"));
        assertEquals("127.0.0.1", host.tvRequestDesc);
        displayOverOwnGroup();
        host.connection.disconnect();
        // The group is removed; its owner's disconnect finishes the chain.
        host.await(() -> {
            host.app.sendBroadcast(p2pDisconnected());
            return host.has("onConnectFail");
        });
        // The group owner's P2P disconnect is the session's first failure.
        assertEquals("onConnectFail -3", host.events.get(host.events.size() - 1));
        assertEquals(-1, host.sink.getInputStream().read());
    }

    @Test
    public void rescanBeforeTheRequestLeavesOneTeardownChain() throws Exception {
        Settings.System.putString(host.app.getContentResolver(), "miplay_p2p_ip", "127.0.0.1");
        requestOverOwnGroup(true);
        displayOverOwnGroup();
        host.connection.disconnect();
        host.await(() -> host.tvEvents.contains("onDisconnection"));
        host.idle();
        // The group is being removed: the chain waits for its owner's disconnect.
        assertFalse(host.events.toString(), host.has("onDisconnect"));
        host.app.sendBroadcast(p2pDisconnected());
        host.await(() -> host.has("onConnectFail"));
        assertEquals("onConnectFail -3", host.events.get(host.events.size() - 1));
    }

    @Test
    public void aRefusedClientStillRequestingLeavesOneDisplay() throws Exception {
        Settings.System.putString(host.app.getContentResolver(), "miplay_p2p_ip", "127.0.0.1");
        host.mirrorOnAllCpus().startService();
        host.startTv(2);
        host.initAndFindTv();
        // A second app, bound through v1, joins; this app's request is refused.
        shadowOf(host.app).declareActionUnbindable(MiPlayService.ACTION_MIPLAY_CLIENT_V2);
        MiPlayClient other = new MiPlayClient(host.app);
        other.initAsync(host.new Viewer());
        host.idle();
        host.tvAccepts = false;
        host.sdk.requestService(host.device);
        host.await(() -> {
            host.p2pGroupChanged();
            return host.has("onConnectFail");
        });
        // The second app casts to the same TV.
        host.tvAccepts = true;
        host.device = null;
        other.startDiscovery(MiPlayClient.PLAY_TYPE_MIRROR);
        host.await(() -> host.device != null);
        other.requestService(host.device);
        awaitGroupAndLink();
        displayOverOwnGroup();
        host.connection.disconnect();
        host.await(() -> {
            host.app.sendBroadcast(p2pDisconnected());
            return host.has("onConnectFail -3");
        });
        // No second display failed on the taken port, and the one display is closed.
        assertFalse(host.has("onConnectFail -4"));
        assertEquals(-1, host.sink.getInputStream().read());
    }

    @Test
    public void stopCommandEndsTheSession() {
        requestOverOwnGroup(false);
        // Sent by a holder of the command permission, as the app itself is.
        host.app.sendBroadcast(new Intent(MiPlayService.ACTION_MIPLAY_STOP), "com.xiaomi.miplay.client.permission.MIPLAY_COMMAND");
        host.await(() -> host.has("onConnectFail"));
        assertTrue(host.events.contains("onConnectFail -3"));
    }

    @Test
    public void platformRemoteDisplayWhenTheCpuRunsNoMirrorServer() {
        host.installConnectionService(8).startService();
        host.startTv(4);
        host.initAndFindTv();
        host.sdk.requestService(host.device);
        // The platform cannot listen here, so the display stage fails.
        host.await(() -> host.events.contains("onConnectFail -4"));
        assertTrue(host.has("onConnectSuccess"));
    }

    @Test
    public void refusedLinkEndsTheSessionWithItsFailure() {
        host.installConnectionService(8).mirrorOnAllCpus().startService();
        host.tvAccepts = false;
        host.startTv(4);
        host.initAndFindTv();
        host.sdk.requestService(host.device);
        host.await(() -> host.has("onConnectFail"));
        assertEquals("onConnectFail -1", host.events.get(host.events.size() - 1));
    }

    @Test
    public void wifiDisplaySwitchReportsTheWrittenSetting() {
        WifiDisplayAdmin admin = WifiDisplayAdmin.getInstance();
        admin.initWifiDisplay(host.app);
        assertTrue(admin.openWifiDisplay());
        assertEquals(1, Settings.Global.getInt(host.app.getContentResolver(), "wifi_display_on", 0));
        assertTrue(admin.closeWifiDisplay());
        assertEquals(0, Settings.Global.getInt(host.app.getContentResolver(), "wifi_display_on", 1));
    }

    private static Intent p2pDisconnected() {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo);
    }
}
