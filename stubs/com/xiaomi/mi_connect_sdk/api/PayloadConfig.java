package com.xiaomi.mi_connect_sdk.api;

/**
 * Stand-in for the connection service's payload settings: the bytes and the endpoint they go to.
 */
public class PayloadConfig {
    private int endPointId;
    private int roleType;
    private byte[] payload;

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

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
