/*
 * Reads device traits to decide which Wi-Fi peer-to-peer features to use. System properties are
 * read by reflection on the hidden android.os.SystemProperties class. Quick P2P support depends on
 * whether the build is a TV or set-top box and on two properties. 5 GHz DBS support depends on the
 * current station frequency and, on 2.4 GHz, on the product name being absent from a fixed table.
 * The P2P address is found by scanning network interfaces for one named p2p.
 */
package com.xiaomi.miplay.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.miplay.MiPlayConstants;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class SystemUtils {

    private static final String TAG = "MiPlayQuickSystemUtils";
    static String[] suportPhoneNameZiyan = {"dipper", "sirius", "perseus", "equuleus","polaris","ursa","beryllium",
                                    "cepheus","andromeda","sagit","chiron","jason","raphael","crux","cmi","umi",
                                    "phoenix","raphael","lmi","monet","vangogh","picasso","cezanne","vangogh",
                                    "atom","bomb","star","venus","haydn","cetus"
                                                };
    static String[] notSuportPhoneNameZiyan = {"grus", "nitrogen", "platina", "pyxis", "vela","davinci","tucana",
                                    "toco","gauguin","cannon","sweet","renoir","courbet"
                                    };
    static String[] notsuportPhoneNameODM = {"laurus", "cactus", "cereus", "rosy","lavender","violet",
                                    "onc", "tulip", "ysl","wayne","whyred","pine","lotus",
                                    "sakura","tiffany","vince","ginkgo","willow",
                                    "olive","olivelite","merlin","lancelot","galahad","Fire",
                                    "lime","curtana","excalibur","joyeuse","gram",
                                    "dandelion","angelica","angelicain",
                                    "cattail","angelican"};

    static String[] suportPhoneNameODM = {"tigger"};

    /**
     * Products on which DBS is refused while the station link is on 2.4 GHz; isSupportDbsFromName
     * consults this table.
     */
    static String[] notsuport24gto5gNameODM = {"sakura",
                                    "tiffany","vince"};
    /**
     * True when ro.build.characteristics contains "tv" or "stb", so a value such as tv,nosdcard
     * matches; an empty or unreadable property gives false.
     */
    private static boolean isMiTV() {
        String type = SystemUtils.getSystemProperty("ro.build.characteristics");
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.contains("tv") || type.contains("stb");
    }

    /**
     * On a TV or box the answer comes from the two quick-P2P properties; on other devices it comes
     * from the API level alone.
     */
    public static boolean isSupportQuickP2p() {
        if(isMiTV()){
            String quickP2p = getSystemProperty(MiPlayConstants.PROPERTY_QUICK_P2P);
            String quickP2pTv = getSystemProperty(MiPlayConstants.PROPERTY_QUICK_P2P2);
            // Each value stays 0 when its property is empty or not a number, so a bad property can
            // never turn support on.
            int quickP2pValue = 0;
            int quickP2pTvValue = 0;
            if (!TextUtils.isEmpty(quickP2p)) {
                try {
                    quickP2pValue = Integer.valueOf(quickP2p);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(quickP2pTv)) {
                try {
                    quickP2pTvValue = Integer.valueOf(quickP2pTv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Either property being non-zero is enough: "1" and "" give 1 | 0, which is non-zero,
            // so the result is true.
            return (quickP2pValue | quickP2pTvValue) != 0;
        }
        // For non-TV devices, support starts at API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether the Wi-Fi hardware supports the 5 GHz band, and false if the Wi-Fi service
     * is unavailable.
     */
    public static  boolean isSupport5GP2p(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.is5GHzBandSupported();
    }

    /**
     * Matches phoneName exactly and case-sensitively against each entry, and returns false for a
     * null name or an empty table.
     */
    public static  boolean getDBSIsnotSupport(String[] notSupportNames, String phoneName) {
        if (notSupportNames.length > 0 && phoneName != null) {
            for (int i = 0; i < notSupportNames.length; i++) {
                if (TextUtils.equals(notSupportNames[i], phoneName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupport5Gdbs(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }

        int frequency = wifiManager.getConnectionInfo().getFrequency();
        LogUtil.d(TAG, " wifi freq " + frequency);
        // Frequencies strictly between 2000 and 5000 MHz mean a 2.4 GHz link. For example, 2437
        // goes to the name check, while 5180 returns true without it.
        if (frequency > 2000 && frequency < 5000) {
            return isSupportDbsFromName(); 
        } else {
            return true;
        }
    }

    /**
     * Refuses DBS when ro.product.name is empty, unreadable or listed in notsuport24gto5gNameODM
     * (for example "sakura"); any other name is accepted.
     */
    public static boolean isSupportDbsFromName() {

        String phoneName = getSystemProperty("ro.product.name");
        LogUtil.d(TAG, "name : " + phoneName);
        if (TextUtils.isEmpty(phoneName)) {
            Log.d(TAG, "name  is null");
            Log.d(TAG, "dbs   not support");
            return false;
        }
        if (getDBSIsnotSupport(notsuport24gto5gNameODM, phoneName)) {
            Log.d(TAG, "dbs not support 5g when STA is 2.4g wifi");
            return false;
        }
        return true;
    }

    /**
     * Calls SystemProperties.get(key, "") by reflection. An unset key gives an empty string and a
     * reflection failure gives null, which is why callers test with TextUtils.isEmpty to cover
     * both cases.
     */
    public static String getSystemProperty(String key) {
        String type;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class, String.class);
            type = (String) method.invoke(null, key, "");
        } catch (Exception exception) {
            exception.printStackTrace();
            type = null;
        }
        return type;
    }

    /**
     * Returns the key's value, or def when the key is unset, and null if reflection fails.
     */
    public static String getSystemProperty(String key, String def) {
        Object type;
        // Logs the key and default on every call, whatever the debug flag says.
        Log.d(TAG, "getSystemProperty " + key + "=" + def);
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getSystemProperties = systemProperties.getMethod("get", String.class, String.class);
            type = getSystemProperties.invoke(null, key, def);
        } catch (Exception e) {
            type = null;
            e.printStackTrace();
        }
        return (String)type;
    }

    public static String getWifiP2PIPAddr() {
        String p2pAddr = "";
        // On API 29 (Q) and below, a fixed address is returned without scanning any interface.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return "192.168.49.1";
        }
        List<NetworkInterface> interfaces = null;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            Log.e("","",e);
        }
        for (NetworkInterface intf : interfaces) {
            String name = intf.getName();
            // Only interfaces whose name contains p2p are examined.
            if (!name.contains("p2p")) {
                continue;
            }
            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
            for (InetAddress addr : addrs) {
                // Loopback addresses are ignored, and only addresses whose text contains 192.168
                // are kept.
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress();
                    boolean isIPv4 = sAddr.contains("192.168");
                    if (isIPv4) {
                        p2pAddr = sAddr;
                    }
                }

            }
            // Only the first p2p interface is inspected; its last matching address wins
            break;
        }
        // This is an empty string when no p2p interface or no matching address was found.
        return p2pAddr;
    }
}
