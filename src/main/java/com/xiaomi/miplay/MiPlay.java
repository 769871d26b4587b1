/*
 * Static helpers shared by the MiPlay client and server. The factory methods first check the
 * installed mi_connect_service version to pick a communication type. The class also keeps a lazily
 * created, persisted local id, registers the Miracast variants this device supports, chooses a
 * service for a play type from a peer's advertised list, and compares version strings numerically.
 * COMM_TYPE and ID are static, so values set here are seen by every later caller in the process.
 */
package com.xiaomi.miplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.service.miracast.Miracast5GService;
import com.xiaomi.miplay.service.miracast.MiracastQuickService;
import com.xiaomi.miplay.service.miracast.MiracastService;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;
import com.xiaomi.miplay.utils.ByteUtils;
import com.xiaomi.miplay.utils.SystemUtils;

import java.util.List;
import java.util.UUID;

public class MiPlay {
    public static boolean DEBUG = true;
    public static final String ACTION_MIPLAY_DISCONNECT_WIFIDISPLAY_TV = "com.xiaomi.miplay.client.action.ACTION_MIPLAY_DISCONNECT_WIFIDISPLAY_TV";
    /**
     * Starts at 2 and is raised to 4 by detectCommType; nothing here sets it back.
     */
    static int COMM_TYPE = 2;
    static final int DISC_TYPE = 7;
    static final int APP_ID = 2;
    /**
     * The value -1 means not loaded yet; initId replaces it with a stored or newly generated
     * value.
     */
    static int ID = -1;

    private static final String MICONNECTNAME = "com.xiaomi.mi_connect_service";

    private static final String TAG = "MiPlay";

    private MiPlay() {

    }

    /**
     * Returns the version name of the given package, or "" if it is unknown.
     */
    public static String getAppVersionName(Context context, String packageName) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            Log.i(TAG, "mic versionName:" + versionName);
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            // versionName stays "" when the lookup throws, for example because the package is not
            // installed, so the method still returns "".
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = 0;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // A missing package leaves this at 0 through the catch, and detectCommType treats that
            // as below its threshold.
            versionCode = pi.versionCode;
            Log.i(TAG, "mic versioncode:" + versionCode);

        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }


    public static MiPlayClientAPI createClientAPI(Context context) {
        // Runs before construction, so COMM_TYPE is already updated when the client is created.
        detectCommType(context);
        return new MiPlayClient(context);
    }

    public static MiPlayServerAPI createServerAPI(Context context) {
        detectCommType(context);
        return new MiPlayServer(context);
    }

    public static void detectCommType(Context context) {
        int versionCode = getAppVersionCode(context, MICONNECTNAME);
        Log.i(TAG, "detectCommType versionCode" + versionCode);
        // Version code 8 or higher switches to 4. A code of 7, or 0 for a missing package, keeps
        // the current value.
        if (versionCode >= 8) {
            COMM_TYPE = 4;
            Log.i(TAG, "detectCommType MC_COMM_TYPE_WIFI_P2P");
        }
    }

    public static void setDebug(boolean b) {
        DEBUG = b;
    }

    /**
     * Looks first at the in-memory ID, then at the "ID" key in private preferences named after
     * TAG. If neither is set, it uses a CRC16 of a random UUID and saves it with apply, which
     * writes asynchronously. callback runs synchronously on the calling thread in every case,
     * after the lookup.
     */
    static void initId(Context context, Runnable callback) {
        if (ID == -1) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            ID = prefs.getInt("ID", -1);
            if (ID == -1) {
                String uuid = UUID.randomUUID().toString();
                ID = ByteUtils.getCrc16(uuid);
                prefs.edit().putInt("ID", ID).apply();
            }
        }
        callback.run();
    }

    static void registerSupportService(Context context) {
        // Registers quick P2P first, then 5G, then plain Miracast, which is registered whatever
        // the two checks return.
        if (SystemUtils.isSupportQuickP2p()) {
            ServiceRegistry.registerService(new MiracastQuickService());
            Log.d(TAG, "registerSupportService QuickP2p");
        }

        if (SystemUtils.isSupport5GP2p(context)) {
            ServiceRegistry.registerService(new Miracast5GService());
            Log.d(TAG, "registerSupportService 5GP2p");
        }
        ServiceRegistry.registerService(new MiracastService());
        Log.d(TAG, "registerSupportService Miracast");
    }

    /**
     * Media play returns DLNA without reading the list, and unknown play types return -1. For
     * mirroring, serviceInfos must be non-null, and the choice falls back to plain Miracast.
     */
    static int autoChooseService(Context context, List<ServiceInfo> serviceInfos, int playType) {
        Log.d(TAG, "autoChooseService");
        boolean has5GP2p = false;
        boolean hasQuickP2p = false;
        switch (playType) {
            case MiPlayConstants.PLAY_TYPE_MEDIA:
                return MiPlayConstants.SERVICE_TYPE_DLNA;
            case MiPlayConstants.PLAY_TYPE_MIRROR:
                for (ServiceInfo serviceInfo : serviceInfos) {
                    if (DEBUG) Log.d(TAG, "Service type = " + serviceInfo.getType());
                    if (serviceInfo.getType() == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK) {
                        hasQuickP2p = true;
                    }
                    if (serviceInfo.getType() == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
                        has5GP2p = true;
                    }
                }
                // 5G needs the peer to list both quick and 5G, and this device to support 5G. A
                // peer listing only 5G and plain Miracast gets plain Miracast, because hasQuickP2p
                // stays false.
                if (hasQuickP2p && has5GP2p && SystemUtils.isSupport5GP2p(context)) {
                    return MiPlayConstants.SERVICE_TYPE_MIRACAST_5G;
                }
                if (hasQuickP2p && SystemUtils.isSupportQuickP2p()) {
                    return MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK;
                }
                return MiPlayConstants.SERVICE_TYPE_MIRACAST;
            default:
                return -1;
        }
    }

    /**
     * True only when a type the peer advertises maps to a locally registered service whose own
     * type is quick Miracast, so the result depends on registerSupportService having run. A null
     * device gives false; otherwise its service list must be non-null.
     */
    static boolean hasSupportServiceQuickP2P(MiPlayDevice device) {
        if (device != null) {
            for (ServiceInfo definition : device.getServiceInfoList()) {
                IMiPlayService service = ServiceRegistry.getService(definition.getType());
                if (service != null && service.getServiceType() == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Uses the same lookup as hasSupportServiceQuickP2P, but matches the registered service's play
     * type instead of its service type.
     */
    static boolean hasSupportService(MiPlayDevice device, int playType) {
        if (device != null) {
            for (ServiceInfo definition : device.getServiceInfoList()) {
                IMiPlayService service = ServiceRegistry.getService(definition.getType());
                if (service != null && service.getPlayType() == playType) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * 比较两个版本字符串的大小, 兼容 xx.xx.xx xx_xx_xx 的格式
     *
     * @return -1 version1 < version2 / 0 version1 == version2 / 1 version1 > version2
     */
    public static int compareVersion(String version1, String version2) {
        // Identical strings return 0 before any parsing, so even equal non-numeric strings are
        // accepted. Otherwise every segment read must parse as a long, or NumberFormatException
        // propagates.
        if (version1.equals(version2)) {
            return 0;
        }
        String[] versionArray1 = version1.split("[._]");
        String[] versionArray2 = version2.split("[._]");
        int idx = 0;
        int minLength = Math.min(versionArray1.length, versionArray2.length);// 取最小长度值
        long diff = 0;
        // Stops at the first differing segment, leaving idx on it and diff holding its difference.
        // For example, "1_10" against "1.9" stops at idx 1 with diff 1 and returns 1.
        while (idx < minLength && (diff = Long.parseLong(versionArray1[idx]) - Long.parseLong(versionArray2[idx])) == 0) {
            idx++;
        }
        if (diff == 0) {// 如果比较完短的version，剩下的长的version所有位数相等为0，则相等，都大于0则长的大，否则短的大
            for (int i = idx; i < versionArray1.length; i++) {
                if (Long.parseLong(versionArray1[i]) > 0) {
                    return 1;
                }
            }
            for (int i = idx; i < versionArray2.length; i++) {
                if (Long.parseLong(versionArray2[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }
}
