/*
 * Builder gathers five settings, each 0 or null unless set; build passes them to an AppConfig
 * whose getters return them, advData as the caller's own array.
 */
package com.xiaomi.mi_connect_sdk.api;

/**
 * Stand-in for the connection service's advertise / discovery settings, built with Builder.
 */
public class AppConfig {
    private final int roleType;
    private final int commType;
    private final int discType;
    private final int commDataType;
    private final byte[] advData;

    private AppConfig(Builder builder) {
        roleType = builder.roleType;
        commType = builder.commType;
        discType = builder.discType;
        commDataType = builder.commDataType;
        advData = builder.advData;
    }

    public int getRoleType() {
        return roleType;
    }

    public int getCommType() {
        return commType;
    }

    public int getDiscType() {
        return discType;
    }

    public int getCommDataType() {
        return commDataType;
    }

    public byte[] getAdvData() {
        return advData;
    }

    public static class Builder {
        private int roleType;
        private int commType;
        private int discType;
        private int commDataType;
        private byte[] advData;

        public Builder roleType(int roleType) {
            this.roleType = roleType;
            return this;
        }

        public Builder commType(int commType) {
            this.commType = commType;
            return this;
        }

        public Builder discType(int discType) {
            this.discType = discType;
            return this;
        }

        public Builder commDataType(int commDataType) {
            this.commDataType = commDataType;
            return this;
        }

        public Builder advData(byte[] advData) {
            this.advData = advData;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }
}
