/*
 * Fields start as 0, 0 and false until their setters run.
 */
package com.xiaomi.mi_connect_sdk.api;

/**
 * Stand-in for the connection service's connection settings: which endpoint, in which role.
 */
public class ConnectionConfig {
    private int endPointId;
    private int roleType;
    private boolean endPointTrusted;

    public int getEndPointId() {
        return endPointId;
    }

    public void setEndPointId(int endPointId) {
        this.endPointId = endPointId;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public boolean isEndPointTrusted() {
        return endPointTrusted;
    }

    public void setEndPointTrusted(boolean endPointTrusted) {
        this.endPointTrusted = endPointTrusted;
    }
}
