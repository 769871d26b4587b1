/*
 * Provides random identifiers and strings for the Wi-Fi Direct setup, plus hex formatting and an
 * APK check. The account and device numbers are drawn once per process when the class loads and
 * then stay fixed, and getDeviceId packs them into a byte array. Random strings draw from the
 * sorted alphanumeric table CODE.
 */
package com.xiaomi.miplay.client.wifip2p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class Utils {
    private static final String TAG = "MiPlayQuickUtils";

    public static final char[] CODE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    // also used for the P2P group passphrase, so it has to be unpredictable
    private static final Random RANDOM = new SecureRandom();

    static {
        // Sorting leaves the table in character order, and the 62 characters are drawn uniformly
        // by index either way.
        Arrays.sort(CODE);
    }

    /**
     * Drawn once at class load, so every getDeviceId call in a process returns the same bytes.
     */
    private static long sAccount = Math.abs(RANDOM.nextLong());
    private static long sDeviceNumber = Math.abs(RANDOM.nextLong());

    private Utils() {
        throw new UnsupportedOperationException("You shall never create Utils instance");
    }

    public static long getAccount() {
        return sAccount;
    }

    public static long getDeviceNumber() {
        return sDeviceNumber;
    }

    // 16 bytes: account followed by device number
    public static byte[] getDeviceId() {
        // ByteBuffer writes big-endian by default, so the most significant byte of each long comes
        // first.
        return ByteBuffer.allocate(16)
                .putLong(sAccount)
                .putLong(sDeviceNumber)
                .array();
    }

    public static String byteToHexString(byte b) {
        // For a negative byte "%02x" adds 256 first, so (byte) -1 becomes "ff".
        return String.format("%02x", b);
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(byteToHexString(b));
        }
        return builder.toString();
    }

    /**
     * Each character is picked independently, and a length of zero or less gives "".
     */
    public static String randomString(int len) {
        StringBuilder builder = new StringBuilder();
        for (; len > 0; --len) {
            builder.append(CODE[RANDOM.nextInt(CODE.length)]);
        }
        return builder.toString();
    }

    public static int range(int start, int end) {
        // Start is inclusive and end is exclusive, so range(5, 8) yields 5, 6 or 7. End must be
        // greater than start, or nextInt throws IllegalArgumentException.
        return start + RANDOM.nextInt(end - start);
    }

    public static boolean isApkFile(Context context, String path) {
        // Returns true only when the archive parses and names a non-empty package. A path that
        // cannot be parsed gives null package info and false.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            if (!TextUtils.isEmpty(packageInfo.applicationInfo.packageName)) {
                return true;
            }
        }
        return false;
    }
}
