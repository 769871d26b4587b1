/*
 * Maps type codes to concrete commands and converts commands to and from byte frames.
 * decodeCommand reads the header type, gets an empty command of that type from createCommand,
 * reads its fields, and then checks that the frame size and the declared length match the fields
 * just read. encodeCommand writes the header from the command's type and its computed length, then
 * writes the fields, and runs the same size check on the result. Both methods return null instead
 * of throwing when they hit an IO error, an unknown type or a size mismatch.
 */
package com.xiaomi.miplay.transfer.command;

import com.xiaomi.miplay.MiPlayConstants;
import com.xiaomi.miplay.transfer.command.field.CommandIntegerField;
import com.xiaomi.miplay.transfer.io.TransferBitInputStream;
import com.xiaomi.miplay.transfer.io.TransferBitOutputStream;
import com.xiaomi.miplay.utils.ByteUtils;
import com.xiaomi.miplay.utils.IOUtils;
import com.xiaomi.miplay.utils.LogUtil;

import java.io.IOException;

/**
 * <p>Command create factory</p>
 */
public class CommandFactory {

    /**
     * Returns a new command with no field values set, or null for any type not listed here.
     * decodeCommand treats that null as an undecodable frame.
     */
    public static AbstractCommand createCommand(int commandType) {
        AbstractCommand command;
        switch (commandType) {
            case MiPlayConstants.COMMAND_TYPE_GET_DEVICE_INFORMATION:
                command = new GetDeviceInformationCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_REGISTER_DEVICE:
                command = new RegisterDeviceCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_UNREGISTER_DEVICE:
                command = new UnRegisterDeviceCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_REQUEST_DEVICE_LIST:
                command = new RequestDeviceListCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_RESPOND_DEVICE_LIST:
                command = new RespondDeviceListCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_REQUEST_SERVICE:
                command = new RequestServiceCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_RESPOND_SERVICE:
                command = new RespondServiceCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_REQUEST_STOP_SERVICE:
                command = new RequestStopServiceCommand(commandType);
                break;
            case MiPlayConstants.COMMAND_TYPE_RESPOND_STOP_SERVICE:
                command = new RespondStopServiceCommand(commandType);
                break;
            default:
                command = null;
                break;
        }
        return command;
    }

    public static AbstractCommand decodeCommand(byte[] commandData) {
        // Rejects null input and frames shorter than the 2-byte header before any stream is
        // opened.
        if (!isHeaderValid(commandData)) {
            return null;
        }

        LogUtil.d("decode_data is " + ByteUtils.toPrintString(commandData));
        AbstractCommand command;
        TransferBitInputStream bis = null;
        try {
            bis = new TransferBitInputStream(commandData);
            int commandType = AbstractCommand.readCommandType(bis);
            command = createCommand(commandType);
            if (command == null) {
                return null;
            }

            // The declared length is read before the fields but is only checked after them,
            // because the actual length comes from the decoded fields.
            int commandLength = AbstractCommand.readCommandLength(bis);
            command.readCommand(bis);
            // Example: with a declared length of 4, the frame must be exactly 2 + 4 = 6 bytes, and
            // the decoded fields must round up to 4 bytes.
            if (!isDataValid(commandData, commandLength, command)) {
                return null;
            }

            LogUtil.d("decodeCommand is " + command);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null returns inside the try.
            IOUtils.closeSilently(bis);
        }
        return command;
    }

    public static byte[] encodeCommand(AbstractCommand command) {
        if (command == null) {
            return null;
        }

        CommandIntegerField commandType = command.getCommandType();
        // Calling this also stores the freshly computed payload byte count in the header field
        // before it is written.
        CommandIntegerField commandLength = command.getCommandLength();

        LogUtil.d("encodeCommand is " + command);

        byte[] commandData;
        TransferBitOutputStream bos = null;
        try {
            // Capacity in bits is 8 + 8 + payload bytes × 8. For example, 4 payload bytes gives 48
            // bits.
            bos = new TransferBitOutputStream(
                    commandType.length() + commandLength.length() + commandLength.get() * 8);

            commandType.write(bos);
            commandLength.write(bos);
            command.writeCommand(bos);
            commandData = bos.toByteArray();

            // Returns null unless the produced array is exactly the 2 header bytes plus the
            // declared payload bytes.
            if (!isDataValid(commandData, commandLength.get(), command)) {
                return null;
            }

            LogUtil.d("encode_data is " + ByteUtils.toPrintString(commandData));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeSilently(bos);
        }

        return commandData;
    }

    private static boolean isHeaderValid(byte[] data) {
        return data != null && data.length >= AbstractCommand.COMMAND_HEADER_BIT / 8;
    }

    /**
     * Calls getCommandLength again, so the command's stored length is recomputed. On decode this
     * compares the declared length against the length of the fields just read.
     */
    private static boolean isDataValid(byte[] data, int commandLength, AbstractCommand command) {
        return (isHeaderValid(data) && (data.length == AbstractCommand.COMMAND_HEADER_BIT / 8 + commandLength)
                && (command != null) && (commandLength == command.getCommandLength().get()));
    }
}
