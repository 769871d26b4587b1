/*
 * Declares the discovery, connection, screen-mirroring and photo-show operations with the same
 * signatures that MiPlayClient exposes, so implementations stay interchangeable with that facade.
 */
package com.xiaomi.miplay.client.sdk;

import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;

public interface MiPlayClientInterface {

    boolean initAsync(final MiPlayClientCallback callback);

    boolean isDiscovering();

    void startDiscovery(int deviceType);

    void stopDiscovery();

    int requestService(MiPlayDevice device);

    void unInit();

    List<MiPlayDevice> getMiPlayDeviceList(int deviceType);

    /**
     * type uses the MiPlayClient DEVICE_INFO_WIDTH or DEVICE_INFO_HEIGHT keys.
     */
    int getDeviceInfo(int type);

    int startShow();

    int showPhoto(String photoPath);

    int stopSlideshow();

    int startSlideshow(int time, boolean shuffle);

    int rotatePhoto(String photoPath, boolean clockwise, float angle);

    /**
     * The photo path plus image and view sizes, source offset and zoom factor describe one zoom
     * step.
     */
    int zoomPhoto(String photoPath, int imageWidth, int imageHeight, int width,
                  int height, int sourcePositionX, int sourcePositionY, float zoom);

    int stopShow();

    boolean isSupportPhoto();
}
