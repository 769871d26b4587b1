/*
 * Models a binary command frame: a 16-bit header holding an 8-bit type and an 8-bit payload length
 * in bytes, followed by the payload fields that subclasses append to fieldList. Writing and
 * reading both walk fieldList in the same order, so subclasses must add their fields in wire
 * order. The header fields are not in fieldList. CommandFactory writes them itself, and on decode
 * it reads them with the static readers before it calls readCommand.
 */
package com.xiaomi.miplay.transfer.command;

import com.xiaomi.miplay.transfer.command.field.AbstractCommandField;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;
import com.xiaomi.miplay.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractCommand {

    private static final String TAG = "AbstractCommand";

    /**
     * Header size in bits, equal to the type width plus the length width. CommandFactory divides
     * it by 8 to get the 2-byte minimum frame size.
     */
    static final int COMMAND_HEADER_BIT = 16;

    private static final int COMMAND_TYPE_BIT = 8;
    private static final int COMMAND_LENGTH_BIT = 8;

    /**
     * Payload fields in wire order, filled by subclass constructors.
     */
    protected final ArrayList<AbstractCommandField> fieldList = new ArrayList<>();
    private final CommandIntegerField commandType = new CommandIntegerField("commandType", COMMAND_TYPE_BIT);
    private final CommandIntegerField commandLength = new CommandIntegerField("commandLength", COMMAND_LENGTH_BIT);

    AbstractCommand(int commandType) {
        this.commandType.set(commandType);
    }

    final CommandIntegerField getCommandType() {
        return commandType;
    }

    /**
     * Sums the bit lengths of all payload fields and stores the result rounded up to whole bytes.
     * For example, 28 bits gives (28 + 7) / 8 = 4 bytes. The value is recomputed on every call, so
     * it follows any field changes made since the last call.
     */
    final CommandIntegerField getCommandLength() {
        int length = 0;
        for (AbstractCommandField commandField : fieldList) {
            length += commandField.length();
        }
        LogUtil.i(TAG, "getCommandLength: length is " + length + ", Math.ceil is " + (int) Math.ceil(length / 8.0));
        // Round the bit length up to whole bytes
        commandLength.set((length + 7) / 8);
        return commandLength;
    }

    final void writeCommand(TransferBitOutputStream bos) throws IOException {
        for (AbstractCommandField commandField : fieldList) {
            commandField.write(bos);
        }
    }

    final void readCommand(TransferBitInputStream bis) throws IOException {
        for (AbstractCommandField commandField : fieldList) {
            commandField.read(bis);
        }
    }

    /**
     * Uses a throwaway field so the type can be read before any concrete command exists. On a
     * stream this must come before readCommandLength, since the type precedes the length on the
     * wire.
     */
    static int readCommandType(TransferBitInputStream bis) throws IOException {
        return new CommandIntegerField("commandType", COMMAND_TYPE_BIT).read(bis).get();
    }

    static int readCommandLength(TransferBitInputStream bis) throws IOException {
        return new CommandIntegerField("commandLength", COMMAND_LENGTH_BIT).read(bis).get();
    }

    @Override
    public String toString() {
        return "AbstractCommand{" +
                "commandType=" + commandType +
                ", commandLength=" + commandLength +
                ", fieldList=" + fieldList +
                '}';
    }
}
