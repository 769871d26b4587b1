/*
 * Reads this device's Wi-Fi and Wi-Fi Direct (p2p) MAC addresses and the p2p IP address, and picks
 * the source by Android API level. Each public getter passes the work to a private reader. Below
 * the version cutoffs the readers use a sysfs address file or WifiManager. From Android N on they
 * scan java.net.NetworkInterface for an interface named "wlan0" or "p2p0" and format its hardware
 * bytes. Each reader starts from the same fixed fallback string and returns it when its source
 * fails, and no state is kept between calls.
 */
package com.xiaomi.miplay.client.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MacUtils {
    private static final String TAG = "MacUtils";

    /**
     * Below N the p2p MAC comes from the sysfs file, and from N on it comes from the interface
     * list. The two branches cover every level, so the initial fallback is always replaced by the
     * reader's own result.
     */
    public static String getP2pMacAddress(Context context) {
        String p2pMacAddress = "02:00:00:00:00:00";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            p2pMacAddress = getP2pMacFromFile();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            p2pMacAddress = getP2pMacFromHardware();
        }
        return p2pMacAddress;
    }

    public static String getWifiP2PIPAddr() {
        String hostAddr = "";
        // Up to Android Q a fixed address is returned without looking at any interface. Later
        // versions scan for an interface whose name contains "p2p" and return "" if no
        // non-loopback address containing "192.168" is found.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            hostAddr = "192.168.49.1";
        } else {
            List<NetworkInterface> nifs = null;
            try {
                nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            } catch (SocketException e) {
                Log.e("", "", e);
            }
            for (NetworkInterface nif : nifs) {
                if (nif.getName().contains("p2p")) {
                    // the last matching address of the first p2p interface wins
                    for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            // This is a plain substring test, so any address text with "192.168"
                            // anywhere in it matches.
                            if (sAddr.contains("192.168")) {
                                hostAddr = sAddr;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return hostAddr;
    }

    /**
     * Returns "" when p2p0 exists but reports no hardware address. Returns the fallback when no
     * interface is named p2p0 (case-insensitive) or the lookup throws.
     */
    private static String getP2pMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("p2p0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    // "%02X" prints each byte as two uppercase hex digits, negatives included, so
                    // bytes {0x0A, (byte) 0xFF} build "0A:FF:" before the trailing colon is cut.
                    builder.append(String.format("%02X:", b));
                }

                // Guards the cut for a zero-length address, which then comes back as "".
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    private static String getP2pMacFromFile() {
        String macSerial = "02:00:00:00:00:00";
        // Only the first line of the file is returned, and an empty file makes readLine give null.
        // An IOException keeps the fallback.
        try (BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/net/p2p0/address")))) {
            macSerial = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Three tiers by API level: below M the WifiManager connection info, from M up to but not
     * including N the wlan0 sysfs file, and from N on the wlan0 interface.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "02:00:00:00:00:00";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            macAddress = getMacDefault(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            macAddress = getMacFromFile();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            macAddress = getMacFromHardware();
        }
        return macAddress;
    }

    private static String getMacDefault(Context context) {// Android 6.0以前，通过 WifiManager 获取
        String macSerial = "02:00:00:00:00:00";
        // A null context or a missing Wi-Fi service returns the fallback. A null or throwing
        // getConnectionInfo returns null instead.
        if (context == null) {
            return macSerial;
        }
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMan == null) {
            return macSerial;
        }

        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiMan.getConnectionInfo();
        } catch (Exception e) {
        }
        if (wifiInfo == null) {
            return null;
        }
        macSerial = wifiInfo.getMacAddress();

        if (!TextUtils.isEmpty(macSerial)) {
            // Locale.ENGLISH keeps the uppercase mapping independent of the device locale.
            macSerial = macSerial.toUpperCase(Locale.ENGLISH);
        }
        return macSerial;
    }

    private static String getMacFromFile() {
        String macSerial = "02:00:00:00:00:00";
        try (BufferedReader br = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))) {
            macSerial = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * Uses the same search-and-format steps as getP2pMacFromHardware but matches "wlan0", with the
     * same "" and fallback cases.
     */
    private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder builder = new StringBuilder();
                for (byte b : macBytes) {
                    builder.append(String.format("%02X:", b));
                }

                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    private MacUtils() {
    }
}
