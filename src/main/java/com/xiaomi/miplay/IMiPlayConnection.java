/*
 * Gives access to a connection's device and IMiPlayService, and a way to end it.
 */
package com.xiaomi.miplay;

import com.xiaomi.miplay.service.IMiPlayService;

public interface IMiPlayConnection {
    MiPlayDevice getConnectionDevice();
    IMiPlayService getService();
    void disconnect();
}
