/*
 * Holds the registered MiPlay services in a static map keyed by service type, shared across the
 * process, and turns them into the advertising payload. Registration answers null and duplicate
 * types with status codes instead of replacing an entry, and a lookup returns null for an unknown
 * type.
 */
package com.xiaomi.miplay;

import android.util.SparseArray;

import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RegisterDeviceCommand;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {

    private static SparseArray<IMiPlayService> mServiceArray = new SparseArray<>();

    static int registerService(IMiPlayService service) {
        if (service == null) {
            return MiPlayConstants.REGISTER_SERVICE_INVALID_SERVICE;
        }
        // The existing service is kept, and the new one is not stored.
        if (mServiceArray.indexOfKey(service.getServiceType()) >= 0) {
            return MiPlayConstants.REGISTER_SERVICE_ALREADY_REGISTERED;
        }
        int serviceType = service.getServiceType();
        mServiceArray.put(serviceType, service);
        return MiPlayConstants.REGISTER_SERVICE_SUCCESS;
    }

    static int unRegisterService(IMiPlayService service) {
        if (service == null) {
            return MiPlayConstants.UNREGISTER_SERVICE_INVALID_SERVICE;
        }
        if (mServiceArray.indexOfKey(service.getServiceType()) < 0) {
            return MiPlayConstants.UNREGISTER_SERVICE_NOT_REGISTERED;
        }
        int serviceType = service.getServiceType();
        mServiceArray.remove(serviceType);
        return MiPlayConstants.UNREGISTER_SERVICE_SUCCESS;
    }

    public static IMiPlayService getService(int serviceType) {
        return mServiceArray.get(serviceType);
    }

    /**
     * Encodes the version, the device id, the device type and one ServiceInfo per registered
     * service. They come in ascending service-type order, because SparseArray keeps its keys
     * sorted. A failed encoding yields an empty array instead of null.
     */
    static byte[] getAdvertiseBytes(int deviceType) {
        RegisterDeviceCommand command = (RegisterDeviceCommand) CommandFactory.createCommand(MiPlayConstants.COMMAND_TYPE_REGISTER_DEVICE);
        command.setMajorVersion(MiPlayVersion.MAJOR_VERSION);
        command.setSubVersion(MiPlayVersion.SUB_VERSION);
        command.setDeviceId(MiPlay.ID);
        command.setDeviceType(deviceType);
        List<ServiceInfo> list = new ArrayList<>();
        for (int i = 0; i < mServiceArray.size(); i++) {
            list.add(mServiceArray.valueAt(i).getServiceInfo());
        }
        command.setServiceInfoList(list);
        byte[] data = CommandFactory.encodeCommand(command);
        return data == null ? new byte[0] : data;
    }
}
