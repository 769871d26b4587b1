package com.xiaomi.miplay.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) over the UTF-8 bytes of the text.
     * The result fits a 16-bit field: 0 to 65535. A null text is treated as empty.
     */
    public static int getCrc16(String text) {
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Hex bytes separated by spaces, for example "02 0A 01". Null gives "null", empty gives "".
     */
    public static String toPrintString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(HEX_DIGITS[(data[i] >>> 4) & 0x0F]);
            builder.append(HEX_DIGITS[data[i] & 0x0F]);
        }
        return builder.toString();
    }
}
