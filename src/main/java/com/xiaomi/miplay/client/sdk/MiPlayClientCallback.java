/*
 * Abstract Binder stub that callers subclass to receive client callbacks.
 */
package com.xiaomi.miplay.client.sdk;

import com.xiaomi.miplay.client.IMiPlayClientCallback;

public abstract class MiPlayClientCallback extends IMiPlayClientCallback.Stub {
}
