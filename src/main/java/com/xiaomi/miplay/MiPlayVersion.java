/*
 * Protocol version numbers written into the advertised register-device command.
 */
package com.xiaomi.miplay;

public class MiPlayVersion {
    public static final int MAJOR_VERSION = 0;
    public static final int SUB_VERSION = 1;
}
