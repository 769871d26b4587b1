/*
 * Header-only command with an empty payload; it encodes to a 2-byte frame.
 */
package com.xiaomi.miplay.transfer.command;

public class RequestDeviceListCommand extends AbstractCommand {

    RequestDeviceListCommand(int commandType) {
        super(commandType);
    }
}
