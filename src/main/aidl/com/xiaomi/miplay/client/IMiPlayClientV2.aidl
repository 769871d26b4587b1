package com.xiaomi.miplay.client;

import com.xiaomi.miplay.client.IMiPlayClientCallback;
import com.xiaomi.miplay.client.MiPlayDevice;

interface IMiPlayClientV2 {
    void init(String id, int type, IMiPlayClientCallback callback);
    void unInit(String id);
    void startDiscovery(String id, int type);
    void stopDiscovery(String id);
    boolean isDiscovering(String id);
    int requestService(String id, in MiPlayDevice device);
    int startShow();
    int showPhoto(String photoPath);
    int rotatePhoto(String photoPath, boolean isClockwise, float degree);
    int zoomPhoto(String photoPath, int screenWid, int screenHih, int originPhotoWid, int originPhotoHih, int translatedXInScreen, int translatedYInScreen, float scale);
    int startSlideshow(int interval, boolean isLoop);
    int stopSlideshow();
    int stopShow();
    boolean isSupportPhoto();
    int getDeviceInfo(int type);
}
