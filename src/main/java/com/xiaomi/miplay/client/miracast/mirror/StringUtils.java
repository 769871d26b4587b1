package com.xiaomi.miplay.client.miracast.mirror;

public final class StringUtils {

    // Static methods only
    private StringUtils() {
    }

    /**
     * Returns a cut index that never splits a character: for bytes 61 C3 A9 and len 2 it returns
     * 1.
     */
    public static int getUtf8TruncationIndex(byte[] param, int len) {
        if (param.length <= len) {
            return param.length;
        }
        // Step back over UTF-8 continuation bytes to the start of the character
        int preference = len;
        for (; ; --preference) {
            if ((param[preference] & 0x80) == 0
                    || (param[preference] & 0xc0) == 0xc0) {
                break;
            }
        }
        return preference;
    }
}
