/*
 * Checks the rules connecting relies on, each as a direct call against Robolectric shadows. These
 * are MiPlay.compareVersion, the comm type derived from the installed connection service's version
 * code, MiPlay.autoChooseService over service lists under different Wi-Fi and property settings,
 * and SystemUtils' quick-P2P and 5 GHz checks. System property overrides are undone after every
 * test. The comm-type test resets MiPlay's statics before it runs and restores COMM_TYPE at its
 * end.
 */
package com.xiaomi.miplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;
import com.xiaomi.miplay.utils.SystemUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules connecting rests on: version order, comm type, service choice, device support.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager supplies the 5 GHz support flag and the connection info read by
     * the service choice and support checks.
     */
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @After
    public void resetProperties() {
        // Several tests set the same property keys, so overrides must not carry into the next
        // test.
        ShadowSystemProperties.reset();
    }

    /**
     * One default ServiceInfo per type, in the order given.
     */
    private static List<ServiceInfo> services(int... types) {
        List<ServiceInfo> list = new ArrayList<>();
        for (int type : types) {
            list.add(ServiceInfo.createDefault(type));
        }
        return list;
    }

    @Test
    public void compareVersion() {
        // Parts compare as numbers, so 1.10 beats 1.9 and 2.0 is below 10.0. Dots and underscores
        // both separate parts, and a missing part counts as zero, so 1.2 equals 1_2_0. An extra
        // part above zero wins, so 1.2.1 is above 1.2 and 1_2 is below 1.2.0.3.
        assertEquals(1, MiPlay.compareVersion("1.10", "1.9"));
        assertEquals(-1, MiPlay.compareVersion("2.0", "10.0"));
        assertEquals(0, MiPlay.compareVersion("1.2", "1_2_0"));
        assertEquals(1, MiPlay.compareVersion("1.2.1", "1.2"));
        assertEquals(-1, MiPlay.compareVersion("1_2", "1.2.0.3"));
        // Identical non-numeric strings still compare as equal.
        assertEquals(0, MiPlay.compareVersion("beta", "beta"));
    }

    @Test
    public void commTypeFollowsTheInstalledConnectionService() {
        // Starts from COMM_TYPE 2 and ID -1, so each API created below derives its mode from the
        // installed package.
        CoreHarness.resetStatics();
        PackageInfo service = new PackageInfo();
        service.packageName = "com.xiaomi.mi_connect_service";
        service.versionCode = 7;
        shadowOf(context.getPackageManager()).installPackage(service);
        // With version code 7 installed, the client does not report P2P mode.
        assertFalse(MiPlay.createClientAPI(context).isMiconnectP2PMode());

        service.versionCode = 8;
        // Reinstalling with version code 8 makes a newly created API report P2P mode; COMM_TYPE is
        // put back to 2 afterwards so later tests start from the default.
        shadowOf(context.getPackageManager()).installPackage(service);
        assertTrue(MiPlay.createServerAPI(context).isMiconnectP2PMode());
        MiPlay.COMM_TYPE = 2;
    }

    @Test
    public void autoChooseService() {
        // An empty list returns the requested type unchanged (2), while requesting 3 from a list
        // of 1 and 4 returns -1.
        assertEquals(2, MiPlay.autoChooseService(context, Collections.emptyList(), 2));
        assertEquals(-1, MiPlay.autoChooseService(context, services(1, 4), 3));
        // Requesting 1 gives 1 when only 1 is offered. From 1, 4 and 6 it gives 4 while 5 GHz is
        // unsupported, and 6 once the shadow reports 5 GHz support. From 1 and 6 without 4 it
        // keeps 1.
        assertEquals(1, MiPlay.autoChooseService(context, services(1), 1));
        assertEquals(4, MiPlay.autoChooseService(context, services(1, 4, 6), 1));
        shadowOf(wifi).setIs5GHzBandSupported(true);
        assertEquals(6, MiPlay.autoChooseService(context, services(1, 4, 6), 1));
        assertEquals(1, MiPlay.autoChooseService(context, services(1, 6), 1));
        // a TV supports quick P2P only when a property says so
        ShadowSystemProperties.override("ro.build.characteristics", "tv");
        // With characteristics tv and no quick-P2P property overridden, 4 is no longer chosen from
        // 1 and 4, and 1 is kept.
        assertEquals(1, MiPlay.autoChooseService(context, services(1, 4), 1));
    }

    @Test
    public void supportChecks() {
        // With no properties overridden, quick P2P counts as supported.
        assertTrue(SystemUtils.isSupportQuickP2p());
        // On stb, wlan.miplay.quickp2p on with the vendor property 0 gives false, while changing
        // the first property to 2 gives true even though the vendor property stays 0.
        ShadowSystemProperties.override("ro.build.characteristics", "stb");
        ShadowSystemProperties.override("wlan.miplay.quickp2p", "on");
        ShadowSystemProperties.override("vendor.wlan.miplay.quickp2p", "0");
        assertFalse(SystemUtils.isSupportQuickP2p());
        ShadowSystemProperties.override("wlan.miplay.quickp2p", "2");
        assertTrue(SystemUtils.isSupportQuickP2p());

        // A 5180 MHz station link counts as 5 GHz DBS support before any product name is set.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(info).setFrequency(5180);
        assertTrue(SystemUtils.isSupport5Gdbs(context));
        // on a 2.4 GHz station the product name decides
        shadowOf(info).setFrequency(2437);
        ShadowSystemProperties.override("ro.product.name", "sakura");
        // At 2437 MHz sakura gives false, cepheus gives true, and an empty name gives false.
        assertFalse(SystemUtils.isSupport5Gdbs(context));
        ShadowSystemProperties.override("ro.product.name", "cepheus");
        assertTrue(SystemUtils.isSupport5Gdbs(context));
        ShadowSystemProperties.override("ro.product.name", "");
        assertFalse(SystemUtils.isSupport5Gdbs(context));
    }
}
