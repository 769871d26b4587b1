package com.xiaomi.stat.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide ids, 1, 2, 3 and so on, each handed out once, whichever thread asks.
 */
public class IdGenerator {

    private static final AtomicInteger sLastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return sLastId.incrementAndGet();
    }
}
