/*
 * Client side of a MiPlay session on the mi_connect SDK: it discovers endpoints, keeps those
 * offering a usable service in a DeviceManager, and drives one connection through request, service
 * payload, accept and disconnect, reporting each step to MiPlayClientCallback. init must run
 * before the other calls because it creates the MiApp, the DeviceManager and the callback
 * reference, and startDiscovery recreates the MiApp if unInit cleared it. mCurrentConnection is
 * the shared state: requestService sets it, and disconnect, connection failure and onDisconnection
 * clear it. A RespondServiceCommand arriving in onPayloadReceived accepts the SDK connection and
 * reports success.
 */
package com.xiaomi.miplay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mi_connect_sdk.api.AppConfig;
import com.xiaomi.mi_connect_sdk.api.ConnectionConfig;
import com.xiaomi.mi_connect_sdk.api.MiApp;
import com.xiaomi.mi_connect_sdk.api.MiAppCallback;
import com.xiaomi.mi_connect_sdk.api.MiConnect;
import com.xiaomi.mi_connect_sdk.api.PayloadConfig;
import com.xiaomi.miplay.service.IMiPlayService;
import com.xiaomi.miplay.transfer.command.AbstractCommand;
import com.xiaomi.miplay.transfer.command.CommandFactory;
import com.xiaomi.miplay.transfer.command.RequestServiceCommand;
import com.xiaomi.miplay.transfer.command.RequestStopServiceCommand;
import com.xiaomi.miplay.transfer.command.RespondServiceCommand;
import com.xiaomi.miplay.transfer.command.bean.DeviceInfo;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.ServiceInfo;
import com.xiaomi.miplay.utils.ByteUtils;
import com.xiaomi.miplay.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MiPlayClient implements MiPlayClientAPI {
    private static final String TAG = "MiPlayClient";
    /**
     * Second log tag, used for endpoint-found messages, separate from TAG.
     */
    private static final String TAG_MIPLY = "miplay_time";
    private final Context mAppContext;
    //wrapped in MiConnectLogger
    private MiApp mMiConnect;
    /**
     * Guard that makes repeated init calls no-ops until unInit resets it.
     */
    private volatile boolean mInited;
    /**
     * Set by init, replaced in requestService when the chosen device reports a nonzero type, and
     * sent in the DeviceInfo of the service request.
     */
    private int mDeviceType;
    /**
     * Makes startDiscovery and stopDiscovery idempotent: each acts only when the flag differs from
     * the state it sets.
     */
    private boolean mIsDiscovering;
    /**
     * Play type from the latest startDiscovery; it filters found endpoints and picks the service
     * in requestService and getCurrentServiceType.
     */
    private int mPlayType;
    private MiPlayClientCallback mCallback;
    private DeviceManager mDeviceManager;
    /**
     * At most one connection at a time; requestService refuses a new one while this is set.
     */
    private MiPlayConnection mCurrentConnection;
    /**
     * Every handler below acts only on events for the app id MiPlay.APP_ID; events for any other
     * app id are dropped after logging.
     */
    private MiAppCallback mMiConnectCallback = new MiAppCallback() {
        @Override
        public void onAdvertingResult(int appId, int result) {
            LogUtil.d(TAG, "onAdvertingResult: ");
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onAdvertingResult: result=" + result);
                }
            }
        }

        @Override
        public void onDiscoveryResult(int appId, int result) {
            LogUtil.d(TAG, "onDiscoveryResult: ");
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onDiscoveryResult: result=" + result);
                }
            }
        }

        @Override
        public void onEndpointFound(int appId, int id, String extra, byte[] data) {
            // Runs for every endpoint report, including repeats of one already known, so it
            // decides between found, updated and no event.
            LogUtil.d(TAG, "onEndpointFound: " + MiPlay.DEBUG);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG_MIPLY, "miconnect EndpointFound: id=" + id + " extra=" + extra + " data=" + ByteUtils.toPrintString(data));
                }
                MiPlayDevice device = DeviceManager.parse(id, extra, data);
                LogUtil.d(TAG, "device: id=" +device);
                // Endpoints without a service for the current mPlayType, or without quick P2P
                // support, are dropped before they reach DeviceManager.
                if (!MiPlay.hasSupportService(device, mPlayType)) {
                    Log.e(TAG_MIPLY, " not support Service  EndpointFound: id=" + id + ",mPlayType: " + mPlayType);
                    return;
                }
                if (!MiPlay.hasSupportServiceQuickP2P(device)) {
                    Log.e(TAG_MIPLY, " not support Service quickP2P  EndpointFound: id=" + id);
                    return;
                }
                //check if new device
                if (mDeviceManager != null) {
                    // tryAdd succeeding means a new device and gives onDeviceFound; otherwise
                    // tryUpdate decides whether onDeviceUpdate fires, and an unchanged device
                    // gives no callback.
                    if (mDeviceManager.tryAdd(device)) {
                        if (mCallback != null) {
                            mCallback.onDeviceFound(device);
                        }
                    } else {
                        if (mDeviceManager.tryUpdate(device)) {
                            if (mCallback != null) {
                                mCallback.onDeviceUpdate(device);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onEndpointLost(int appId, int id, String s) {
            if (appId == MiPlay.APP_ID) {
                if (mDeviceManager!= null) {
                    int deviceId = mDeviceManager.getIdFromEndPointId(id);
                    // A negative id means the endpoint was never added, and a failed delete also
                    // gives no onDeviceLost.
                    if (deviceId >= 0 && mDeviceManager.delete(deviceId)) {
                        if (mCallback != null) {
                            mCallback.onDeviceLost(deviceId);
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectionInitiated(int appId, int id, String appEndPointName, byte[] compInfo, byte[] privateData) {
            Log.d(TAG, "onConnectionInitiated: " + appId + ": " + MiPlay.APP_ID);
            String commType = "";
            if (appId == MiPlay.APP_ID) {
                Log.i(TAG, "onConnectionInitiated: mCurrentConnection is " + mCurrentConnection);

                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onConnectionInitiated: id=" + id + " appEndPointName=" + appEndPointName
                            + " comp=" + ByteUtils.toPrintString(compInfo)
                            + " priv=" + ByteUtils.toPrintString(privateData));
                }
                // An SDK connection arriving with no pending requestService is reported as
                // SERVICE_CONNECTION_ERROR rather than handled.
                if (mCurrentConnection == null) {
                    mCallback.onConnectFail(MiPlayConstants.SERVICE_CONNECTION_ERROR);
                } else {
                    MiPlayDevice device = mCurrentConnection.getConnectionDevice();
                    // The service type is recomputed from the device's service list and mPlayType,
                    // not read from the stored service.
                    int serviceType = getCurrentServiceType(device);
                    boolean isQuickP2P = false;
                    String commChannelInfo = "";
                    try {
                        // If appEndPointName is not JSON, isQuickP2P stays false, commChannelInfo
                        // stays empty, and the callback below still fires. Example:
                        // {"commChannelInfo":"{\"commType\":\"COMM_TYPE_WIFI_P2P\"}"} sets
                        // isQuickP2P to true and passes the inner string on as commChannelInfo.
                        JSONObject responseJsonObject = new JSONObject(appEndPointName);
                        commChannelInfo = responseJsonObject.optString("commChannelInfo");
                        if (!commChannelInfo.isEmpty()) {
                            JSONObject commChannelInfoObject = null;
                            try {
                                //extract commType from commChannelInfo
                                commChannelInfoObject = new JSONObject(commChannelInfo);
                                commType = commChannelInfoObject.optString("commType");
                                Log.d(TAG, "onConnectionInitiated commType:  " + commType);
                                if (TextUtils.equals(commType, "COMM_TYPE_WIFI_P2P")) {
                                    isQuickP2P = true;
                                }
                            } catch (JSONException e) {
                                LogUtil.d(TAG, "onConnectionInitiated: commType" + commType);
                            }
                        }else{
                            Log.d(TAG, "onConnectionInitiated: commType not COMM_TYPE_WIFI_P2P");
                        }
                    } catch (JSONException e) {
                        LogUtil.d(TAG, "onConnectionInitiated: " + appId + "appEndPointName error  " + appEndPointName);
                    }
                    //callback onConnectionInitiated
                    mCallback.onConnectionInitiated(serviceType, mCurrentConnection, isQuickP2P, commChannelInfo);
                }
            }
        }

        @Override
        public void onConnectionResult(int appId, int id, String appEndPointInfo, int result) {
            if (appId == MiPlay.APP_ID) {
                Log.d(TAG, "onConnectionResult: DEBUG is " + MiPlay.DEBUG);
                Log.d(TAG, "mi_connect, onConnectionResult: id=" + id + " result=" + result);
                if (MiPlay.DEBUG) {
                    if (appEndPointInfo != null) {
                        Log.d(TAG, "mi_connect, onConnectionResult: appEndPointInfo: " + appEndPointInfo);
                    }

                }
                // Result 0 with a pending connection is forwarded; any other result, or no pending
                // connection, clears the connection and reports SERVICE_CONNECTION_MICONNECT_ERROR
                // through callConnectFailed.
                if (result == 0 && mCurrentConnection != null) {
                    //report connection result
                    mCallback.onConnectionResult(id, appEndPointInfo, result);
                } else {
                    callConnectFailed(id, MiPlayConstants.SERVICE_CONNECTION_MICONNECT_ERROR);
                }
            }
        }

        @Override
        public void onDisconnection(int appId, int id) {
            if (appId == MiPlay.APP_ID) {
                Log.d(TAG, "onDisconnection: id=" + id);
                if (mCurrentConnection != null) {
                    MiPlayDevice device = mCurrentConnection.getConnectionDevice();
                    // onDisconnect fires only for the current endpoint, but the connection is
                    // cleared whichever endpoint dropped.
                    if (device.getEndPointId() == id) {//could disconnect
                        int serviceType = getCurrentServiceType(device);
                        mCallback.onDisconnect(serviceType);

                    }
                    mCurrentConnection = null;
                }
            }
        }

        @Override
        public void onPayloadSentResult(int appId, int id, int result) {
            Log.d(TAG, "onPayloadSentResult: " + appId + ": " + MiPlay.APP_ID);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onPayloadSentResult: endPointId=" + id + " result=" + result);
                }
            }
        }

        @Override
        public void onPayloadReceived(int appId, int id, byte[] appData) {
            Log.d(TAG, "onPayloadReceived: " + appId + ": " + MiPlay.APP_ID);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "mi_connect, onPayloadReceived: endPointId=" + id
                            + " appData=" + ByteUtils.toPrintString(appData));
                }
                // Payloads from endpoints other than the current connection's are ignored.
                if (mCurrentConnection != null) {
                    MiPlayDevice device = mCurrentConnection.getConnectionDevice();
                    if (device.getEndPointId() == id) {
                        if (appData != null) {
                            AbstractCommand command = CommandFactory.decodeCommand(appData);
                            if (command instanceof RespondServiceCommand) {
                                if (!mCurrentConnection.mConnected) {
                                    //accept connection
                                    ConnectionConfig acceptConfig = new ConnectionConfig();
                                    acceptConfig.setEndPointId(id);
                                    acceptConfig.setRoleType(MiPlayConstants.ROLE_TYPE_CLIENT);
                                    acceptConfig.setEndPointTrusted(true);
                                    // The SDK connection is accepted as a trusted client only
                                    // after the peer answers the service request, and before
                                    // onConnectSuccess is reported.
                                    mMiConnect.acceptConnection(acceptConfig);

                                    //first response is taken, later ones are ignored
                                    RespondServiceCommand respondServiceCommand = (RespondServiceCommand) command;
                                    if (MiPlay.DEBUG) {
                                        Log.d(TAG, "responseExtra: " + respondServiceCommand.getExtra());
                                    }
                                    mCallback.onConnectSuccess(respondServiceCommand.getServiceType(), respondServiceCommand.getExtra(), mCurrentConnection);
                                    // Set after onConnectSuccess returns, so the callback runs
                                    // while the connection is still marked unconnected.
                                    mCurrentConnection.mConnected = true;
                                }
                            }
                            // A stop request from the peer reports onDisconnect but leaves
                            // mCurrentConnection set; the caller must call disconnect to clear it.
                            if (command instanceof RequestStopServiceCommand) {
                                if (mCallback != null) {
                                    MiPlayDevice currentDevice = mCurrentConnection.getConnectionDevice();
                                    int serviceType = getCurrentServiceType(currentDevice);
                                    mCallback.onDisconnect(serviceType);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceError(int error) {
            if (MiPlay.DEBUG) {
                Log.d(TAG, "onServiceError: errorCode=" + error);
            }
        }

        @Override
        public void onServiceBind() {
            if (MiPlay.DEBUG) {
                Log.d(TAG, "onServiceBind: ");
            }
        }

        @Override
        public void onServiceUnbind() {
            if (MiPlay.DEBUG) {
                Log.d(TAG, "onServiceUnbind: ");
            }
        }
    };

    /**
     * Only stores the context; the SDK app and device list are created in init.
     */
    MiPlayClient(Context context) {
        mAppContext = context;
    }

    @Override
    public void init(String appId, int deviceType, MiPlayClientCallback callback) {
        if (mInited) {
            return;
        }
        mInited = true;

        mDeviceType = deviceType;
        mCallback = callback;

        //new MiConnect
        mMiConnect = new MiConnectLogger(MiConnect.newApp(mAppContext, mMiConnectCallback, MiPlay.APP_ID));
        mDeviceManager = new DeviceManager();
        // onInitSuccess is reported from this Runnable, after MiPlay.registerSupportService, not
        // directly by init.
        MiPlay.initId(mAppContext, new Runnable() {
            @Override
            public void run() {
                MiPlay.registerSupportService(mAppContext);
                Log.d(TAG, "initId");
                if (mCallback != null) {
                    Log.d(TAG, "initId mCallback");
                    mCallback.onInitSuccess();
                }
            }
        });
    }

    @Override
    public boolean isInited() {
        return mInited;
    }

    @Override
    public void unInit() {
        Log.d(TAG, "unInit");
        // Discovery is stopped on the app before it is deleted, so a later startDiscovery runs.
        stopDiscovery();
        if (mMiConnect != null) {
            // delApp needs the SDK's own MiApp, so it is taken out of the MiConnectLogger wrapper
            // first.
            MiApp miApp = ((MiConnectLogger) mMiConnect).getMiApp();
            MiConnect.delApp(miApp, MiPlayConstants.ROLE_TYPE_CLIENT);
            mMiConnect = null;
        }
        // mDeviceManager and mCurrentConnection are kept; clearing the flag only lets init run
        // again.
        mInited = false;
    }

    @Override
    public void startDiscovery(int playType) {
        // A call while already discovering is ignored, including any new playType.
        if (!mIsDiscovering) {
            mPlayType = playType;
            //start discovery
            mIsDiscovering = true;
            if (mDeviceManager != null) {
                // Clearing the list on each new discovery makes earlier endpoints report
                // onDeviceFound again.
                mDeviceManager.reset();
            }
            // After unInit the MiApp is null, so discovery creates a new one without calling init.
            if (mMiConnect == null) {
                mMiConnect = new MiConnectLogger(MiConnect.newApp(mAppContext, mMiConnectCallback, MiPlay.APP_ID));
            }
            // commDataType is 0 unless MiPlay.COMM_TYPE is 4, then 2; isMiconnectP2PMode makes the
            // same test.
            int commDataType = 0;
            if (4 == MiPlay.COMM_TYPE) {
                commDataType = 2;
            }
            mMiConnect.startDiscovery(new AppConfig.Builder().roleType(MiPlayConstants.ROLE_TYPE_CLIENT)
                    .commType(MiPlay.COMM_TYPE)
                    .discType(MiPlay.DISC_TYPE)
                    .commDataType(commDataType)
                    .build()
            );
        }
    }

    @Override
    public void stopDiscovery() {
        if (mIsDiscovering) {
            mIsDiscovering = false;
            // The flag is already false, so an exception from the SDK stop is printed and
            // swallowed and a later startDiscovery still runs.
            try {
                mMiConnect.stopDiscovery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    @Override
    public int requestService(MiPlayDevice miPlayDevice) {
        // Returns 0 once the connection request is issued, 1 when no registered service matches
        // the device and play type, and 2 while another connection exists.
        if (mCurrentConnection == null) {
            // A device type of 0 keeps the value passed to init.
            if (miPlayDevice.getDeviceType() != 0) {
                mDeviceType = miPlayDevice.getDeviceType();
            }
            //connect to device
            IMiPlayService service = ServiceRegistry.getService(MiPlay.autoChooseService(mAppContext, miPlayDevice.getServiceInfoList(),
                    mPlayType));
            if (service == null) {
                return 1;
            }
            // The connection is stored before the request so the SDK callbacks that follow can
            // find the device and service.
            mCurrentConnection = new MiPlayConnection(miPlayDevice, service, mCallback);
            //need stop discovery before request connection
            ConnectionConfig config = new ConnectionConfig();
            config.setEndPointId(miPlayDevice.getEndPointId());
            config.setRoleType(MiPlayConstants.ROLE_TYPE_CLIENT);
            stopDiscovery();
            if (mMiConnect != null) {
                mMiConnect.requestConnection(config);
            }
            return 0;
        }
        return 2;
    }

    @Override
    public void sendPayload(boolean isFillExtra, String commChannelInfo) {
        callRequestService(isFillExtra, commChannelInfo);
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        ConnectionConfig config = new ConnectionConfig();
        // With no connection no SDK call is made, but the field is still cleared.
        if (mCurrentConnection != null) {
            config.setEndPointId(mCurrentConnection.getConnectionDevice().getEndPointId());
            config.setRoleType(MiPlayConstants.ROLE_TYPE_CLIENT);
            mMiConnect.disconnectFromEndPoint(config);
        }
        mCurrentConnection = null;
    }

    /**
     * Builds a RequestServiceCommand describing this client and the chosen service, lets the
     * callback fill its extra when asked, encodes it and sends it to the connection's endpoint.
     */
    private void callRequestService(boolean isFillExtra, String commChannelInfo) {
        Log.d(TAG, "callRequestService:  ");
        if (mCurrentConnection == null) {
            return;
        }
        MiPlayDevice device = mCurrentConnection.getConnectionDevice();
        PayloadConfig config = new PayloadConfig();
        config.setEndPointId(device.getEndPointId());
        config.setRoleType(MiPlayConstants.ROLE_TYPE_CLIENT);
        //send request service command
        RequestServiceCommand command = (RequestServiceCommand) CommandFactory.createCommand(MiPlayConstants.COMMAND_TYPE_REQUEST_SERVICE);
        // The factory result is checked for null before use; a null command ends the call without
        // sending.
        if (command == null) {
            return;
        }
        command.setMajorVersion(MiPlayVersion.MAJOR_VERSION);
        command.setSubVersion(MiPlayVersion.SUB_VERSION);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMajorVersion(MiPlayVersion.MAJOR_VERSION);
        deviceInfo.setSubVersion(MiPlayVersion.SUB_VERSION);
        deviceInfo.setDeviceId(MiPlay.ID);
        // The device name is left empty and the commChannelInfo string travels in the device
        // description field.
        deviceInfo.setDeviceName("");
        deviceInfo.setDeviceDesc(commChannelInfo);
        deviceInfo.setDeviceType(mDeviceType);
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        // Only the service chosen in requestService is listed, not every registered one.
        serviceInfoList.add(mCurrentConnection.getService().getServiceInfo());
        deviceInfo.setServiceInfoList(serviceInfoList);
        command.setDeviceInfo(deviceInfo);
        command.setServiceType(mCurrentConnection.getService().getServiceType());
        RequestServiceExtra extra = mCurrentConnection.getService().newRequestServiceExtraInstance();
        command.setExtra(extra);
        // The extra comes from the service; with isFillExtra the callback can change it before
        // encodeCommand serializes it.
        if (isFillExtra) {
            mCallback.onFillRequestExtra(command.getExtra());
        }
        byte[] data = CommandFactory.encodeCommand(command);
        config.setPayload(data);
        mMiConnect.sendPayload(config);
    }

    private void callConnectFailed(int endPointId, int errorCode) {
        // The connection is cleared before onConnectFail, so the callback can call requestService
        // again.
        mCurrentConnection = null;
        if (mCallback != null) {
            mCallback.onConnectFail(errorCode);
        }
    }

    /**
     * Returns -1 for a null device or when no registered service matches the device's services for
     * mPlayType.
     */
    private int getCurrentServiceType(MiPlayDevice device) {
        if (device == null) {
            return -1;
        }
        IMiPlayService service = ServiceRegistry.getService(MiPlay.autoChooseService(mAppContext, device.getServiceInfoList(), mPlayType));
        return service == null ? -1 : service.getServiceType();
    }

    @Override
    public boolean isMiconnectP2PMode() {
        return 4 == MiPlay.COMM_TYPE;
    }
}
