/*
 * Exercises a running mirror session's controls and photo show through the v2 SDK. Each test
 * starts from Host.connectMirrorSession, which leaves a loopback sink connected and
 * onDisplaySuccess recorded. Control codes go through startDiscovery, and screen broadcasts go to
 * the app; their effect is read from the service's private mPause and mIsPhotoScreen fields. A
 * stopped mirror shows as end-of-stream on the sink, with isSupportPhoto then false. The photo
 * test checks the reported size against the sink header and drives show, rotate, zoom and a
 * slideshow that calls back into Host.photos.
 */
package com.xiaomi.miplay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.miplay.client.sdk.MiPlayClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * The mirror controls and the photo show of a running mirror session, through the v2 SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.connectMirrorSession();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads a private boolean of the running service instance by name; a missing field throws
     * NoSuchFieldException.
     */
    private boolean flag(String name) throws Exception {
        Field field = MiPlayService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(host.service.get());
    }

    @Test
    public void controlCodesAndScreenEventsSwitchPauseAndPhotoScreenThenStop() throws Exception {
        // The same control code flips the flag: this call sets mPause, and the one further down
        // clears it again.
        host.sdk.startDiscovery(MiPlayClient.PAUSE_TYPE_CONTROL);
        assertTrue(flag("mPause"));
        // A screen-on broadcast clears mPause and screen-off sets it; idle lets the receiver run
        // before the check.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertFalse(flag("mPause"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        assertTrue(flag("mPause"));
        host.sdk.startDiscovery(MiPlayClient.PAUSE_TYPE_CONTROL);
        assertFalse(flag("mPause"));
        // Works as a toggle like the pause code: first call sets mIsPhotoScreen, second clears it.
        host.sdk.startDiscovery(MiPlayClient.MIRROR_PHOTO_CONTROL);
        assertTrue(flag("mIsPhotoScreen"));
        host.sdk.startDiscovery(MiPlayClient.MIRROR_PHOTO_CONTROL);
        assertFalse(flag("mIsPhotoScreen"));
        host.sdk.startDiscovery(MiPlayClient.STOP_TYPE_CONTROL);
        // -1 means the phone closed the display stream; connectSink's 5 s read timeout makes a
        // stream left open fail this read instead of blocking.
        assertEquals(-1, host.sink.getInputStream().read());
        assertFalse(host.sdk.isSupportPhoto());
    }

    @Test
    public void screenRecorderStopsTheMirror() throws Exception {
        host.app.sendBroadcast(new Intent(MiPlayService.ACTION_SCREEN_RECORDER_ENABLE_KEYEVENT));
        host.idle();
        assertEquals(-1, host.sink.getInputStream().read());
        assertFalse(host.sdk.isSupportPhoto());
    }

    @Test
    public void photoShowAndSlideshowAskTheClientForTheNextPhoto() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            host.photos.add(folder.newFile(name).getPath());
        }
        String first = host.photos.get(0);
        assertTrue(host.sdk.isSupportPhoto());
        ByteBuffer size = ByteBuffer.wrap(host.sinkHeader, 64, 4);
        // Reads the header as big-endian shorts masked to unsigned, width first and then height;
        // for example, bytes 0x04 0x38 give 1080.
        assertEquals(size.getShort() & 0xffff, host.sdk.getDeviceInfo(MiPlayClient.DEVICE_INFO_WIDTH));
        assertEquals(size.getShort() & 0xffff, host.sdk.getDeviceInfo(MiPlayClient.DEVICE_INFO_HEIGHT));
        assertEquals(0, host.sdk.showPhoto(first));
        // A path with no file behind it gives -1, while the existing first photo gives 0.
        assertEquals(-1, host.sdk.showPhoto(new File(folder.getRoot(), "missing.jpg").getPath()));
        assertEquals(0, host.sdk.rotatePhoto(first, true, 90f));
        assertEquals(0, host.sdk.zoomPhoto(first, 1080, 1920, 640, 480, 10, 20, 2f));
        assertEquals(0, host.sdk.startSlideshow(100, false));
        // Advances the main looper by 350 ms and runs what becomes due; the checks below need the
        // slideshow to have asked for the photo after the first and after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertTrue(host.events.contains("getNextPhoto " + first));
        assertTrue(host.events.contains("getNextPhoto " + host.photos.get(1)));
        host.sdk.stopSlideshow();
        host.sdk.stopShow();
    }
}
