/*
 * A fixed-width UTF-8 string, whose length is its capacity in bits. set rejects strings whose
 * encoded bytes exceed that capacity. On write the bytes are padded with 0x00 up to length/8
 * bytes, and on read trailing zero bytes are stripped again.
 */
package com.xiaomi.miplay.transfer.command.field;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;

public class CommandStringField extends AbstractCommandField<String> {

    public CommandStringField(String name, int length) {
        super(name, length);
    }

    @Override
    public void set(@NonNull String data) {
        // Example: "abc" encodes to 3 bytes, which is 24 bits, so it fits a 32-bit field. A null
        // or empty string counts as 0 bits.
        int length = 8 * TransferBitOutputStream.getUTF8Bytes(data).length;
        if (length > length()) {
            throw new IllegalArgumentException(name() + "'s length must smaller than " + length() + "bit, now is " + length + "bit.");
        }
        super.set(data);
    }

    @Override
    public CommandStringField read(TransferBitInputStream bitInputStream) throws IOException {
        set(bitInputStream.readUTF8String(length()));
        return this;
    }

    @Override
    public CommandStringField write(TransferBitOutputStream bitOutputStream) throws IOException {
        // The output is always exactly length()/8 bytes, padded with zeros when the string is
        // shorter.
        bitOutputStream.writeUTF8String(get(), length());
        return this;
    }
}
