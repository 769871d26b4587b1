/*
 * Checks that the callback interfaces marshal their arguments by forcing each call through the
 * binder proxy and the stub's transaction handling under Robolectric. Each test detaches the
 * stub's local interface, gets a proxy from asInterface and makes calls through it. It then
 * compares what the stub recorded with what was sent, null and empty payloads included.
 */
package com.xiaomi.mi_connect_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderContractsTest {

    /** Detaching the local interface makes asInterface hand back a Proxy, as in another process. */
    private static void detach(android.os.Binder stub) {
        stub.attachInterface(null, null);
    }

    @Test
    public void connectionCallbackCallsReachTheStubThroughTheProxy() throws Exception {
        List<String> calls = new ArrayList<>();
        IConnectionCallback.Stub stub = new IConnectionCallback.Stub() {
            @Override public void onCreateSucceed(byte[] data) { calls.add("createOk " + Arrays.toString(data)); }
            @Override public void onCreateFailed(byte[] data) { calls.add("createFail " + Arrays.toString(data)); }
            @Override public void onConnectSucceed(byte[] data) { calls.add("connectOk " + Arrays.toString(data)); }
            @Override public void onConnectFailed(byte[] data) { calls.add("connectFail " + Arrays.toString(data)); }
        };
        detach(stub);
        IConnectionCallback proxy = IConnectionCallback.Stub.asInterface(stub);
        // assertNotSame proves the detach worked; otherwise asInterface would return the stub
        // itself and nothing would be parcelled.
        assertNotSame(stub, proxy);

        proxy.onCreateSucceed(new byte[] {1, 2});
        proxy.onCreateFailed(null);
        proxy.onConnectSucceed(new byte[0]);
        proxy.onConnectFailed(new byte[] {-1});

        // The recorded order matches the call order: a null array arrives as null and an empty one
        // as an empty array.
        assertEquals(Arrays.asList("createOk [1, 2]", "createFail null", "connectOk []",
                "connectFail [-1]"), calls);
    }

    @Test
    public void deviceMessageReachesTheStubThroughTheProxy() throws Exception {
        List<DpsCallbackData> messages = new ArrayList<>();
        IDeviceMessageListener.Stub stub = new IDeviceMessageListener.Stub() {
            @Override public void onMessage(DpsCallbackData callbackData) { messages.add(callbackData); }
        };
        detach(stub);
        IDeviceMessageListener proxy = IDeviceMessageListener.Stub.asInterface(stub);
        assertNotSame(stub, proxy);

        proxy.onMessage(new DpsCallbackData(new byte[] {7, 8, 9}));
        proxy.onMessage(new DpsCallbackData(null));
        // A null DpsCallbackData itself, not just a null payload inside one, must also come
        // through as null, which messages.get(2) checks.
        proxy.onMessage(null);

        assertEquals(3, messages.size());
        assertArrayEquals(new byte[] {7, 8, 9}, messages.get(0).getData());
        assertNull(messages.get(1).getData());
        assertNull(messages.get(2));
    }
}
