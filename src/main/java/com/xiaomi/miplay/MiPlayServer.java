/*
 * Runs the server side of a MiPlay connection over the MiConnect SDK. It advertises the registered
 * services, keeps one PendingConnection per incoming endpoint, and hands each decision to a
 * MiPlayServerCallback. A connection normally goes from onConnectionInitiated (entry created) to
 * onPayloadReceived (request decoded, response prepared, onConnectConfirm raised). The app then
 * calls acceptConnection or rejectConnection, after which onConnectionResult and finally
 * onDisconnection or disconnect() follow. If the request payload arrives before the initiation
 * event, an entry is created early and the payload is held in mAppData until onConnectionInitiated
 * completes it. init must run before the advertising and connection methods because they use the
 * MiApp it creates, and a service unbind or error rebuilds that app while initialized.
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
import com.xiaomi.miplay.transfer.command.RespondServiceCommand;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;
import com.xiaomi.miplay.utils.ByteUtils;
import com.xiaomi.miplay.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class MiPlayServer implements MiPlayServerAPI {

    private final String TAG = "MiPlayServer";

    private final Context mAppContext;
    private MiPlayServerCallback mCallback;
    /**
     * Device type given to init and written into the advertised register-device command.
     */
    private int mDeviceType;
    /**
     * Stops init from running twice, and tells the service-unbind and error callbacks whether to
     * rebuild the MiApp.
     */
    private volatile boolean mInited;
    /**
     * Starts as MiPlay.DISC_TYPE and is replaced only by a startAdvertising call that actually
     * starts advertising.
     */
    private int mAdvertisingDiscType;
    /**
     * Local flag only. It lets startAdvertising and stopAdvertising skip repeat calls.
     */
    private boolean mIsAdvertising;
    /**
     * Always wrapped in MiConnectLogger. It is replaced when the service unbinds or errors while
     * initialized.
     */
    private MiApp mMiConnect;
    /**
     * Endpoint id of the most recently created entry. disconnect() acts only on this endpoint.
     */
    private int mAppEndPointId;
    /**
     * Raw request payload kept from an early onPayloadReceived until onConnectionInitiated decodes
     * it.
     */
    private byte[] mAppData;
    /**
     * Entries are added per endpoint and removed by disconnect(), a reject, a failed result or a
     * disconnection. Copy-on-write lets callbacks iterate while other calls add.
     */
    private List<PendingConnection> mPendingConnectionList = new CopyOnWriteArrayList<>();
    /**
     * Set when a request arrives for an unknown endpoint. The next onConnectionInitiated for that
     * endpoint then completes the early entry instead of creating a new one.
     */
    private boolean mWrongOrder = false;
    MiPlayServer(Context context) {
        mAdvertisingDiscType = MiPlay.DISC_TYPE;
        mAppContext = context;
    }

    @Override
    public void init(int deviceType, MiPlayServerCallback callback) {
        // A second init is ignored, so the first callback and MiApp stay in use until unInit
        // clears the flag.
        if (mInited) {
            return;
        }


        mInited = true;
        mDeviceType = deviceType;
        mCallback = callback;

        // The app id here must match the appId checks in mMiConnectCallback. The wrapper is
        // required because unInit casts back to MiConnectLogger.
        mMiConnect = new MiConnectLogger(MiConnect.newApp(mAppContext, mMiConnectCallback, MiPlay.APP_ID));

        // Id setup finishes later. Services are registered and onInitSuccess is raised only when
        // the runnable runs, and the callback may be null here.
        MiPlay.initId(mAppContext, new Runnable() {
            @Override
            public void run() {
                MiPlay.registerSupportService(mAppContext);
                if (mCallback != null) {
                    mCallback.onInitSuccess();
                }
            }
        });
    }

    @Override
    public void unInit() {
        // Cleared first, so a service unbind or error during teardown does not rebuild the app.
        mInited = false;
        // Advertising is stopped on the app before it is deleted, so a later startAdvertising runs.
        stopAdvertising();
        // The cast holds because every assignment wraps the SDK app in MiConnectLogger. mMiConnect
        // itself is not cleared, but a later init replaces it.
        if (mMiConnect!=null) {
            MiConnect.delApp(((MiConnectLogger)mMiConnect).getMiApp(), MiPlayConstants.ROLE_TYPE_SERVER);
        }
    }

    @Override
    public void startAdvertising(int discType, int commType) {
        Log.d(TAG, "startAdvertising commType " + commType + " : discType " + discType);
        // Advertising needs the quick Miracast service registered. Without it the call only logs,
        // and mIsAdvertising stays false.
        if (ServiceRegistry.getService(MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK) == null) {
            Log.e(TAG, "nor support quickp2p " + commType + " : discType " + discType);
        }else {

            // Calls made while already advertising are ignored, so a new discType or commType
            // takes effect only after stopAdvertising.
            if (!mIsAdvertising) {
                mIsAdvertising = true;
                mAdvertisingDiscType = discType;
                // The advertised data is built from the services registered at this moment.
                // Services registered later are not advertised until advertising restarts.
                mMiConnect.startAdvertising(new AppConfig.Builder()
                        .roleType(MiPlayConstants.ROLE_TYPE_SERVER)
                        .commType(commType)
                        .discType(mAdvertisingDiscType)
                        .advData(ServiceRegistry.getAdvertiseBytes(mDeviceType))
                        .build());
            }
        }
     }

    @Override
    public void stopAdvertising() {

         // Does nothing unless advertising was started, so mMiConnect is not touched in that case.
         if (mIsAdvertising) {
             mIsAdvertising = false;
             mMiConnect.stopAdvertising();
         }

    }

    @Override
    public boolean isAdvertising() {
        return mIsAdvertising;
    }

    @Override
    public void acceptConnection(int id) {
        Log.d(TAG, "acceptConnection2");
        // The id is the requester's device id copied in by callOnRequestService, not the endpoint
        // id. An entry whose request is not yet processed still has id 0.
        final PendingConnection connection = getPendingConnectionById(id);
        if (connection != null) {
            // The SDK accept comes before the response is sent. The entry stays in the list so
            // that onConnectionResult can find it by endpoint id.
            connection.acceptConnection(mMiConnect);
            Log.d(TAG, "acceptConnection211111");
            // Reads respondCommand and requestCommand, which callOnRequestService sets just before
            // raising onConnectConfirm with this id.
            connection.sendPayload(mMiConnect, CommandFactory.encodeCommand(connection.respondCommand));
            // Logging only. An exception here is printed and does not stop the callback below.
            try{
                Log.d(TAG, "connection.respondCommand.getServiceType() = " + connection.respondCommand.getServiceType());
                Log.d(TAG, "deviceid==" + connection.requestCommand.getDeviceInfo().getDeviceId());
                Log.d(TAG, "devicename==" + connection.requestCommand.getDeviceInfo().getDeviceName());
                Log.d(TAG, "devicedesc==" + connection.requestCommand.getDeviceInfo().getDeviceDesc());
                Log.d(TAG, "devicetype==" + connection.requestCommand.getDeviceInfo().getDeviceType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passes the name and commChannelInfo parsed from the endpoint info, together with the
            // requester's device details and request extra.
            mCallback.onConnectAccepted(connection.respondCommand.getServiceType(), connection.name, connection.requestCommand.getDeviceInfo().getDeviceDesc(), connection.requestCommand.getDeviceInfo().getDeviceType(), connection.requestCommand.getExtra(), connection.commChannelInfo);
        }
    }

    @Override
    public void rejectConnection(int id) {
        Log.d(TAG, "rejectConnection2");
        // An unknown id is ignored.
        PendingConnection connection = getPendingConnectionById(id);
        if (connection != null) {
            connection.rejectConnection(mMiConnect);
            // Removed right after the SDK reject, so the same id cannot be accepted later.
            mPendingConnectionList.remove(connection);
        }
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Clearing the flag drops any half-completed early request, so the next
        // onConnectionInitiated takes the normal path.
        mWrongOrder = false;
        PendingConnection connection;
        // Only the latest endpoint (mAppEndPointId) is disconnected. Other entries stay in the
        // list.
        connection = getPendingConnectionByEndPointId(mAppEndPointId);
        if (connection != null) {
            connection.disconnect(mMiConnect);
            mPendingConnectionList.remove(connection);
            Log.d(TAG,"mPendingConnectionList:remove " + mAppEndPointId);
        }
    }

    @Override
    public boolean isMiconnectP2PMode() {
        Log.d(TAG,"isMiconnectP2PMode " + MiPlay.COMM_TYPE);
        // True only when MiPlay.COMM_TYPE is 4. The commType passed to startAdvertising is not
        // consulted.
        return 4 == MiPlay.COMM_TYPE;
    }

    /**
     * Parses the merged endpoint info from onConnectionResult and overwrites the entry's name and
     * commChannelInfo. It raises onSoftapconnection with the ip field only when the channel's
     * commType is COMM_TYPE_WIFI_SOFTAP.
     */
    private void callSoftapConnection(PendingConnection connection, String appEndPointInfo) {
        if (connection == null || appEndPointInfo == null) {
            return;
        }
        Log.d(TAG, "appEndPointInfo=" + appEndPointInfo);

        try {
            JSONObject object = new JSONObject(appEndPointInfo);
            connection.name = object.optString("name");
            String ip = object.optString("ip");
            connection.commChannelInfo = object.optString("commChannelInfo");
            // optString returns an empty string for a missing key, so an absent commChannelInfo
            // reaches the inner parse. There the JSONException is caught and only printed, leaving
            // the name already set. A nested object instead of a string still parses, because
            // optString returns its JSON text.
            if (connection.commChannelInfo != null && ip != null) {
                if (TextUtils.equals(new JSONObject(connection.commChannelInfo).optString("commType"), "COMM_TYPE_WIFI_SOFTAP")) {
                    Log.d(TAG,"softap: COMM_TYPE_WIFI_SOFTAP");
                    mCallback.onSoftapconnection(ip);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the requested service type against ServiceRegistry. It then stores the requester's
     * device id as the entry's id and builds the RespondServiceCommand that acceptConnection later
     * sends.
     */
    private void callOnRequestService(RequestServiceCommand requestCommand, PendingConnection connection) {
        IMiPlayService service = ServiceRegistry.getService(requestCommand.getServiceType());
        // An unregistered service type is rejected at once and its entry dropped, without asking
        // the app.
        if (service == null) {
            connection.rejectConnection(mMiConnect);
            mPendingConnectionList.remove(connection);
            return;
        }
        Log.d(TAG, "deviceid==" + requestCommand.getDeviceInfo().getDeviceId());
        // From here on, acceptConnection and rejectConnection address the entry by this device id.
        connection.id = requestCommand.getDeviceInfo().getDeviceId();
        connection.requestCommand = requestCommand;

        RespondServiceCommand respondCommand = (RespondServiceCommand) CommandFactory.createCommand(MiPlayConstants.COMMAND_TYPE_RESPOND_SERVICE);
        respondCommand.setDeviceId(requestCommand.getDeviceInfo().getDeviceId());
        respondCommand.setServiceType(requestCommand.getServiceType());
        // The delay of 3 and the success code are fixed. The service-specific part of the response
        // comes from the extra below.
        respondCommand.setDelay(3);
        respondCommand.setRespondCode(MiPlayConstants.SERVICE_RESPOND_CODE_SUCCESS);


        // The registered service supplies an extra of its own type. The app fills it in
        // onFillResponseExtra before it is attached.
        RespondServiceExtra respondExtra = service.newRespondServiceExtraInstance();
        mCallback.onFillResponseExtra(respondExtra);
        respondCommand.setExtra(respondExtra);
        connection.respondCommand = respondCommand;
        // The app answers with acceptConnection or rejectConnection, using the id passed here.
        mCallback.onConnectConfirm(connection.id, connection.name, requestCommand.getDeviceInfo().getDeviceType());
    }

    /**
     * Linear search. With duplicate device ids the first entry added wins, and id 0 matches an
     * entry whose request is not yet processed.
     */
    private PendingConnection getPendingConnectionById(int id) {
        for (PendingConnection conn : mPendingConnectionList) {
            if (id == conn.id) {
                return conn;
            }
        }
        return null;
    }

    /**
     * Returns the first entry added for this endpoint, or null.
     */
    private PendingConnection getPendingConnectionByEndPointId(int endPointId) {
        for (PendingConnection connection : mPendingConnectionList) {
            if (connection.endPointId == endPointId) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Events for app ids other than MiPlay.APP_ID are only logged.
     */
    private MiAppCallback mMiConnectCallback = new MiAppCallback() {
        // Results are only logged and do not change mIsAdvertising.
        @Override
        public void onAdvertingResult(int appId, int result) {
            LogUtil.d(TAG, "onAdvertingResult: result=" + result + ", appId = " + appId);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onAdvertingResult: result=" + result);
                }
            }
        }

        @Override
        public void onDiscoveryResult(int appId,  int result) {
            Log.d(TAG, "onDiscoveryResult: result=" + result);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onDiscoveryResult: result=" + result);
                }
            }
        }

        // Endpoint found and lost events are logged only. The server keeps no state for them.
        @Override
        public void onEndpointFound(int appId, int endPointId, String endPointInfo, byte[] advData) {
            Log.d(TAG, "onEndpointFound: id=" + endPointId + " name=" + endPointInfo + " data=" + ByteUtils.toPrintString(advData));
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    LogUtil.d(TAG, "onEndpointFound: id=" + endPointId + " name=" + endPointInfo + " data=" + ByteUtils.toPrintString(advData));
                }
            }
        }

        @Override
        public void onEndpointLost(int appId, int endPointId, String endPointInfo) {
            Log.d(TAG, "onEndpointLost: " + endPointId);
        }

        // Creates or completes the entry for an incoming endpoint. endPointInfo is parsed as JSON
        // with name and commChannelInfo, and any text that is not JSON becomes the name as it is.
        @Override
        public void onConnectionInitiated(int appId, int endPointId, String endPointInfo, byte[] comChannelInfo, byte[] priData) {
            Log.d(TAG,"appId: " + appId +  ",onConnectionInitiated: " + endPointId);
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    LogUtil.d(TAG, "onConnectionInitiated: id=" + endPointId + " name=" + endPointInfo + " comp=" + ByteUtils.toPrintString(comChannelInfo) + " priv=" + ByteUtils.toPrintString(priData));
                }

                // Out-of-order path: the entry already exists from onPayloadReceived, so only its
                // name and channel info are filled in here. Another endpoint takes the normal path.
                if (mWrongOrder && getPendingConnectionByEndPointId(endPointId) != null) {
                    Log.d(TAG,"wrong oder ,should be onConnectionInitiated first: " + appId);
                    PendingConnection connection = getPendingConnectionByEndPointId(endPointId);
                    if (connection != null) {
                        try {
                            JSONObject object = new JSONObject(endPointInfo);
                            connection.name = object.optString("name");
                            connection.commChannelInfo = object.optString("commChannelInfo");
                        } catch (JSONException e) {
                            connection.name = endPointInfo;
                        }
                        // The held request is decoded only now that the entry has its name,
                        // because onConnectConfirm reports that name.
                        AbstractCommand command = CommandFactory.decodeCommand(mAppData);
                        if (command instanceof RequestServiceCommand) {
                            callOnRequestService((RequestServiceCommand) command, connection);
                        }
                    }
                    // Cleared even when the held payload does not decode to a request.
                    mWrongOrder = false;
                } else {
                    PendingConnection connection = new PendingConnection();
                    connection.endPointId = endPointId;
                    // Remembered for disconnect(), which acts only on the latest endpoint.
                    mAppEndPointId = endPointId;
                    try {
                        JSONObject object = new JSONObject(endPointInfo);
                        connection.name = object.optString("name");
                        connection.commChannelInfo = object.optString("commChannelInfo");
                    } catch (JSONException e) {
                        connection.name = endPointInfo;
                    }
                    // No request has arrived yet, so id is still 0 when onConnectInited is raised.
                    mPendingConnectionList.add(connection);
                    if(mCallback!=null)
                        mCallback.onConnectInited(connection.id,connection.name);
                    Log.d(TAG,"mPendingConnectionList:add " + endPointId);
                }
            }
        }

        @Override
        public void onConnectionResult(int appId, int endPointId, String mergedData, int result) {
            Log.d(TAG,"onConnectionResult");
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onConnectionResult: id=" + endPointId + " result=" + result);
                    if (mergedData != null) {
                        Log.d(TAG, "mi_connect, onConnectionResult: appEndPointInfo: " + mergedData);
                    }
                }
                final PendingConnection connection = getPendingConnectionByEndPointId(endPointId);

                // Success needs the request to have been processed, because respondCommand and
                // requestCommand are read. Unknown endpoints get no callback, and failed entries
                // are removed.
                if (result == 0 && connection != null) {
                    // device connect success
                    callSoftapConnection(connection, mergedData);

                    // callSoftapConnection has just refreshed the name from mergedData. The
                    // service type and extra come from the processed request.
                    mCallback.onConnectSuccess(connection.respondCommand.getServiceType(), connection.id, connection.name, connection.requestCommand.getExtra());
                } else if(mCallback != null && connection != null){
                    // Any nonzero result, including one that follows a reject, is passed unchanged
                    // to onConnectFail.
                    mCallback.onConnectFail(result);
                    mPendingConnectionList.remove(connection);
                }


            }
        }

        @Override
        public void onDisconnection(int appId, int endPointId) {
            Log.d(TAG, "onDisconnection");
            if (appId == MiPlay.APP_ID) {
                Log.d(TAG, "onDisconnection: id=" + endPointId);
                // The entry is removed, so the device gets a new one when it connects again.
                PendingConnection connection = getPendingConnectionByEndPointId(endPointId);
                if (connection != null) {
                    Log.d(TAG, "connection onDisconnection");
                    // Reports the device id, which is 0 if the request was never processed.
                    mCallback.onDisconnection(connection.id);
                    mPendingConnectionList.remove(connection);
                }
            }
        }

        @Override
        public void onPayloadSentResult(int appId, int endPointId, int result) {
            Log.d(TAG, "onPayloadSentResult");
            if (appId == MiPlay.APP_ID) {
                if (MiPlay.DEBUG) {
                    Log.d(TAG, "onPayloadSentResult: endPointId=" + endPointId + " result=" + result);
                }
            }
        }

        @Override
        public void onPayloadReceived(int appId, int endPointId, byte[] data) {
            Log.d(TAG, "onPayloadReceived");
            if (appId == MiPlay.APP_ID) {
                LogUtil.d(TAG, "onPayloadReceived: endPointId=" + endPointId);
                final PendingConnection connection = getPendingConnectionByEndPointId(endPointId);
                if (connection != null) {
                    Log.d(TAG, "onPayloadReceived: 111111111111");
                    AbstractCommand command = CommandFactory.decodeCommand(data);
                    if (command instanceof RequestServiceCommand) {
                        Log.d(TAG, "onPayloadReceived: 2222222222222");
                        // A repeated request from the same endpoint rebuilds both commands and
                        // raises onConnectConfirm again.
                        callOnRequestService((RequestServiceCommand) command, connection);
                    }
                } else {
                    // Request arrived before onConnectionInitiated: keep it until the connection is initiated
                    if (CommandFactory.decodeCommand(data) instanceof RequestServiceCommand) {
                        // Only one early request is held. A later early request from another
                        // endpoint replaces mAppData and mAppEndPointId, while both entries stay
                        // in the list.
                        mAppData = data;
                        PendingConnection earlyConnection = new PendingConnection();
                        earlyConnection.endPointId = endPointId;
                        mAppEndPointId = endPointId;
                        // The early entry has no name and id 0 until onConnectionInitiated
                        // completes it.
                        mPendingConnectionList.add(earlyConnection);
                        Log.d(TAG,"wrong oder  mPendingConnectionList:add " + appId);
                        mWrongOrder = true;

                    }
                }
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
            Log.d(TAG, "onServiceUnbind: ");
            if (mInited) {
                stopAdvertising();
                mMiConnect = new MiConnectLogger(MiConnect.newApp(mAppContext, mMiConnectCallback, MiPlay.APP_ID));
                MiPlay.initId(mAppContext, new Runnable() {
                    @Override
                    public void run() {
                        MiPlay.registerSupportService(mAppContext);
                        if (mCallback != null) {
                            mCallback.onInitSuccess();
                        }
                    }
                });
            }

        }

        @Override
        public void onServiceError(int errorCode) {
            if (MiPlay.DEBUG) {
                Log.d(TAG, "onServiceError: errorCode=" + errorCode);
            }
            // Cleared first, so the stopAdvertising below does nothing and the old app is not
            // called. The rebuild then matches onServiceUnbind.
            mIsAdvertising = false;
            if (mInited) {
                stopAdvertising();
                mMiConnect = new MiConnectLogger(MiConnect.newApp(mAppContext, mMiConnectCallback, MiPlay.APP_ID));
                MiPlay.initId(mAppContext, new Runnable() {
                    @Override
                    public void run() {
                        MiPlay.registerSupportService(mAppContext);
                        if (mCallback != null) {
                            mCallback.onInitSuccess();
                        }
                    }
                });
            }
        }
    };

    /**
     * Per-endpoint state. endPointId addresses the SDK, id is the requester's device id (0 until
     * the request is processed), and the two commands pair the request with its prepared response.
     */
    private static class PendingConnection {
        private final String TAG = "PendingConnection";
        int id;
        int endPointId;
        RequestServiceCommand requestCommand;
        RespondServiceCommand respondCommand;
        String name;
        String commChannelInfo;

        void acceptConnection(MiApp miApp) {
            Log.d(TAG,"acceptConnection1 " + " endPointId" + endPointId);
            ConnectionConfig config = new ConnectionConfig();
            config.setEndPointId(endPointId);
            config.setRoleType(MiPlayConstants.ROLE_TYPE_SERVER);
            // Only accept marks the endpoint trusted. Reject and disconnect set just the endpoint
            // and the server role.
            config.setEndPointTrusted(true);
            miApp.acceptConnection(config);
        }

        void rejectConnection(MiApp miApp) {
            Log.d(TAG,"rejectConnection1 " + " endPointId" + endPointId);
            ConnectionConfig config = new ConnectionConfig();
            config.setEndPointId(endPointId);
            config.setRoleType(MiPlayConstants.ROLE_TYPE_SERVER);
            miApp.rejectConnection(config);
        }

        /**
         * Sends raw bytes. acceptConnection passes the encoded respondCommand.
         */
        void sendPayload(MiApp miApp, byte[] payload) {
            Log.d(TAG,"sendPayload " + " endPointId" + endPointId);
            PayloadConfig config = new PayloadConfig();
            config.setEndPointId(endPointId);
            config.setRoleType(MiPlayConstants.ROLE_TYPE_SERVER);
            config.setPayload(payload);
            miApp.sendPayload(config);
        }

        void disconnect(MiApp miApp) {
            Log.d(TAG,"disconnect " + "endPointId" + endPointId);
            ConnectionConfig config = new ConnectionConfig();
            config.setEndPointId(endPointId);
            config.setRoleType(MiPlayConstants.ROLE_TYPE_SERVER);

            miApp.disconnectFromEndPoint(config);
        }
    }
}
