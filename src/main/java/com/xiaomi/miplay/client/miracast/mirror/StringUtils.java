package com.xiaomi.miplay.client.miracast.mirror;

public final class StringUtils {

    // Static methods only
    private StringUtils() {
    }

    /**
     * Returns a cut index that never splits a character: for bytes 61 C3 A9 and len 2 it returns
     * 1.
     */
    public static int getUtf8TruncationIndex(byte[] bytes, int len) {
        if (bytes.length <= len) {
            return bytes.length;
        }
        // Step back over UTF-8 continuation bytes to the start of the character
        int index = len;
        for (; ; --index) {
            if ((bytes[index] & 0x80) == 0
                    || (bytes[index] & 0xc0) == 0xc0) {
                break;
            }
        }
        return index;
    }
}
