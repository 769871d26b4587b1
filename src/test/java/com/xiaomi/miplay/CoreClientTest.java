/*
 * Runs a client and server pair through CoreHarness to check the client's failure and teardown
 * paths. Each test starts the harness and acts on the client or server. It calls idle before
 * reading the event strings the harness recorded.
 */
package com.xiaomi.miplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mi_connect_sdk.api.PayloadConfig;
import com.xiaomi.miplay.transfer.command.CommandFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Client paths other than the accepted request of LibraryExampleTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreClientTest {
    private final CoreHarness h = new CoreHarness();

    @Test
    public void serverThatStopsAdvertisingIsLostAndCannotBeReached() {
        h.start();
        h.server.stopAdvertising();
        h.idle();
        assertTrue(h.events.toString(), h.heard("client lost " + MiPlay.ID));

        // The first request returns 0 even though the server is lost; the failure arrives later as
        // the "client fail -1" event.
        assertEquals(0, h.client.requestService(h.found));
        // one request at a time
        assertEquals(2, h.client.requestService(h.found));
        h.idle();
        assertEquals("client fail -1", h.events.get(h.events.size() - 1));
    }

    @Test
    public void unInitWhileDiscoveringLetsTheNextInitDiscoverAgain() {
        h.start();
        h.client.unInit();
        assertFalse(h.client.isDiscovering());
        h.client.init("test", MiPlayConstants.DEVICE_TYPE_PHONE, h.clientCallback);
        h.client.startDiscovery(MiPlayConstants.PLAY_TYPE_MIRROR);
        h.idle();
        // Both the first init and the one after unInit report the server, so it is found exactly
        // twice.
        assertEquals(h.events.toString(), 2, Collections.frequency(h.events, "client found " + MiPlay.ID));
    }

    @Test
    public void updateOfADeviceNotYetKnownAddsIt() {
        MiPlayDevice device = new MiPlayDevice();
        device.setId(7);
        DeviceManager devices = new DeviceManager();
        // tryUpdate on an id the manager has not seen adds the device and returns true, so a
        // following tryAdd of the same device returns false.
        assertTrue(devices.tryUpdate(device));
        assertFalse(devices.tryAdd(device));
    }

    @Test
    public void peerStopRequestAndLinkLossEndTheService() {
        h.start();
        h.client.requestService(h.found);
        h.idle();
        assertTrue(h.events.toString(), h.heard("client connected 4") && h.heard("server connected 4"));

        PayloadConfig stop = new PayloadConfig();
        // Sent from the server's own app endpoint, read from its private mAppEndPointId field, so
        // the client receives the stop from its peer.
        stop.setEndPointId((Integer) CoreHarness.get(MiPlayServer.class, h.server, "mAppEndPointId"));
        stop.setRoleType(1);
        stop.setPayload(CommandFactory.encodeCommand(CommandFactory.createCommand(8)));
        h.serverApp().sendPayload(stop);
        h.idle();
        assertEquals("client disconnect 4", h.events.get(h.events.size() - 1));

        h.server.disconnect();
        h.idle();
        // Losing the link after the stop request reports a second disconnect, two in all.
        assertEquals(2, Collections.frequency(h.events, "client disconnect 4"));
        // the link is gone, so a new request may start
        assertEquals(0, h.client.requestService(h.found));
    }
}
