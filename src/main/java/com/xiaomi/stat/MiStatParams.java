package com.xiaomi.stat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values attached to one event, kept in the order they were put. MiStat.trackEvent copies
 * them into a new instance that also names the event and its group.
 */
public class MiStatParams {

    private final String eventName;
    private final String eventGroup;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public MiStatParams() {
        this(null, null, null);
    }

    MiStatParams(String eventName, String eventGroup, MiStatParams params) {
        this.eventName = eventName;
        this.eventGroup = eventGroup;
        if (params != null) {
            values.putAll(params.values);
        }
    }

    /**
     * A later put with the same key replaces the earlier value.
     */
    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventGroup() {
        return eventGroup;
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
