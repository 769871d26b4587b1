/*
 * Header-only command with no payload fields; it encodes to 2 bytes with length 0.
 */
package com.xiaomi.miplay.transfer.command;

public class GetDeviceInformationCommand extends AbstractCommand {

    GetDeviceInformationCommand(int commandType) {
        super(commandType);
    }

}
