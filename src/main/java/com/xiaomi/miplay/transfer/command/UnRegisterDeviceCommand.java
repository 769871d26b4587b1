/*
 * Header-only command with an empty payload; it encodes to a 2-byte frame.
 */
package com.xiaomi.miplay.transfer.command;

public class UnRegisterDeviceCommand extends AbstractCommand {

    UnRegisterDeviceCommand(int commandType) {
        super(commandType);
    }

}
