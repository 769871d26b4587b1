package com.xiaomi.stat.event;

import com.xiaomi.stat.MiStatParams;
import com.xiaomi.stat.util.IdGenerator;

import java.util.LinkedHashMap;

/**
 * Turns the params of one tracked event into the event the recorder keeps, stamped with a fresh id
 * and the current time.
 */
public class EventBuilder {

    private EventBuilder() {
    }

    public static StatEvent build(MiStatParams params, boolean upload, String appId) {
        // The values are copied, so the event no longer changes with the params it came from.
        return new StatEvent(IdGenerator.nextId(), appId, params.getEventName(),
                params.getEventGroup(), new LinkedHashMap<String, Object>(params.getValues()),
                upload, System.currentTimeMillis());
    }
}
