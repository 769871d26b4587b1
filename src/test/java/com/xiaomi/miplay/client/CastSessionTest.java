/*
 * Drives the client service app through its SDK the way a third-party app would, against a TV
 * running in the same process. All of this goes through a Host built fresh before each test and
 * closed after it. The tests cover a full mirror session and its disconnect, and the display
 * stream closing when the service is destroyed. Others cover init failing on refused
 * screen-capture consent, discovery updates and losses, the flow run with initSdk(false) and torn
 * down by unInit, and the foreground notification's resources. Asynchronous results are checked
 * with host.await on a condition over recorded events or fields.
 */
package com.xiaomi.miplay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.xiaomi.miplay.client.sdk.MiPlayClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client service app driven through its SDK as a third-party app uses it, against a TV in the
 * same process. playsWholeSession is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class CastSessionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so one test's Host does not carry into the
        // next.
        host.close();
    }

    @Test
    public void playsWholeSession() throws Exception {
        host.connectMirrorSession();
        // Exactly one TV is listed, and the connect info carries the TV's MAC and P2P MAC.
        assertEquals(1, host.sdk.getMiPlayDeviceList(MiPlayClient.DEVICE_TYPE_TV).size());
        assertEquals(Host.TV_MAC, host.connectInfo.getString("mac"));
        assertEquals(Host.TV_P2P_MAC, host.connectInfo.getString("p2pMac"));
        assertTrue(host.tvEvents.contains("onConnectSuccess 4"));
        // A disconnect from the phone side must reach both the SDK's onDisconnect and the TV's
        // onDisconnection.
        host.connection.disconnect();
        host.await(() -> host.events.contains("onDisconnect"));
        assertTrue(host.tvEvents.contains("onDisconnection"));
    }

    @Test
    public void destroyingTheServiceClosesTheDisplay() throws Exception {
        host.connectMirrorSession();
        // read returns -1 at end of stream, so destroying the service must close the display
        // stream.
        host.service.destroy();
        assertEquals(-1, host.sink.getInputStream().read());
    }

    @Test
    public void refusedConsentFailsInitWithItsMask() {
        host.startService();
        host.initSdk(true);
        host.answerConsent(false);
        // 0x400: the screen-capture consent is missing.
        host.await(() -> host.events.contains("onConnectFail -1024"));
        // Init success never follows a refused consent.
        assertFalse(host.events.contains("onInitSuccess"));
    }

    @Test
    public void discoveryReportsTheUpdatedAndLostTvAndStops() throws Exception {
        host.startService();
        host.startTv(4);
        host.initAndFindTv();
        assertTrue(host.sdk.isDiscovering());
        // The same TV (same device id) now advertises from another endpoint.
        host.startTv(4);
        host.await(() -> host.has("onDeviceUpdate"));
        // The update keeps the list at a single TV rather than adding a second.
        assertEquals(1, host.sdk.getMiPlayDeviceList(MiPlayClient.DEVICE_TYPE_TV).size());
        // Once the TV stops advertising, the client must report it lost.
        host.tv.stopAdvertising();
        host.await(() -> host.events.contains("onDeviceLost"));
        host.sdk.stopDiscovery();
        // Running the queued work lets the stop take effect before isDiscovering is checked.
        host.idle();
        assertFalse(host.sdk.isDiscovering());
    }

    @Test
    public void v1BindingPlaysTheSameFlowAndUnInitTearsDown() throws Exception {
        // installConnectionService and mirrorOnAllCpus return the host, so this setup chains and
        // must precede startService.
        host.installConnectionService(8).mirrorOnAllCpus().startService();
        host.startTv(4);
        // Unlike the other tests, init is called with false, and consent is then granted by hand.
        host.initSdk(false);
        host.answerConsent(true);
        host.await(() -> host.events.contains("onInitSuccess"));
        host.sdk.startDiscovery(MiPlayClient.PLAY_TYPE_MIRROR);
        host.await(() -> host.device != null);
        assertTrue(host.sdk.isDiscovering());
        host.sdk.requestService(host.device);
        host.await(() -> host.connection != null);
        host.connectSink();
        host.await(() -> host.has("onDisplaySuccess"));
        // Photo calls exist only on v2.
        assertEquals(-1, host.sdk.startShow());
        // unInit alone must end the session and close the display stream.
        host.sdk.unInit();
        host.await(() -> host.events.contains("onDisconnect"));
        assertEquals(-1, host.sink.getInputStream().read());
    }

    @Test
    public void foregroundNotificationComesFromResources() {
        host.startService();
        // The shadow keeps the last notification the service passed to startForeground.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.notify), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.launcher_icon_newhome, notification.getSmallIcon().getResId());
    }
}
