/*
 * A list of beans with a count in front. A separate integer field holds the item count and is read
 * or written before the items. The field's length is the count's bit width plus the sum of the
 * item lengths, and it is recomputed whenever the list is set or read. get hands out a copy, so
 * code inside the class changes the stored list through super.get().
 */
package com.xiaomi.miplay.transfer.command.field;

import android.support.annotation.NonNull;

import com.xiaomi.miplay.transfer.command.bean.AbstractCommandBean;
import com.xiaomi.miplay.transfer.command.bean.IBeanCreator;
import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommandListBeanField<T extends AbstractCommandBean> extends AbstractCommandField<List<T>> {
    private IBeanCreator<T>     itemCreator;
    /**
     * Kept equal to the list size by set, so its bit width also limits how many items the list can
     * hold.
     */
    private CommandIntegerField sizeField;

    public CommandListBeanField(String name, CommandIntegerField size, IBeanCreator<T> itemCreator) {
        super(name, 0);
        this.sizeField = size;
        this.itemCreator = itemCreator;
    }

    @Override
    public void set(@NonNull List<T> data) {
        super.set(data);
        // This throws IllegalArgumentException if the list has more items than the count field's
        // width can express.
        sizeField.set(data.size());
        calculateLength();
    }

    @Override
    public List<T> get() {
        List<T> data = super.get();
        // Callers get a new list each time, so adding to the returned list does not change the
        // field or its count.
        return data == null ? null : new ArrayList<T>(data);
    }

    private void calculateLength() {
        int length = sizeField.length();
        for (T item : get()) {
            length += item.getLength();
        }
        updateLength(length);
    }

    @Override
    public AbstractCommandField<List<T>> read(TransferBitInputStream bitInputStream) throws IOException {
        // The stored list is reused, which here is the list last passed to set. It is cleared so a
        // repeated read replaces the items instead of adding to them.
        if (super.get() == null) {
            set(new ArrayList<T>());
        }
        super.get().clear();

        // The count goes through CommandIntegerField.set, so its range check applies to the
        // decoded value.
        this.sizeField.read(bitInputStream);
        for (int i = 0; i < this.sizeField.get(); i++) {
            T item = itemCreator.onCreateBean();
            item.read(bitInputStream);
            super.get().add(item);
        }
        // Example: an 8-bit count with two items of 16 bits each gives 8 + 16 + 16 = 40.
        calculateLength();
        return this;
    }

    @Override
    public AbstractCommandField<List<T>> write(TransferBitOutputStream bitOutputStream) throws IOException {
        // With no list set, an empty list is set, which makes the count 0, so only the count is
        // written.
        if (super.get() == null) {
            set(new ArrayList<T>());
        }
        sizeField.write(bitOutputStream);
        for (T item : get()) {
            item.write(bitOutputStream);
        }
        return this;
    }

}
