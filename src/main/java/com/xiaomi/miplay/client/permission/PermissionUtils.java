package com.xiaomi.miplay.client.permission;

import java.util.HashMap;

/**
 * Holds a single static listener. AddInterFace replaces any earlier one, so callers must check for
 * null before use.
 */
public class PermissionUtils {
    public static void AddInterFace(PermissionInit init1) {
        init = init1;
    }

    public static void RemoveInterface() {
        init = null;
    }

    public static PermissionInit init;

    public interface PermissionInit {
        public void init(HashMap<String, String> mPermissionMap);
    }
}
