package com.xiaomi.miplay.client.permission;

import java.util.HashMap;

/**
 * Holds a single static listener. addInterface replaces any earlier one, so callers must check for
 * null before use.
 */
public class PermissionUtils {
    public static void addInterface(PermissionInit listener) {
        init = listener;
    }

    public static void removeInterface() {
        init = null;
    }

    public static PermissionInit init;

    public interface PermissionInit {
        public void init(HashMap<String, String> deniedPermissions);
    }
}
