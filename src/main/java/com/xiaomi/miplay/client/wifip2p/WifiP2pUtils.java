/*
 * Static helpers for Wi-Fi Direct channel choice. They convert between 2.4 GHz or 5 GHz channel
 * numbers and MHz frequencies, and pick a group-owner channel from the current Wi-Fi connection.
 * They also reach hidden platform methods through reflection. Each reflective helper returns true
 * only when its call was made without an exception, and returns false otherwise, logging the
 * exception when DEBUG is set.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

class WifiP2pUtils {
    private static final String TAG = "MiPlayQuickWifiP2pUtils";
    /**
     * Gates logging of reflection failures and of listener results, and is on by default.
     */
    private static boolean DEBUG = true;

    /**
     * Request discovering peers on specific frequency.
     */
    static boolean discoverPeersOnFrequency(Context context, int freq) {
        // Frequencies with no channel, such as 2400 or 2484, are refused before any reflection.
        if (getChannelOfFrequency(freq) < 0) {
            Log.e(TAG, "bad frequency: " + freq);
            return false;
        }
        try {
            // The class is looked up by name at runtime; where it is absent, the exception is
            // caught and false is returned.
            Class<?> clz = Class.forName("android.net.wifi.MiuiWifiManager");
            Method getInstance = clz.getDeclaredMethod("getInstance", Context.class);
            Object miuiWifiManager = getInstance.invoke(null, context);
            Method method = clz.getMethod("discoverPeersOnTheFixedFreq", int.class);
            // The method's own result is not read, so true only means the call was made.
            method.invoke(miuiWifiManager, freq);
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "", e);
            }
        }
        return false;
    }

    /**
     * Return recommended channel for GO.
     */
    static int getRecommendedChannel(WifiManager wifiManager, boolean is5GHzBandSupported) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 5180 (channel 36) is used when the frequency is unknown
        int freq = wifiInfo.getFrequency();
        Log.d(TAG, " wifi freq " + freq);
        if (freq < 0) {
            freq = 5180;
        }
        // Example: 2437 MHz gives channel 6, which is kept in 2.4 GHz mode but replaced by 36 in 5
        // GHz mode. 5745 gives 149, which is kept in 5 GHz mode but replaced by 1 otherwise.
        int channel = getChannelOfFrequency(freq);
        if (is5GHzBandSupported) {
            // If not in 5G channel, return default channel 36
            if (channel == 36 || channel == 40 || channel == 44 || channel == 48 || channel == 149
                    || channel == 153 || channel == 157 || channel == 161) {
                return channel;
            } else {
                return 36;
            }
        } else {
            if (channel >= 1 && channel <= 11) {
                return channel;
            } else {
                return 1;
            }
        }
    }

    /**
     * Convert channel to frequency
     */
    static int getFrequencyOfChannel(int channel, boolean is5GHzBandSupported) {
        if (channel >= 1 && channel <= 11) {
            // Channel 6 gives 2407 + 30 = 2437 MHz.
            return 2407 + channel * 5;
        }
        if (channel >= 32 && channel <= 165) {
            // Channel 36 gives 5180 and 149 gives 5745. The band flag matters only for the
            // fallback below, which covers channels 12 to 31 and anything outside 1..165.
            return 5000 + channel * 5;
        }
        Log.e(TAG, "bad frequency: "+" ch error "+channel);
        return is5GHzBandSupported ? 5180 : 2437;
    }

    /**
     * Convert frequency to channel.
     */
    private static int getChannelOfFrequency(int freq) {
        // Any multiple of 5 from 5000 up maps here, with no upper bound; for example, 5180 gives
        // 36.
        if (freq >= 5000 && freq % 5 == 0) {
            return (freq - 5000) / 5;
        }
        // The 2.4 GHz range is only 2412..2462 in 5 MHz steps, so 2437 gives 6 and 2484 gives -1.
        if (freq >= 2412 && freq <= 2462 && freq % 5 == 2) {
            return (freq - 2407) / 5;
        }
        return -1;
    }

    /**
     * Set the frequency to WifiP2pManager.
     */
    static boolean setWifiP2pChannels(WifiP2pManager wifiP2pManager,
                                      WifiP2pManager.Channel channel, int freq) {
        try {
            Method method = WifiP2pManager.class.getMethod("setWifiP2pChannels",
                    WifiP2pManager.Channel.class, int.class, int.class, WifiP2pManager.ActionListener.class);
            // Passes 0 as the first int and freq as the second; freq is not checked here.
            method.invoke(wifiP2pManager, channel, 0, freq, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (DEBUG) {
                        Log.d(TAG, "set channel success");
                    }
                }

                @Override
                public void onFailure(int reason) {
                    if (DEBUG) {
                        Log.d(TAG, "set channel failure reason=" + reason);
                    }
                }
            });
            // The outcome arrives later on the listener, where it is only logged, so true just
            // means the call was dispatched.
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "", e);
            }
        }
        return false;
    }

    static boolean setP2pConfig(Context context, String ssid, String psk, int freq) {
        // On API 29 and above this only logs an error and then proceeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.e(TAG, "calling setP2pConfig over API 29");
        }
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(psk)) {
            return false;
        }
        try {
            Class<?> clz = Class.forName("android.net.wifi.MiuiWifiManager");
            Method getInstance = clz.getDeclaredMethod("getInstance", Context.class);
            getInstance.invoke(null, context);
            Method method = clz.getMethod("setP2pConfig", String.class);
            // Invoked with a null receiver, as a static method, on one semicolon-joined string
            // such as "ssid;psk;5180"; the getInstance result is not kept.
            method.invoke(null, ssid + ";" + psk + ";" + freq);
            return true;
        } catch (Exception e) {
            if (DEBUG) {
                Log.d(TAG, "", e);
            }
        }
        return false;
    }
}
