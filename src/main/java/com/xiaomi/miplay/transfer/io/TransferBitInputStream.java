/*
 * Decodes fields from a fixed byte array in 4-bit steps. Only bit offsets 0 and 4 within a byte
 * are handled, so field widths are expected to be multiples of 4 bits. Both readers check the bits
 * left and throw EOFException before consuming anything. Numbers are built from nibbles, most
 * significant first. Strings are copied directly when the position is byte-aligned, and otherwise
 * each byte is rebuilt from two nibbles that straddle a byte boundary. The single-byte read() is
 * not supported.
 */
package com.xiaomi.miplay.transfer.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TransferBitInputStream extends InputStream {
    /**
     * The buffer where data is stored.
     */
    private byte[] mBuf;

    /**
     * The current position in the buffer.
     */
    private int    mBitPos;

    /**
     * The total number of readable bits, that is, the buffer's byte count times 8.
     */
    private int    mBitCount;

    public TransferBitInputStream(byte[] buf) {
        mBuf = buf;
        mBitPos = 0;
        mBitCount = buf.length * 8;
    }

    public synchronized int readUnsignedNumber(int length) throws IOException {
        if (length == 0) {
            // 假如字段长度为0, 则默认数值为0
            return 0;
        }
        if (length > mBitCount - mBitPos) {
            throw new EOFException();
        }
        int number = 0;
        // Only length/4 whole nibbles are consumed. Example: a length of 8 at an aligned position
        // over the byte 0xA5 first takes the high nibble, giving 0xA << 4 = 0xA0. The position
        // then has offset 4, so it adds the low nibble 5, giving 0xA5 = 165.
        for (int i = length / 4 - 1; i >= 0; i--) {
            int value;
            if (mBitPos % 8 == 0) {
                // 从字节的第5个比特开始读取(比特偏移为0), 读取这个字节的高4位比特的内容
                value = (mBuf[mBitPos / 8] & 0xF0) >>> 4;
            } else {
                // 从字节的第1个比特开始读取(比特偏移为4), 读取这个字节的低4位比特的内容
                value = (mBuf[mBitPos / 8] & 0x0F);
            }
            number += value << (i * 4);
            mBitPos += 4;
        }
        return number;
    }

    public synchronized String readUTF8String(int length) throws IOException {
        if (length == 0) {
            return "";
        }
        if (length > mBitCount - mBitPos) {
            throw new EOFException();
        }
        // Byte数组长度为实际需要的比特长度按字节下取整
        byte[] data = new byte[length / 8];
        if (mBitPos % 8 == 0) {
            // 如果起始读取位置为字节的第5个比特(比特偏移为0), 则直接截取数据
            System.arraycopy(mBuf, mBitPos / 8, data, 0, length / 8);
            mBitPos += length;
        } else {
            // 如果读取的起始位置为字节的第1个比特(比特偏移为4), 则每个Byte数据是由一个字节的低4位比特和下一个字节的高4位比特组成
            for (int i = 0; i < length / 4; i++) {
                int value;
                if (i % 2 == 0) {
                    value = (mBuf[mBitPos / 8] & 0x0F) << 4;
                } else {
                    value = (mBuf[mBitPos / 8] & 0xF0) >>> 4;
                }
                data[i / 2] |= value;
                mBitPos += 4;
            }
        }

        // Trailing 0x00 padding written by the output stream is removed here.
        return getUTF8String(data);
    }

    @Override
    public int read() throws IOException {
        throw new RuntimeException("not support");
    }

    private static String getUTF8String(byte[] data) {
        if (data == null) {
            return "";
        }

        // 去掉末尾补齐用的0x00
        int dataLength = 0;
        // If every byte is zero, dataLength stays 0 and nothing is decoded.
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] != 0x00) {
                dataLength = i + 1;
                break;
            }
        }

        return new String(Arrays.copyOfRange(data, 0, dataLength), StandardCharsets.UTF_8);
    }
}
