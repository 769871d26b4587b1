/*
 * Holds the device and chosen service of one client connection together with the callback to
 * notify; MiPlayClient reads and sets mConnected directly within the package.
 */
package com.xiaomi.miplay;

import com.xiaomi.miplay.service.IMiPlayService;

public class MiPlayConnection implements IMiPlayConnection {
    /**
     * Package-private; MiPlayClient sets it after the first service response so later responses
     * skip the accept.
     */
    boolean mConnected;
    private MiPlayDevice mDevice;
    private IMiPlayService mService;
    private MiPlayClientCallback mCallback;

    MiPlayConnection(MiPlayDevice device, IMiPlayService service, MiPlayClientCallback callback) {
        mDevice = device;
        mService = service;
        mCallback = callback;
    }

    @Override
    public MiPlayDevice getConnectionDevice() {
        // Constructs a new MiPlayDevice from the stored one on each call.
        return new MiPlayDevice(mDevice);
    }

    /**
     * get current service
     *
     * @return service
     */
    @Override
    public IMiPlayService getService() {
        return mService;
    }

    @Override
    public void disconnect() {
        // Only reports Disconnect with this service's type to the callback; no SDK call is made
        // here.
        if (mCallback != null) {
            mCallback.Disconnect(mService.getServiceType());
        }
    }
}
