/*
 * A field that holds one nested bean instead of a plain value. Its length starts at 0 and follows
 * the bean's getLength once a bean is set. Both read and write first create a bean through the
 * creator if none is held, so an unset field still reads or writes a default bean. The bean itself
 * then does the bit-level work.
 */
package com.xiaomi.miplay.transfer.command.field;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.AbstractCommandBean;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;

public class CommandBeanField<T extends AbstractCommandBean> extends AbstractCommandField<T> {
    private IBeanCreator<T> creator;

    public CommandBeanField(String name, @NonNull IBeanCreator<T> creator) {
        super(name, 0);
        this.creator = creator;
    }

    @Override
    public void set(@NonNull T data) {
        super.set(data);
        // The length is copied from the bean now, so a bean changed later through get() is not
        // seen until the next read or set.
        updateLength(data.getLength());
    }

    @Override
    public AbstractCommandField<T> read(TransferBitInputStream bitInputStream) throws IOException {
        if (get() == null) {
            set(creator.onCreateBean());
        }
        get().read(bitInputStream);
        // The bean's length can depend on what it just decoded, so the length is synced again
        // after reading.
        updateLength(get().getLength());
        return this;
    }

    @Override
    public AbstractCommandField<T> write(TransferBitOutputStream bitOutputStream) throws IOException {
        // A bean created here goes through set, so the length is updated before writing.
        if (get() == null) {
            set(creator.onCreateBean());
        }
        get().write(bitOutputStream);
        return this;
    }
}
