package com.xiaomi.stat.event;

import java.util.Map;

/**
 * One recorded event as it is handed to the analytics server. upload is true for an event that
 * must be handed over at once rather than with the next interval upload.
 */
public class StatEvent {

    public final int id;
    public final String appId;
    public final String name;
    public final String group;
    public final Map<String, Object> values;
    public final boolean upload;
    public final long timeMillis;

    StatEvent(int id, String appId, String name, String group, Map<String, Object> values,
            boolean upload, long timeMillis) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.group = group;
        this.values = values;
        this.upload = upload;
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        return "StatEvent{id=" + id + ", appId=" + appId + ", name=" + name + ", group=" + group
                + ", values=" + values + ", upload=" + upload + ", time=" + timeMillis + "}";
    }
}
