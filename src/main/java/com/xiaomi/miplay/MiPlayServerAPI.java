/*
 * Server-side MiPlay operations: the lifecycle, advertising, accepting or rejecting a connection
 * by id, and ending the current one.
 */
package com.xiaomi.miplay;

public interface MiPlayServerAPI {
    void init(int deviceType, MiPlayServerCallback callback);

    void unInit();

    void startAdvertising(int discType, int commType);

    void stopAdvertising();

    boolean isAdvertising();

    void acceptConnection(int id);

    void rejectConnection(int id);

    void disconnect();

    boolean isMiconnectP2PMode();

}
