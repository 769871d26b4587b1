/*
 * Encodes fields into a byte array sized for a fixed number of bits, working in 4-bit steps as the
 * mirror of the input stream. Each writer checks the capacity left and throws EOFException before
 * writing. Values are first turned into bytes, and writeBytes then places them at a byte-aligned
 * position or shifted by half a byte. toByteArray returns a copy of the buffer, and the
 * single-byte write() is not supported.
 */
package com.xiaomi.miplay.transfer.io;

import android.text.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TransferBitOutputStream extends OutputStream {
    private static final String TAG = "TransferBitOutputStream";
    /**
     * The buffer where data is stored.
     */
    private byte[]              mBuf;

    /**
     * The current position in the buffer.
     */
    private int                 mBitPos;

    private int                 mBitCount;

    public TransferBitOutputStream(int bitCount) {
        if (bitCount < 0) {
            throw new IllegalArgumentException("Negative initial size: " + bitCount);
        }
        // The buffer is rounded up to whole bytes. Example: 12 bits needs 2 bytes, and the last 4
        // bits stay zero.
        mBuf = new byte[(bitCount + 7) / 8];
        mBitPos = 0;
        // Capacity checks use this bit count, not the buffer size.
        mBitCount = bitCount;
    }

    public synchronized void writeUnsignedNumber(int data, int length) throws IOException {
        if (length == 0) {
            return;
        }
        if (length > mBitCount - mBitPos) {
            throw new EOFException();
        }
        byte[] bytes;
        // Only widths 4 and 8 have their own branch. Any other width yields two bytes, high byte
        // first, for example 0x1234 gives {0x12, 0x34}.
        if (length == 4) {
            // the nibble goes in the high half, which writeBytes takes first
            bytes = new byte[] { (byte) ((data & 0x0F) << 4) };
        } else if (length == 8) {
            // 0x00FF
            bytes = new byte[] { (byte) (data & 0x00FF) };
        } else {
            // 16 bits, high byte first
            bytes = new byte[] { (byte) ((data >>> 8) & 0x00FF), (byte) (data & 0x00FF) };
        }

        writeBytes(bytes, length);
    }

    public synchronized void writeUTF8String(String data, int length) throws IOException {
        if (length == 0) {
            return;
        }
        if (length > mBitCount - mBitPos) {
            throw new EOFException();
        }
        // The bytes are padded or cut to exactly length/8, so the field always takes its full
        // width.
        byte[] bytes = getUTF8Bytes(data, length);

        writeBytes(bytes, length);
    }

    /**
     * Later writes do not change an array that was already returned.
     */
    public synchronized byte[] toByteArray() {
        return Arrays.copyOf(mBuf, mBuf.length);
    }

    private synchronized void writeBytes(byte[] data, int length) throws IOException {
        // When aligned, the whole array is copied and the position moves by length bits.
        if (mBitPos % 8 == 0) {
            System.arraycopy(data, 0, mBuf, mBitPos / 8, data.length);
            mBitPos += length;
        } else {
            // When shifted, an even i keeps the high nibble of the current byte and fills its low
            // half from the high nibble of data[i/2]. An odd i starts the next byte with the low
            // nibble of data[i/2], which may overwrite that byte because nothing past the position
            // has been written. Example: with 0xA0 at the position, writing 0x5C gives 0xA5 and
            // then 0xC0.
            for (int i = 0; i < length / 4; i++) {
                if (i % 2 == 0) {
                    mBuf[mBitPos / 8] = (byte) ((mBuf[mBitPos / 8] & 0xF0) + ((data[i / 2] & 0xF0) >>> 4));
                } else {
                    mBuf[mBitPos / 8] = (byte) ((data[i / 2] & 0x0F) << 4);
                }
                mBitPos += 4;
            }
        }
    }

    /**
     * 获取UTF-8编码下指定字符串指定比特长度的数据. <br>
     * 如果字符串实际比特长度小于指定比特长度, 超出部分补0X00; 如果字符串实际比特长度大于指定比特长度, 超出部分截断
     */
    public static byte[] getUTF8Bytes(String data, int bitLength) {
        byte[] bytes = getUTF8Bytes(data);
        // Example: "abcd" with 24 bits gives the bytes of "abc", and "ab" gives "ab" followed by
        // one 0x00.
        int byteLength = bitLength / 8;
        if (bytes.length == byteLength) {
            return bytes;
        } else if (bytes.length > byteLength) {
            return Arrays.copyOfRange(bytes, 0, byteLength);
        } else {
            return Arrays.copyOf(bytes, byteLength);
        }
    }

    public static byte[] getUTF8Bytes(String data) {
        // A null or empty string gives zero bytes, so it is padded entirely with zeros.
        if (TextUtils.isEmpty(data)) {
            return new byte[0];
        }
        return data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void write(int b) throws IOException {
        throw new RuntimeException("not support");
    }
}
