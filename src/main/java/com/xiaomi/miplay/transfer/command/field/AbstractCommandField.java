/*
 * A named value with a bit length, which a command reads from or writes to a bit stream. Each
 * subclass decides how read and write turn the value into bits, and some check values in set. Both
 * read and write return the field, so calls can be chained.
 */
package com.xiaomi.miplay.transfer.command.field;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;

public abstract class AbstractCommandField<T> {
    private String  name;
    /**
     * Null until set or read assigns a value.
     */
    private T       data;
    /**
     * 此字段的长度, 当T是字符串或者数字类型的时候, 单位是比特.
     */
    private int     length;

    public AbstractCommandField(String name, int length) {
        this.name = name;
        this.length = length;
    }

    public void set(@NonNull T data) {
        this.data = data;
    }

    public T get() {
        return this.data;
    }

    public final String name() {
        return name;
    }

    public final int length() {
        return length;
    }

    /**
     * Used by subclasses whose size depends on their content, such as nested beans and lists, to
     * keep length() equal to what read or write will take on the stream.
     */
    protected final void updateLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "AbstractCommandField{" + "name='" + name + '\'' + ", data=" + data + ", length=" + length + '}';
    }

    public abstract AbstractCommandField<T> read(TransferBitInputStream bitInputStream) throws IOException;

    public abstract AbstractCommandField<T> write(TransferBitOutputStream bitOutputStream) throws IOException;
}
