/*
 * Covers server paths with a fresh CoreHarness per test. The paths are a rejected request followed
 * by retries, a request payload that arrives before its link is initiated, and recovery after the
 * connection service drops the app or reports an error. A fourth test advertises with comm type 8
 * and expects a peer address. Assertions check recorded event strings and pass the whole event
 * list as the failure message, so a failing run shows everything that happened.
 */
package com.xiaomi.miplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mi_connect_sdk.api.MiConnect;
import com.xiaomi.miplay.service.miracast.MiracastQuickRequestExtra;
import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RequestServiceCommand;
import com.xiaomi.miplay.transfer.command.bean.DeviceInfo;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Server paths other than the accepted request of LibraryExampleTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServerTest {
    private final CoreHarness h = new CoreHarness();

    @Test
    public void rejectedRequestFailsTheClient() {
        // Set before start() so the very first confirmation is rejected.
        h.acceptRequests = false;
        h.start();
        // A return of 0 only means the request started; its outcome arrives after idle.
        assertEquals(0, h.client.requestService(h.found));
        h.idle();
        // The confirm event carries the name robolectric, not the "test" given to client.init, and
        // the rejection reaches the client as fail -1.
        assertTrue(h.events.toString(), h.heard("server confirm robolectric") && h.heard("client fail -1"));
        assertFalse(h.heard("server accepted 4") || h.heard("client connected 4"));
        // the failed request is cleared, so another one may start
        assertEquals(0, h.client.requestService(h.found));
        h.idle();

        // the same device, from a new app, is accepted over its new link
        h.acceptRequests = true;
        h.client.unInit();
        h.client.init("test", MiPlayConstants.DEVICE_TYPE_PHONE, h.clientCallback);
        assertEquals(0, h.client.requestService(h.found));
        h.idle();
        assertTrue(h.events.toString(), h.heard("server accepted 4") && h.heard("client connected 4"));
    }

    @Test
    public void requestBeforeInitiationIsKeptUntilTheLinkIsInitiated() {
        h.acceptRequests = null;
        h.start();
        // Type 6 yields a service request. It is built by hand as a client would send it: device
        // id 4660 offering service 4, asking for service 4 with the quick Miracast extra.
        RequestServiceCommand request = (RequestServiceCommand) CommandFactory.createCommand(6);
        request.setMajorVersion(0);
        request.setSubVersion(1);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMajorVersion(0);
        deviceInfo.setSubVersion(1);
        deviceInfo.setDeviceType(2);
        deviceInfo.setServiceInfoList(Collections.singletonList(ServiceInfo.createDefault(4)));
        deviceInfo.setDeviceId(4660);
        // The device name here is empty; the name phone in the confirm event below comes from the
        // JSON passed at initiation.
        deviceInfo.setDeviceName("");
        deviceInfo.setDeviceDesc("127.0.0.1");
        request.setDeviceInfo(deviceInfo);
        request.setServiceType(4);
        request.setExtra(new MiracastQuickRequestExtra());

        // The request arrives on endpoint 77 before any initiation for that endpoint, so no
        // confirmation may be raised yet.
        h.serverCallback().onPayloadReceived(2, 77, CommandFactory.encodeCommand(request));
        assertFalse(h.events.toString(), h.heard("server confirm phone"));
        // Initiating endpoint 77 releases the held request, and onConnectConfirm fires at once
        // with the name from this JSON.
        h.serverCallback().onConnectionInitiated(2, 77, "{\"name\":\"phone\",\"commChannelInfo\":\"\"}", null, null);
        assertTrue(h.events.toString(), h.heard("server confirm phone"));
        // On this path onConnectInited is not reported.
        assertFalse(h.heard("server inited"));
        // Accepting with the device id from the request, 4660, produces onConnectAccepted
        // synchronously, without idle.
        h.server.acceptConnection(4660);
        assertTrue(h.heard("server accepted 4"));
    }

    @Test
    public void recoversWhenTheConnectionServiceDropsOrFails() {
        h.start();
        // Deleting the server's current app acts as the connection service dropping it.
        MiConnect.delApp(h.serverApp(), 1);
        // The expected list uses MiPlay.ID for every found and lost event, so the recreated server
        // must report the same device id as before the drop.
        h.idle();
        // a new app: init reported again, advertising again, the client loses and finds it again
        assertEquals(h.events.toString(), "[server init, client found " + MiPlay.ID + ", client lost " + MiPlay.ID
                + ", server init, client found " + MiPlay.ID + "]", h.events.toString());

        // an error: init reported again and advertising restarted from a new endpoint
        h.serverCallback().onServiceError(1);
        // The error is injected through the server's own callback rather than produced by the
        // service.
        h.idle();
        assertTrue(h.server.isAdvertising());
        // after unInit a dropped service is not recreated
        h.server.unInit();
        // Events 0 to 4 are the drop sequence; from index 5 come the error's re-init, an update
        // for the same id, and the loss after unInit with no further init.
        h.idle();
        assertEquals("[server init, client update " + MiPlay.ID + ", client lost " + MiPlay.ID + "]",
                h.events.subList(5, h.events.size()).toString());
        // a new init advertises again
        h.server.init(MiPlayConstants.DEVICE_TYPE_TV, h.serverCallback);
        h.idle();
        assertTrue(h.server.isAdvertising());
        // The last event is a fresh found, not an update, because the client had already lost the
        // device.
        assertEquals("client found " + MiPlay.ID, h.events.get(h.events.size() - 1));
    }

    @Test
    public void softApLinkReportsThePeerAddress() {
        // Comm type 8 replaces the default 4 for advertising; it is set before start() so the
        // first advertising uses it.
        h.advertiseCommType = 8;
        h.start();
        h.client.requestService(h.found);
        h.idle();
        // This link reports quick=false, unlike the comm type 4 run in the library example, which
        // reports quickP2P=true.
        assertTrue(h.events.toString(), h.heard("client initiated 4 quick=false") && h.heard("server connected 4"));
        // A missing softap event becomes an empty string that fails the pattern; the pattern
        // requires four dot-separated digit groups after the prefix.
        String softap = h.events.stream().filter(e -> e.startsWith("server softap ")).findFirst().orElse("");
        assertTrue(h.events.toString(), softap.matches("server softap \\d+\\.\\d+\\.\\d+\\.\\d+"));
    }
}
