package com.xiaomi.miplay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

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
        host.close();
    }

    @Test
    public void playsWholeSession() throws Exception {
        host.connectMirrorSession();
        assertEquals(1, host.sdk.getMiPlayDeviceList(MiPlayClient.DEVICE_TYPE_TV).size());
        assertEquals(Host.TV_MAC, host.connectInfo.getString("mac"));
        assertEquals(Host.TV_P2P_MAC, host.connectInfo.getString("p2pMac"));
        assertTrue(host.tvEvents.contains("onConnectSuccess 4"));
        host.connection.disconnect();
        host.await(() -> host.events.contains("onDisconnect"));
        assertTrue(host.tvEvents.contains("onDisconnection"));
    }
}
