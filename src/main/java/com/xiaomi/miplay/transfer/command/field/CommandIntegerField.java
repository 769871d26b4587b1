/*
 * An unsigned integer with a fixed bit width. set checks that the value fits the width, and read
 * goes through set, so decoded values are checked as well.
 */
package com.xiaomi.miplay.transfer.command.field;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;

public class CommandIntegerField extends AbstractCommandField<Integer> {

    public CommandIntegerField(String name, int length) {
        super(name, length);
    }

    @Override
    public void set(@NonNull Integer data) {
        // Example: a length of 8 gives 2^8 - 1 = 255, and a length of 4 gives 15. A length of 0
        // allows only 0, which matches the input stream returning 0 for empty fields.
        int maxValue = (int) Math.pow(2, length()) - 1;
        if (data < 0 || data > maxValue) {
            throw new IllegalArgumentException(name() + " must be in range of [0, " + maxValue + "], not " + data);
        }
        super.set(data);
    }

    @Override
    public CommandIntegerField read(TransferBitInputStream bitInputStream) throws IOException {
        set(bitInputStream.readUnsignedNumber(length()));
        return this;
    }

    @Override
    public CommandIntegerField write(TransferBitOutputStream bitOutputStream) throws IOException {
        // get() returns an Integer that is unboxed here, so a value must have been set or read
        // first.
        bitOutputStream.writeUnsignedNumber(get(), length());
        return this;
    }

}
