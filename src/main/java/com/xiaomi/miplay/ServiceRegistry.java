package com.xiaomi.miplay;

import android.util.SparseArray;

import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RegisterDeviceCommand;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class ServiceRegistry {

    /**
     * One service per service type. Advertise data lists them in key order.
     */
    private static SparseArray<IMiPlayService> mServiceArray = new SparseArray<>();

    /**
     * Returns 0 when added, 1 for null, 2 if the type is already registered; the existing service
     * is kept.
     */
    static int registerService(IMiPlayService service) {
        if (service == null) {
            return 1;
        }
        if (mServiceArray.indexOfKey(service.getServiceType()) >= 0) {
            return 2;
        }
        int serviceType = service.getServiceType();
        mServiceArray.put(serviceType, service);
        return 0;
    }

    /**
     * Returns 0 when removed, 1 for null, 2 if the type is absent. Removal is by type, so any
     * instance with that type removes the registered one.
     */
    static int unRegisterService(IMiPlayService service) {
        if (service == null) {
            return 1;
        }
        if (mServiceArray.indexOfKey(service.getServiceType()) < 0) {
            return 2;
        }
        int serviceType = service.getServiceType();
        mServiceArray.remove(serviceType);
        return 0;
    }

    public static IMiPlayService getService(int serviceType) {
        return mServiceArray.get(serviceType);
    }

    static byte[] getAdvertiseBytes(int deviceType) {
        RegisterDeviceCommand command = (RegisterDeviceCommand) CommandFactory.createCommand(2);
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
        // A failed encode yields an empty array, never null.
        return data == null ? new byte[0] : data;
    }
}
