/*
 * Central place for building command beans: plain constructors for fixed layouts, a type switch
 * for format descriptors, and per-service hooks for extra beans. The IBeanCreator callbacks in
 * DeviceInfo, ServiceInfo and ServiceFormatInfo delegate to these methods.
 */
package com.xiaomi.miplay.transfer.command.bean;

import com.xiaomi.miplay.MiPlayConstants;
import com.xiaomi.miplay.ServiceRegistry;
import com.xiaomi.miplay.service.IMiPlayService;

public class BeanFactory {
    /**
     * 创建ServiceInfo对象
     */
    public static ServiceInfo createServiceInfo() {
        return new ServiceInfo();
    }

    /**
     * 创建DeviceInfo对象
     */
    public static DeviceInfo createDeviceInfo() {
        return new DeviceInfo();
    }

    /**
     * 创建ServiceFormatInfo对象
     */
    public static ServiceFormatInfo createServiceFormatInfo() {
        return new ServiceFormatInfo();
    }

    /**
     * 创建ServiceFormatDesc对象
     *
     * @param type 1 = video, 2 = audio, 3 = image
     */
    public static ServiceFormatDesc createServiceFormatDesc(int type) {
        if (type == MiPlayConstants.SERVICE_FORMAT_TYPE_VIDEO_CUSTOM) {
            return new ServiceFormatDescVideo();
        } else if (type == MiPlayConstants.SERVICE_FORMAT_TYPE_AUDIO_CUSTOM) {
            return new ServiceFormatDescAudio();
        } else if (type == MiPlayConstants.SERVICE_FORMAT_TYPE_IMAGE_CUSTOM) {
            return new ServiceFormatDescImage();
        } else {
            // Any other type, including an unknown one, gets the base ServiceFormatDesc, which has
            // no fields of its own.
            return new ServiceFormatDesc();
        }
    }

    /**
     * 创建RequestServiceExtra对象
     */
    public static RequestServiceExtra createRequestServiceExtra(int serviceType) {
        // A registered service may supply its own subclass. When no service is registered for
        // serviceType, or the service returns null, the empty base RequestServiceExtra is used, so
        // this method never returns null.
        IMiPlayService iMiPlayService = ServiceRegistry.getService(serviceType);
        if (null != iMiPlayService) {
            RequestServiceExtra result = iMiPlayService.newRequestServiceExtraInstance();
            if (null != result) {
                return result;
            }
        }
        return new RequestServiceExtra();
    }

    /**
     * 创建RespondServiceExtra对象
     */
    public static RespondServiceExtra createResponseServiceExtra(int serviceType) {
        // Same fallback as createRequestServiceExtra, using the service's respond-extra hook
        // instead.
        IMiPlayService iMiPlayService = ServiceRegistry.getService(serviceType);
        if (null != iMiPlayService) {
            RespondServiceExtra result = iMiPlayService.newRespondServiceExtraInstance();
            if (null != result) {
                return result;
            }
        }
        return new RespondServiceExtra();
    }

    private BeanFactory() {
    }
}
