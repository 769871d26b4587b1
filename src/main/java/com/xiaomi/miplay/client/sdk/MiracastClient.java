/*
 * Binds to a remote MiPlay client service and forwards discovery, device requests and photo
 * display calls to it. It tries the V2 action first and falls back to the plain action, then
 * routes each call through whichever proxy onServiceConnected set. Service events reach
 * mInnerCallback, which posts them to a main-looper Handler; that handler keeps the shared device
 * list and relays each event to the app's callback. Nothing works until initAsync has run and the
 * connection has arrived; before that, most calls do nothing and return a default. If a proxy's
 * binder fails a ping, startDiscovery and requestService rebind in restart mode, and the next init
 * success replays discovery with the saved play type.
 */
package com.xiaomi.miplay.client.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.miplay.client.IMiPlayClient;
import com.xiaomi.miplay.client.IMiPlayClientV2;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.ArrayList;
import java.util.List;

public class MiracastClient implements MiPlayClientInterface {

    private static final String TAG = "MiracastClient";

    /**
     * Both bind intents in initAsync use this package; the V2 action is tried first and the plain
     * action only if that bind fails.
     */
    private static final String SERVICE_PACKAGE_NAME = "com.xiaomi.miplay_client";

    private static final String SERVICE_PACKAGE_V2_NAME = "com.milink.service";
    private static final String SERVICE_ACTION_NAME = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE";
    private static final String SERVICE_ACTION_V2_NAME = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE_V2";

    /**
     * Message codes that the inner callback posts and the handler switches on; the handler takes
     * no action for codes 7 and 8.
     */
    private static final int MSG_INIT_SUCCESS = 0;
    private static final int MSG_DEVICE_FOUND = 1;
    private static final int MSG_DEVICE_UPDATE = 2;
    private static final int MSG_CONNECT_SUCCESS = 3;
    private static final int MSG_CONNECT_FAIL = 4;
    private static final int MSG_DISCONNECT = 5;
    private static final int MSG_DISPLAY_SUCCESS = 6;
    private static final int MSG_GET_PRE_VPHOTO = 7;
    private static final int MSG_GET_NEXT_VPHOTO = 8;

    private static final int MSG_DEVICE_LOST = 9;

    private Context mContext;
    private MiPlayClientCallback mCallback;
    /**
     * Set by mConn on connect; each method that uses it checks mClientV2 first, so it is only
     * reached when no V2 proxy is set.
     */
    private IMiPlayClient mClient;

    /**
     * Set by mConnV2 on connect, and the only proxy the photo, slideshow and device-info methods
     * call.
     */
    private IMiPlayClientV2 mClientV2;
    // The connection the last initAsync bound, released by unInit before it connects
    private ServiceConnection mPendingConn;
    /**
     * Devices reported since the last startDiscovery cleared it, in order of first sighting; the
     * handler changes it on the main looper.
     */
    private List<MiPlayDevice> mList;
    /**
     * Set on every initAsync; when true and a play type is saved, the next init success restarts
     * discovery instead of reaching the app callback.
     */
    private boolean mRestart = false;
    /**
     * Play type from the last startDiscovery; -1 means none is saved, and the handler resets it to
     * -1 after replaying it.
     */
    private int mPlayType = -1;

    /**
     * Caller identity sent with the V2 init, unInit, discovery and request calls; it is taken from
     * the host package name.
     */
    private String mID;


    /**
     * Device from a requestService that met a dead binder; every requestService clears it first.
     */
    private MiPlayDevice mMiPlayDevice;
    /**
     * Device type codes; getMiPlayDeviceList does not filter by them.
     */
    public static final int DEVICE_TYPE_COMPUTER = 1;
    public static final int DEVICE_TYPE_PHONE = 2;
    public static final int DEVICE_TYPE_TV = 3;

    /**
     * Only reads the package name and creates the list; no binding happens until initAsync.
     */
    public MiracastClient(Context context) {
        mContext = context;
        mID = mContext.getPackageName();
        mList = new ArrayList<>();
    }


    /**
     * Runs every service event on the main looper, so mList updates and app callbacks happen on
     * one thread in the order the events were posted. A RemoteException from the app callback is
     * printed and dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_SUCCESS:
                    // Restart path: replays startDiscovery with the saved type and skips
                    // onInitSuccess. If mRestart is true but no type is saved, the app callback
                    // runs instead and mRestart stays true.
                    if (mRestart && mPlayType != -1) {
                        mRestart = false;
                        startDiscovery(mPlayType);
                        mPlayType = -1;
                    } else {
                        if (null != mCallback) {
                            try {
                                mCallback.onInitSuccess();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case MSG_DEVICE_FOUND:
                    if (null != mCallback) {
                        try {
                            // A device already in the list (by equals) is replaced at its old
                            // index, so the order follows first sighting. For example, list [A, B]
                            // plus B2 equal to B: indexOf gives 1, remove drops B, add(1, B2)
                            // gives [A, B2]. The list only changes when an app callback is set.
                            MiPlayClientResponseInfo info = (MiPlayClientResponseInfo) msg.obj;
                            MiPlayDevice device = info.device;
                            if (mList.contains(device)) {
                                int index = mList.indexOf(device);
                                mList.remove(device);
                                mList.add(index, device);
                            } else {
                                mList.add(device);
                            }
                            mCallback.onDeviceFound(device);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DEVICE_UPDATE:
                    if (null != mCallback) {
                        try {
                            // Same replace-in-place rule as a found device, so an update for a
                            // device not yet seen is appended.
                            MiPlayClientResponseInfo info = (MiPlayClientResponseInfo) msg.obj;
                            MiPlayDevice device = info.device;
                            if (mList.contains(device)) {
                                int index = mList.indexOf(device);
                                mList.remove(device);
                                mList.add(index, device);
                            } else {
                                mList.add(device);
                            }
                            mCallback.onDeviceUpdate(device);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DEVICE_LOST:
                    if (null != mCallback) {
                        // Unboxes the Integer the inner callback posted; a lost device is not
                        // removed from mList.
                        int code = (int) msg.obj;
                        try {
                            mCallback.onDeviceLost(code);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_CONNECT_SUCCESS:
                    if (null != mCallback) {
                        try {
                            MiPlayClientResponseInfo info = (MiPlayClientResponseInfo) msg.obj;
                            mCallback.onConnectSuccess(info.connection, info.bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_CONNECT_FAIL:
                    if (null != mCallback) {
                        int code = (int) msg.obj;
                        try {
                            mCallback.onConnectFail(code);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DISCONNECT:
                    if (null != mCallback) {
                        try {
                            mCallback.onDisconnect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DISPLAY_SUCCESS:
                    if (null != mCallback) {
                        try {
                            MiPlayClientResponseInfo info = (MiPlayClientResponseInfo) msg.obj;
                            mCallback.onDisplaySuccess(info.connection, info.bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Photo lookups are answered directly by the inner callback, which never posts
                // these codes, so both fall through to break.
                case MSG_GET_PRE_VPHOTO:
                case MSG_GET_NEXT_VPHOTO:

                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Registered with the service through init. The event methods only wrap their arguments and
     * post to mHandler, so they return quickly on the calling thread. The photo lookups are the
     * exception: they call the app callback directly.
     */
    private MiPlayClientCallback mInnerCallback = new MiPlayClientCallback() {
        @Override
        public void onInitSuccess() {
            mHandler.obtainMessage(MSG_INIT_SUCCESS).sendToTarget();
        }

        @Override
        public void onDeviceFound(MiPlayDevice device) {
            // The holder carries only the device; the connection and bundle stay null for this
            // event.
            MiPlayClientResponseInfo info = new MiPlayClientResponseInfo();
            info.device = device;
            mHandler.obtainMessage(MSG_DEVICE_FOUND, info).sendToTarget();
        }

        @Override
        public void onDeviceUpdate(MiPlayDevice device) {
            MiPlayClientResponseInfo info = new MiPlayClientResponseInfo();
            info.device = device;
            mHandler.obtainMessage(MSG_DEVICE_UPDATE, info).sendToTarget();
        }

        @Override
        public void onConnectSuccess(IMiPlayConnection conn, Bundle p) {
            MiPlayClientResponseInfo info = new MiPlayClientResponseInfo();
            info.connection = conn;
            info.bundle = p;
            mHandler.obtainMessage(MSG_CONNECT_SUCCESS, info).sendToTarget();
        }

        @Override
        public void onConnectFail(int errorCode) {
            // The int is boxed into msg.obj, and the handler casts it back.
            mHandler.obtainMessage(MSG_CONNECT_FAIL, errorCode).sendToTarget();
        }

        @Override
        public void onDisconnect() {
            mHandler.obtainMessage(MSG_DISCONNECT).sendToTarget();
        }

        @Override
        public void onDisplaySuccess(IMiPlayConnection connection, Bundle p) throws RemoteException {
            MiPlayClientResponseInfo info = new MiPlayClientResponseInfo();
            info.connection = connection;
            info.bundle = p;
            mHandler.obtainMessage(MSG_DISPLAY_SUCCESS, info).sendToTarget();
        }

        @Override
        public String getPrevPhoto(String curId, boolean infiniteCycle) throws RemoteException {
            // Answered on the calling thread, not through the handler, because the service waits
            // for the returned id. Without an app callback, or if it throws, the empty string is
            // returned.
            String next = "";
            if (null != mCallback) {
                try {
                    next = mCallback.getPrevPhoto(curId, infiniteCycle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "getPrevPhoto next:" + next);
            return next;
        }

        @Override
        public String getNextPhoto(String curId, boolean infiniteCycle) throws RemoteException {
            // Same synchronous path as getPrevPhoto; the empty string is the fallback answer.
            String next = "";
            if (null != mCallback) {
                try {
                    next = mCallback.getNextPhoto(curId, infiniteCycle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "getNextPhoto next:" + next);
            return next;
        }


        @Override
        public void onDeviceLost(int code) {
            mHandler.obtainMessage(MSG_DEVICE_LOST, code).sendToTarget();
        }
    };

    @Override
    public boolean initAsync(MiPlayClientCallback callback) {
        // A normal init: restart mode is off, so the first init success reaches the app's
        // onInitSuccess.
        return initAsync(callback, false);
    }

    /**
     * Replaces the app callback, then starts a bind. A true result only means a bind started; the
     * proxy is set later, in onServiceConnected, which then calls the service's init. The service
     * answers with onInitSuccess.
     */
    private boolean initAsync(MiPlayClientCallback callback, boolean restart) {
        mRestart = restart;
        mCallback = callback;
        Log.i(TAG, "initAsync: ");
        boolean result = false;
        boolean resultV2 = false;
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE_NAME);
        intent.setAction(SERVICE_ACTION_V2_NAME);
        // From Android Q, BIND_INCLUDE_CAPABILITIES is added to BIND_AUTO_CREATE.
        int flags = Context.BIND_AUTO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
             flags = Context.BIND_AUTO_CREATE | Context.BIND_INCLUDE_CAPABILITIES;
        }
        resultV2 = mContext.bindService(intent, mConnV2, flags);
        Log.i(TAG, "initAsync: result_v2 is " + resultV2);
        // The plain action is tried only when the V2 bind did not start, so at most one connection
        // is bound per call.
        if (!resultV2) {
            intent = new Intent();
            intent.setPackage(SERVICE_PACKAGE_NAME);
            intent.setAction(SERVICE_ACTION_NAME);
            result = mContext.bindService(intent, mConn, flags);
        }
        Log.i(TAG, "initAsync: result is " + result);
        // Records which connection is binding, so unInit can unbind it before any proxy exists; it
        // is null when both binds failed.
        mPendingConn = resultV2 ? mConnV2 : result ? mConn : null;

        // True if either bind started; false when neither did.
        if(result || resultV2)
            return true;

        return false;
    }

    @Override
    public boolean isDiscovering() {
        // The V2 proxy is used when set. A remote failure returns false rather than falling back
        // to the older proxy.
        if (null != mClientV2) {
            try {
                return mClientV2.isDiscovering(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        if (null != mClient) {
            try {
                return mClient.isDiscovering();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public void startDiscovery(int playType) {
        // Saved before the liveness check, so a rebind triggered here can restart discovery with
        // the same play type.
        mPlayType = playType;
        // With a dead V2 binder, this rebinds in restart mode and returns without clearing the
        // list; discovery resumes from the init-success handler. With neither proxy set, the call
        // only stores the play type.
        if (null != mClientV2) {
            if (!mClientV2.asBinder().pingBinder()) {
                initAsync(mCallback, true);
                return ;
            }
            try {
                // Clearing before the remote call drops devices from any earlier discovery.
                mList.clear();
                mClientV2.startDiscovery(mID, playType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (null != mClient) {
            // Same dead-binder rebind as the V2 branch, for the older proxy.
            if (!mClient.asBinder().pingBinder()) {
                initAsync(mCallback, true);
                return ;
            }
            try {
                mList.clear();
                mClient.startDiscovery(playType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopDiscovery() {
        // Only one proxy is asked, V2 first; with neither set, nothing happens.
        if (null != mClientV2) {
            try {
                mClientV2.stopDiscovery(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (null != mClient) {
            try {
                mClient.stopDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int requestService(MiPlayDevice dev) {
        // Returns the service's own result. It returns -1 when no proxy is set, when the binder is
        // dead, or when the call throws.
        mMiPlayDevice = null;
        if (null != mClientV2) {
            if (!mClientV2.asBinder().pingBinder()) {
                // Keeps the device across the rebind. The restart flag makes the init success
                // replay discovery, not this request, and only when a play type is saved.
                mMiPlayDevice = dev;
                initAsync(mCallback, true);
                return -1;
            }
            try {
                return mClientV2.requestService(mID, dev);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (null != mClient) {
            if (!mClient.asBinder().pingBinder()) {
                mMiPlayDevice = dev;
                initAsync(mCallback, true);
                return -1;
            }
            try {
                return mClient.requestService(dev);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public void unInit() {
        // The connection whose proxy was set is unbound, V2 first when both are set. Without a
        // proxy, the bind that initAsync started is.
        if (null != mClientV2) {
            try {
                // The service is told to drop this caller before the unbind; a remote failure
                // still lets the unbind go ahead.
                mClientV2.unInit(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // mClientV2 keeps its value after this, so later calls still find it set and ping its
            // binder.
            mContext.unbindService(mConnV2);
        } else if (null != mClient) {
            try {
                mClient.unInit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(mConn);
        } else if (null != mPendingConn) {
            mContext.unbindService(mPendingConn);
            mPendingConn = null;
        }
    }

    /**
     * The deviceType argument is ignored. The returned list is the same one the main thread changes
     * on device events and clears in startDiscovery.
     */
    @Override
    public List<MiPlayDevice> getMiPlayDeviceList(int deviceType) {
        return mList;
    }

    /**
     * Fallback connection: it wraps the binder and registers the inner callback through init with
     * the constant 2. The app learns of success only when the service calls onInitSuccess.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mClient = IMiPlayClient.Stub.asInterface(service);
            Log.i(TAG, "onServiceConnected: ");
            if(null != mClient) {
                try {
                    mClient.init(2, mInnerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only logs; mClient keeps its old proxy, so the ping checks in startDiscovery and
        // requestService are what notice a dead service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * V2 connection: like mConn, but it passes mID so the service can tell callers apart.
     */
    private ServiceConnection mConnV2 = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: ");
            mClientV2 = IMiPlayClientV2.Stub.asInterface(service);
            if(null != mClientV2) {
                try {
                    mClientV2.init(mID, 2, mInnerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };


    /**
     * The photo and device-info calls below go only to the V2 proxy; with no V2 proxy, or on a
     * remote failure, they return a default.
     */
    @Override
    public int getDeviceInfo(int infoType) {
        try {
            if (null != mClientV2) {
                return mClientV2.getDeviceInfo(infoType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Defaults to 0 rather than -1 when there is no V2 proxy or the call fails.
     */
    @Override
    public int stopSlideshow() {
        try {
            if (null != mClientV2) {
                return mClientV2.stopSlideshow();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;

    }
    @Override
    public int startSlideshow(int interval, boolean isLoop) {
        try {
            if (null != mClientV2) {
                return mClientV2.startSlideshow(interval, isLoop);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;

    }
    @Override
    public int rotatePhoto(String photoPath, boolean isClockwise, float degree) {
        try {
            if (null != mClientV2) {
                return mClientV2.rotatePhoto(photoPath, isClockwise, degree);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;

    }
    /**
     * The screen size, original photo size, screen offset and scale are forwarded as given; this
     * class does no scaling of its own.
     */
    @Override
    public int zoomPhoto(String photoPath, int screenWid, int screenHih, int originPhotoWid,
            int originPhotoHih, int translatedXInScreen, int translatedYInScreen, float scale) {
        try {
            if (null != mClientV2) {
                return mClientV2.zoomPhoto(photoPath, screenWid, screenHih, originPhotoWid,
                        originPhotoHih, translatedXInScreen, translatedYInScreen, scale);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Like stopSlideshow, defaults to 0 rather than -1.
     */
    @Override
    public int stopShow() {
        try {
            if (null != mClientV2) {
                return mClientV2.stopShow();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;

    }
    @Override
    public int showPhoto(String photoPath) {
        try {
            if (null != mClientV2) {
                return mClientV2.showPhoto(photoPath);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;

    }
    /**
     * Logged on entry so that start requests show up even when no V2 proxy is set.
     */
    @Override
    public int startShow() {
        Log.i(TAG, "startShow");
        try {
            if (null != mClientV2) {
                return mClientV2.startShow();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * False when only the older proxy, or no proxy, is connected.
     */
    @Override
    public boolean isSupportPhoto() {
        try {
            if (null != mClientV2) {
                return mClientV2.isSupportPhoto();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Registers a death recipient on the current proxy's binder; on death it calls the public
     * initAsync. That is a normal init, so the app gets onInitSuccess again rather than a
     * discovery restart. linkToDeath throws if the binder is already dead, and that error is only
     * printed.
     */
    private void checkAndRestartClient() {
        if (null != mClientV2) {
            mClientV2.asBinder().isBinderAlive();
            mClientV2.asBinder().pingBinder();
            try {
                mClientV2.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        initAsync(mCallback);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (null != mClient) {
            mClient.asBinder().isBinderAlive();
            mClient.asBinder().pingBinder();
            try {
                mClient.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        initAsync(mCallback);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holder for the values an event posts in msg.obj. Each event sets only what it needs: the
     * device for found and update events, and the connection and bundle for connect and display
     * events.
     */
    class MiPlayClientResponseInfo {
        MiPlayDevice device;
        IMiPlayConnection connection;
        Bundle bundle;
    }
}
