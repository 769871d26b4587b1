/*
 * Keeps an in-memory registry of MiPlay peer devices keyed by device id, and builds those device
 * objects from connection endpoint data. parse turns an endpoint's name string and info bytes into
 * a MiPlayDevice. Callers then store it with tryAdd or tryUpdate, map an endpoint back to a device
 * id with getIdFromEndPointId, and remove entries with delete or reset.
 */
package com.xiaomi.miplay;

import android.text.TextUtils;
import android.util.SparseArray;

import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RegisterDeviceCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {

    /**
     * Holds one entry per device id; putting an existing id overwrites the stored device.
     */
    private SparseArray<MiPlayDevice> mDeviceArray = new SparseArray<MiPlayDevice>();

    /**
     * Returns false and keeps the stored device when the id is already present, so a first-seen
     * device is never replaced here; tryUpdate is the replacing path.
     */
    public boolean tryAdd(MiPlayDevice device) {
        if (mDeviceArray.indexOfKey(device.getId()) < 0) {
            mDeviceArray.put(device.getId(), device);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the stored entry only when endpoint id, name, ip, mac or Bluetooth address differ,
     * and adds the device when its id is not stored yet. A change only in version, type or service
     * list returns false and keeps the old entry.
     */
    public boolean tryUpdate(MiPlayDevice newDevice) {
        MiPlayDevice device = mDeviceArray.get(newDevice.getId());
        // A missing entry short-circuits here, so deviceEquals only ever compares two non-null
        // devices.
        if (device == null || !deviceEquals(newDevice, device)) {
            mDeviceArray.put(newDevice.getId(), newDevice);
            return true;
        } else {
            return false;
        }
    }

    public boolean delete(int deviceId) {
        if (mDeviceArray.indexOfKey(deviceId) >= 0) {
            mDeviceArray.delete(deviceId);
            return true;
        } else
            return false;
    }

    /**
     * Scans in ascending id order, because SparseArray keeps its keys sorted. It returns the id of
     * the first device whose endpoint id matches, or -1 when none matches or the registry is
     * empty.
     */
    public int getIdFromEndPointId(int endPointId) {
        int size = mDeviceArray.size();
        for (int i = 0; i < size; i++) {
            int key = mDeviceArray.keyAt(i);
            MiPlayDevice device = mDeviceArray.get(key);
            if (device != null) {
                if (device.getEndPointId() == endPointId) {
                    return device.getId();
                }
            }

        }
        return -1;
    }

    public void reset() {
        mDeviceArray.clear();
    }

    /**
     * TextUtils.equals treats two null strings as equal, so a null name matches a null name but
     * not "".
     */
    private boolean deviceEquals(MiPlayDevice d1, MiPlayDevice d2) {
        if (d1.getEndPointId() != d2.getEndPointId()) {
            return false;
        }
        if (!TextUtils.equals(d1.getName(), d2.getName())) {
            return false;
        }
        if (!TextUtils.equals(d1.getIp(), d2.getIp())) {
            return false;
        }
        if (!TextUtils.equals(d1.getMac(), d2.getMac())) {
            return false;
        }
        if (!TextUtils.equals(d1.getBluetoothAddress(), d2.getBluetoothAddress())) {
            return false;
        }
        return true;
    }

    /**
     * For example, {"name":"TV"} gives the name "TV" and leaves ip, mac and Bluetooth address
     * empty, because optString returns "" for absent keys. A non-JSON name such as TV is kept
     * whole. Returns null when endpointInfo decodes to nothing.
     */
    public static MiPlayDevice parse(int point, String endPointName, byte[] endpointInfo) {
        String name = endPointName;
        String ip = "";
        String mac = "";
        String bluetoothAddress = "";
        try {
            JSONObject object = new JSONObject(endPointName);
            name = object.optString("name");
            ip = object.optString("ip");
            mac = object.optString("wifiMac");
            bluetoothAddress = object.optString("bdAddr");
        } catch (JSONException e) {
            // not JSON: keep the raw endpoint name
        }
        // The id, versions, type and service list come only from the decoded register command,
        // never from the name string.
        RegisterDeviceCommand registerDeviceCommand = (RegisterDeviceCommand) CommandFactory.decodeCommand(endpointInfo);
        if (registerDeviceCommand == null) {
            return null;
        }
        MiPlayDevice device = new MiPlayDevice();
        device.setId(registerDeviceCommand.getDeviceId());
        device.setEndPointId(point);
        device.setName(name);
        device.setIp(ip);
        device.setMac(mac);
        device.setBluetoothAddress(bluetoothAddress);
        device.setMajorVersion(registerDeviceCommand.getMajorVersion());
        device.setSubVersion(registerDeviceCommand.getSubVersion());
        device.setDeviceType(registerDeviceCommand.getDeviceType());
        device.setServiceInfoList(registerDeviceCommand.getServiceInfoList());
        return device;
    }
}
