/*
 * Public entry point that forwards each instance call unchanged to a MiracastClient created in the
 * constructor and returns its result. It also defines integer constants for device types,
 * device-info keys, play types and control commands. Two static methods report fixed capabilities.
 */
package com.xiaomi.miplay.client.sdk;

import android.content.Context;

import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;

public class MiPlayClient {
    /**
     * Device-type values for the deviceType parameter of startDiscovery and getMiPlayDeviceList.
     */
    public static final int DEVICE_TYPE_COMPUTER = 1;
    public static final int DEVICE_TYPE_PHONE = 2;
    public static final int DEVICE_TYPE_TV = 3;

    /**
     * Keys for getDeviceInfo that select whether width or height is returned.
     */
    public static final int DEVICE_INFO_WIDTH = 1;
    public static final int DEVICE_INFO_HEIGHT = 2;

    /**
     * Play-type values, followed by control-command codes that continue the numbering from 3.
     */
    public static final int PLAY_TYPE_MIRROR = 1;
    public static final int PLAY_TYPE_MEDIA = 2;

    public static final int PAUSE_TYPE_CONTROL = 3;
    public static final int STOP_TYPE_CONTROL = 4;
    public static final int MIRROR_PHOTO_CONTROL = 5;

    private MiracastClient mMiracastClient;

    /**
     * Always reports false, whatever the device or state.
     */
    public static boolean isSupportLebo() {
        return false;
    }

    /**
     * Fixed value 3 that identifies this SDK level to callers.
     */
    public static int getSDKVersion() {
        return 3;
    }

    /**
     * Each MiPlayClient owns its own delegate, so state is not shared between instances.
     */
    public MiPlayClient(Context context) {
        mMiracastClient = new MiracastClient(context);
    }

    /**
     * The callback is handed straight to the delegate, which drives the asynchronous
     * initialisation.
     */
    public boolean initAsync(final MiPlayClientCallback callback) {
        return mMiracastClient.initAsync(callback);
    }

    public boolean isDiscovering() {
        return mMiracastClient.isDiscovering();
    }

    public void startDiscovery(int deviceType) {
        mMiracastClient.startDiscovery(deviceType);
    }

    public void stopDiscovery() {
        mMiracastClient.stopDiscovery();
    }

    public int requestService(MiPlayDevice device) {
        return mMiracastClient.requestService(device);
    }

    public void unInit() {
        mMiracastClient.unInit();
    }

    public List<MiPlayDevice> getMiPlayDeviceList(int deviceType) {
        return mMiracastClient.getMiPlayDeviceList(deviceType);
    }

    /**
     * Pass DEVICE_INFO_WIDTH (1) or DEVICE_INFO_HEIGHT (2); the value is forwarded unchanged.
     */
    public int getDeviceInfo(int type) {
        return mMiracastClient.getDeviceInfo(type);
    }

    public int startShow() {
        return mMiracastClient.startShow();
    }

    public int showPhoto(String photoPath) {
        return mMiracastClient.showPhoto(photoPath);
    }

    public int stopSlideshow () {
        return mMiracastClient.stopSlideshow();
    }

    /**
     * The interval and shuffle flag are forwarded unchanged to the delegate.
     */
    public int startSlideshow(int time, boolean shuffle) {
        return mMiracastClient.startSlideshow(time, shuffle);
    }

    public int rotatePhoto(String photoPath, boolean clockwise, float angle) {
        return mMiracastClient.rotatePhoto(photoPath, clockwise, angle);
    }

    /**
     * Image size, view size, source position and zoom factor pass through unchanged, and the
     * delegate interprets them.
     */
    public int zoomPhoto(String photoPath, int imageWidth, int imageHeight, int width,
                         int height, int sourcePositionX, int sourcePositionY, float zoom) {
        return mMiracastClient.zoomPhoto(photoPath, imageWidth, imageHeight,
            width, height, sourcePositionX, sourcePositionY, zoom);
    }

    public int stopShow() {
        return mMiracastClient.stopShow();
    }

    public boolean isSupportPhoto() {
        return  mMiracastClient.isSupportPhoto();
    }
}
