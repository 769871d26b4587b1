/*
 * Base for command beans that are serialized field by field. Subclasses append their fields to
 * mFieldList in their constructors, and write, read and getLength each walk that list in insertion
 * order. That order is the serialized layout, so read only lines up with write when both sides
 * build the same bean type.
 */
package com.xiaomi.miplay.transfer.command.bean;

import com.xiaomi.miplay.transfer.command.field.AbstractCommandField;
import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractCommandBean {
    protected ArrayList<AbstractCommandField> mFieldList = new ArrayList<>();

    public final void write(TransferBitOutputStream transferBitOutputStream) throws IOException {
        for (AbstractCommandField abstractCommandField : mFieldList) {
            abstractCommandField.write(transferBitOutputStream);
        }
    }

    public final void read(TransferBitInputStream transferBitInputStream) throws IOException {
        for (AbstractCommandField abstractCommandField : mFieldList) {
            abstractCommandField.read(transferBitInputStream);
        }
    }

    public final int getLength() {
        int length = 0;
        for (AbstractCommandField abstractCommandField : mFieldList) {
            // Sums each field's own length; a bean with no fields returns 0.
            length += abstractCommandField.length();
        }
        return length;
    }

    @Override
    public String toString() {
        return "AbstractCommandBean" +
                "{mFieldList=" + mFieldList +
                '}';
    }
}
