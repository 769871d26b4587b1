package com.xiaomi.miplay.client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.xiaomi.miplay.MiPlay;
import com.xiaomi.miplay.MiPlayClientAPI;
import com.xiaomi.miplay.MiPlayClientCallback;
import com.xiaomi.miplay.MiPlayConstants;
import com.xiaomi.miplay.client.miracast.MiracastControlImpl;
import com.xiaomi.miplay.client.miracast.RemoteDisplayAdmin;
import com.xiaomi.miplay.client.miracast.mirror.MirrorServer;
import com.xiaomi.miplay.client.miracast.mirror.ScreenEncoder;
import com.xiaomi.miplay.client.miracast.mirror.ShotApplication;
import com.xiaomi.miplay.client.permission.PermissionActivity;
import com.xiaomi.miplay.client.permission.PermissionUtils;
import com.xiaomi.miplay.client.utils.CpuInfo;
import com.xiaomi.miplay.client.utils.MacUtils;
import com.xiaomi.miplay.client.utils.StatsUtils;
import com.xiaomi.miplay.client.wifip2p.WifiP2pConnectAdmin;
import com.xiaomi.miplay.client.wifip2p.WifiP2pConnectionManager;
import com.xiaomi.miplay.service.miracast.MiracastQuickRequestExtra;
import com.xiaomi.miplay.service.miracast.MiracastRequestExtra;
import com.xiaomi.miplay.service.miracast.MiracastResponseExtra;
import com.xiaomi.miplay.transfer.command.bean.RequestServiceExtra;
import com.xiaomi.miplay.transfer.command.bean.RespondServiceExtra;
import com.xiaomi.miplay.utils.LogUtil;
import com.xiaomi.miplay.utils.SystemUtils;
import com.xiaomi.stat.MiStat;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are static and are reset by each new instance: the constructor replaces sClient,
 * and onCreate replaces sLockBroadcast and clears sMac and sP2pMac.
 */
public class MiPlayService extends Service {
  private static final String TAG = "MiPlayQuickService";

  private static final String PACKAGE_NAME_MILINK = "com.milink.service";

  /**
   * Client id used for every call on the legacy binder, so all legacy callers share one record in
   * mMiPlayClientMap.
   */
  public static final String DEFAULT_ID = "DIANSHICHAOREN";

  /**
   * onBind hands out the legacy binder for this action and the V2 binder for the _V2 action. Any
   * other action gets a null binder.
   */
  public static final String ACTION_MIPLAY_CLIENT = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE";
  public static final String ACTION_MIPLAY_CLIENT_V2 =
      "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE_V2";
  public static final String ACTION_MIPLAY_STOP =
      "com.xiaomi.miplay.client.action.MIPLAY_COMMAND";
  /**
   * The four DISCONNECT_RECEIVER actions are local broadcasts that form the teardown chain.
   * DisconnectReceiver.onReceive handles each step and sends the next one.
   */
  public static final String ACTION_MIPLAY_DISCONNECT_RECEIVER =
      "com.xiaomi.miplay.client.action.DISCONNECT_RECEIVER";
  public static final String ACTION_MIPLAY_DISCONNECT_RECEIVER_P2P =
      "com.xiaomi.miplay.client.action.DISCONNECT_RECEIVER_P2P";
  public static final String ACTION_MIPLAY_DISCONNECT_RECEIVER_RTSP =
      "com.xiaomi.miplay.client.action.DISCONNECT_RECEIVER_RTSP";
  public static final String ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP =
      "com.xiaomi.miplay.client.action.DISCONNECT_RECEIVER_STOP";
  /**
   * Sent as a global broadcast, not a local one, with the peer MACs once the connection layer has
   * been torn down.
   */
  private static final String ACTION_MIPLAY_DISCONNECT_WIFIDISPLAY =
      "com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY";
  /**
   * Handled by the mirror's screen receiver, which stops the mirror server, drops it and
   * unregisters itself.
   */
  public static final String ACTION_SCREEN_RECORDER_ENABLE_KEYEVENT =
      "miui.intent.SCREEN_RECORDER_ENABLE_KEYEVENT";
  /**
   * True while a teardown chain may still be started. Callers run compareAndSet(true, false)
   * before broadcastDisconnected, so only the first failure callback starts the chain. onCreate,
   * MSG_START_DISCOVERY and the legacy requestService set it back to true.
   */
  public static AtomicBoolean sDisconnectReceiverRegistered = new AtomicBoolean(false);

  public static final String NOTIFY_CHANNEL_MIPLAY_SERVICE = "com.xiaomi.miplay_client";

  private static final String TAG_MIPLY = "miplay_time";

  /**
   * Connection wrapper handed to clients. It is made in onConnectionInitiated or, if still null,
   * in onConnectSuccess, and cleared by the STOP step and the MIRACAST teardown.
   */
  private MiPlayConnectionImpl mConnection;
  /**
   * Underlying client API that does init, discovery, requests and payloads. Each constructor call
   * replaces it.
   */
  private static MiPlayClientAPI sClient;
  /**
   * Guards the stats setup and version lookup in onCreate, so they run once per process.
   */
  private static boolean sInitMstat = false;

  /**
   * Peer MACs from onConnectSuccess. They are put into onDisplaySuccess bundles and WIFIDISPLAY
   * broadcasts, and cleared in onCreate and on a bind with an unknown action.
   */
  private static String sMac = "";
  private static String sP2pMac = "";
  /**
   * Service type of the current session, set in onConnectionInitiated and reset to 0 before each
   * request. It decides which teardown steps do any work.
   */
  public static int sServiceType = 0;

  /**
   * Handle returned by RemoteDisplayAdmin.listen and assigned on a worker thread. While it is
   * non-null, startWfdService does not listen a second time.
   */
  private Object mRemoteDisplay;
  /**
   * Filled by getAppVersionName in the first onCreate. It is sent to PermissionActivity and
   * compared with 29 in hasInitPermissions.
   */
  private static int sVersionCode;

  /**
   * Exists only after startWfdService has chosen mirror mode. It is cleared by closeWfdService and
   * by the screen-recorder action.
   */
  private MirrorServer mMirrorServer;

  /**
   * Chosen in startWfdService. It gates every photo and slideshow binder method and picks which
   * branch closeWfdService takes.
   */
  private static boolean sMirror = false;

  /**
   * Field initializers, such as the handler, the listeners and both binders, run before this body.
   * They only read mMiPlayClientMap later, when called, so creating the map here is early enough.
   */
  public MiPlayService() {
    sClient = MiPlay.createClientAPI(App.get());
    mMiPlayClientMap = new HashMap<String, MiPlayClientInfo>();
  }

  private BroadcastReceiver mBroadcastReceiver;
  /**
   * Created with the instance. The same object is registered for all four teardown actions.
   */
  private DisconnectReceiver mDisconnectReceiver = new DisconnectReceiver(this);
  /**
   * Devices reported by the client API, keyed by device id. A request only goes ahead for an id
   * found since the last discovery start, because MSG_START_DISCOVERY clears this map.
   */
  private SparseArray<com.xiaomi.miplay.MiPlayDevice> mDeviceMap =
      new SparseArray<com.xiaomi.miplay.MiPlayDevice>();
  /**
   * Client-facing copies of the same devices, built by parseClientDevice and keyed the same way.
   */
  private SparseArray<MiPlayDevice> mClientDeviceMap = new SparseArray<MiPlayDevice>();
  /**
   * One record per client id. A repeated init with an id already present keeps the first record
   * and its callback.
   */
  private HashMap<String, MiPlayClientInfo> mMiPlayClientMap;
  /**
   * Id from the latest init or uninit. DisconnectReceiver uses it to decide whether the chain
   * should act and which record to mark STOPPED.
   */
  private String mUnitID = "";

  /**
   * The stage fields hold MiPlayClientInfo codes in fixed ranges: connection layer 5..9, P2P
   * 10..14, display 15..19. Zero means idle. The teardown steps test these ranges and reset a
   * field to 0 after acting.
   */
  private int mMiconnectStatus = 0;
  private int mP2pStatus = 0;
  private int mRtspStatus = 0;
  /**
   * First failure of the session. It is reset to 0 on init and on discovery start, and later
   * failures leave it alone. Only a negative value makes STOP report onConnectFail; anything else
   * gives onDisconnect.
   */
  private int mFirstFailedStatus = 0;

  /**
   * Held across MSG_REQUEST_SERVICE and the DISCONNECT_RECEIVER step, so a new request and a
   * teardown do not interleave their sClient calls.
   */
  public Lock mLockControl;
  /**
   * Guards mPause and mIsPhotoScreen, which both the type 3 and type 5 controls and the screen
   * on/off receiver read and flip.
   */
  private Lock mLockPause;
  private static Lock sLockBroadcast;
  /**
   * Set by startShow and cleared by stopShow or closeWfdService. The photo methods call startShow
   * first when it is false.
   */
  private boolean mImageShowStarted = false;
  private boolean mPause = false;
  /**
   * Picks the pause and resume codes: 1 and 2 for mirror, 3 and 4 for photo.
   */
  private boolean mIsPhotoScreen = false;
  private boolean mbMiconnectP2p = false;
  /**
   * Address sent with sendPayload once a group is created. It is replaced by the interface address
   * or by the miplay_p2p_ip setting when either is present.
   */
  private String mP2pIp = "192.168.49.1";

  /**
   * Shared by startForeground and cancelNotification.
   */
  private static int NOTIFICATION_ID = 1001;
  private NotificationManager mNotificationManager;

  // keep clientapi request in sequence
  private static final int MSG_INIT = 0;
  private static final int MSG_UNINIT = 1;
  private static final int MSG_START_DISCOVERY = 2;
  private static final int MSG_STOP_DISCOVERY = 3;
  private static final int MSG_REQUEST_SERVICE = 4;

  /**
   * Runs on the main looper, so every queued request, and the display admin work that is given
   * this handler, runs on the main thread one message at a time.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      Log.d(TAG, "handleMessage type:" + msg.what);
      // Declared outside the switch so MSG_REQUEST_SERVICE can use it.
      com.xiaomi.miplay.MiPlayDevice device;
      switch (msg.what) {
        case MSG_INIT:
          mFirstFailedStatus = 0;
          final MiPlayClientInfo info = (MiPlayClientInfo) msg.obj;
          final int deviceType = msg.arg1;
          Log.d(TAG, "ClientInfo type :  id start" + info.id);
          // Remembered for DisconnectReceiver, which marks this id STOPPED at the end of a
          // session.
          mUnitID = info.id;
          // If a permission or the projection intent is missing, the whole init waits. A callback
          // is registered with PermissionUtils and PermissionActivity is started. The callback
          // then either reports a failure or does the same registration and init as the branch
          // below.
          if (!hasInitPermissions(getApplicationContext())) {
            PermissionUtils.addInterface(new PermissionUtils.PermissionInit() {
              @Override public void init(HashMap<String, String> deniedPermissions) {
                if (deniedPermissions.size() > 0) {
                  if (info.callback != null) {
                    try {
                      // Denied permissions become a negative bit mask. For example, denied
                      // RECORD_AUDIO and READ_EXTERNAL_STORAGE give 0x100 | 0x200 = 0x300 = 768,
                      // so the client gets onConnectFail(-768).
                      info.callback.onConnectFail(-getNotSupportNum(deniedPermissions));
                      StatsUtils.getInstance().trackEvent(StatsUtils.STAT_CONNECTION_ERROR_PERMISSION);
                      Log.e(TAG_MIPLY, "miplay init error " + deniedPermissions);
                    } catch (RemoteException e) {
                      e.printStackTrace();
                    }
                  }
                } else {
                  // A record is stored only when the caller passed a callback and the id is new.
                  if (info.callback != null && !mMiPlayClientMap.containsKey(info.id)) {
                    mMiPlayClientMap.put(info.id, info);
                    Log.d(TAG, "ClientInfo put :  id " + info.id);
                  }
                  // If the API is already initialised, the caller is answered at once. Otherwise
                  // sClient.init runs, and mCallback.onInitSuccess later answers every record
                  // still in INIT status.
                  if (sClient.isInited() && info.callback != null) {
                    Log.d(TAG, "ClientInfo callback");
                    mMiPlayClientMap.get(info.id).status = MiPlayClientInfo.CLIENT_STATUS_INIT;
                    try {
                      info.callback.onInitSuccess();
                      StatsUtils.getInstance().trackEvent(StatsUtils.STAT_INIT);
                      Log.d(TAG_MIPLY, "miplay init end");
                    } catch (RemoteException e) {
                      e.printStackTrace();
                    }
                  } else {
                    Log.d(TAG, "ClientInfo init  " + info.id);
                    mMiPlayClientMap.get(info.id).status = MiPlayClientInfo.CLIENT_STATUS_INIT;
                    sClient.init(info.id, deviceType, mCallback);
                    mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_INIT;
                  }
                  PermissionUtils.removeInterface();
                }
              }
            });
            // NEW_TASK is required to start an activity from the application context rather than
            // from an activity.
            Intent intent = new Intent(App.get(), PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("versioncode", sVersionCode);
            App.get().startActivity(intent);
          } else {
            Log.d(TAG, "ClientInfo type :  id " + info.id);
            if (info.callback != null && !mMiPlayClientMap.containsKey(info.id)) {
              mMiPlayClientMap.put(info.id, info);
              Log.d(TAG, "ClientInfo put :  id " + info.id);
            }
            if (sClient.isInited() && info.callback != null) {
              Log.d(TAG, "ClientInfo callback");
              mMiPlayClientMap.get(info.id).status = MiPlayClientInfo.CLIENT_STATUS_INIT;
              try {
                info.callback.onInitSuccess();
                StatsUtils.getInstance().trackEvent(StatsUtils.STAT_INIT);
                Log.d(TAG_MIPLY, "miplay init end");
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            } else {
              Log.d(TAG, "ClientInfo init" + info.id);
              mMiPlayClientMap.get(info.id).status = MiPlayClientInfo.CLIENT_STATUS_INIT;
              sClient.init(info.id, deviceType, mCallback);
              mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_INIT;
            }
          }
          break;
        case MSG_UNINIT:
          String id = (String) msg.obj;
          mUnitID = id;
          // Only a MIRACAST session removes the record here, and sClient.unInit runs once the last
          // record is gone. For other types the record stays in the map.
          if (sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
            mMiPlayClientMap.remove(id);
            if (mMiPlayClientMap.isEmpty()) {
              sClient.unInit();
            }
          }
          Log.d(TAG, "uninit sendBroadcast  state ");
          // Starts the teardown chain unless another callback has already started it.
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
            Log.d(TAG, "mi_connect_MiPlayClient  Broadcast Disconnected");
          }
          // Clearing the stored projection intent makes hasInitPermissions return false, so the
          // next init goes through PermissionActivity again.
          ShotApplication.getInstance().setMediaProjectionManager(null);
          ShotApplication.getInstance().setIntent(null);
          break;
        case MSG_START_DISCOVERY:
          // Re-arms the teardown so this session's first failure can start the chain.
          sDisconnectReceiverRegistered.set(true);
          mFirstFailedStatus = 0;
          int type = msg.arg1;
          String idDis = (String) msg.obj;
          // STARTED is the only status for which isDiscovering forwards to sClient.
          if (mMiPlayClientMap.containsKey(idDis)) {
            mMiPlayClientMap.get(idDis).status = MiPlayClientInfo.CLIENT_STATUS_STARTED;
          }
          // Devices from an earlier scan are dropped, so a request cannot name a stale id.
          mDeviceMap.clear();
          mClientDeviceMap.clear();
          // A running discovery is stopped first, so the new type takes effect.
          if (sClient.isDiscovering()) {
            sClient.stopDiscovery();
          }
          sClient.startDiscovery(type);

          // One receiver is registered for all four teardown actions. A single unregister in STOP
          // or in the type 1 path removes every one of them, and so does the one here, so a
          // repeated start leaves a single registration.
          LocalBroadcastManager.getInstance(App.get()).unregisterReceiver(mDisconnectReceiver);
          LocalBroadcastManager.getInstance(App.get())
              .registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_MIPLAY_DISCONNECT_RECEIVER));
          LocalBroadcastManager.getInstance(App.get())
              .registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_MIPLAY_DISCONNECT_RECEIVER_P2P));
          LocalBroadcastManager.getInstance(App.get())
              .registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_MIPLAY_DISCONNECT_RECEIVER_RTSP));
          LocalBroadcastManager.getInstance(App.get())
              .registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));

          Log.d(TAG, "requestService sendBroadcast  state " + sDisconnectReceiverRegistered);
          // Enters the connection-layer range 5..9, which the DISCONNECT_RECEIVER step checks
          // before calling disconnect and unInit.
          mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_STARTDISCOVERY;
          break;
        case MSG_STOP_DISCOVERY:
          String idStop = (String) msg.obj;
          if (mMiPlayClientMap.containsKey(idStop)) {
            mMiPlayClientMap.get(idStop).status = MiPlayClientInfo.CLIENT_STATUS_STOPPED;
          }
          sClient.stopDiscovery();
          break;
        case MSG_REQUEST_SERVICE:
          // The lock is released on every path below, including when the device is null or
          // unknown.
          mLockControl.lock();
          MiPlayClientInfo clientInfo = (MiPlayClientInfo) msg.obj;
          if (clientInfo.device != null) {
            // The id is looked up among discovered devices. An unknown id does nothing: no request
            // and no callback.
            device = mDeviceMap.get(clientInfo.device.getId());
            int reqType = clientInfo.device.getDeviceType();
            if (device != null) {
              // A request type of 0 keeps the discovered type. Any other value overrides it on the
              // stored device.
              if (reqType != 0) {
                device.setDeviceType(reqType);
              }
              // From here on this record has status REQUEST (4). Every connection, P2P and display
              // callback acts only on records with status >= REQUEST.
              if (mMiPlayClientMap.containsKey(clientInfo.id)) {
                mMiPlayClientMap.get(clientInfo.id).status =
                    MiPlayClientInfo.CLIENT_STATUS_REQUEST;
              }
              // Any earlier connection is dropped and the service type cleared before the new
              // request. onConnectionInitiated sets the type again.
              sClient.disconnect();
              sServiceType = 0;
              // A non-zero result is reported to the registered client as error -5. The request
              // record itself has no callback, so the stored client's callback is used, if any.
              if (sClient.requestService(device) != 0 && mMiPlayClientMap.containsKey(clientInfo.id)) {
                try {
                  mMiPlayClientMap.get(clientInfo.id).callback
                      .onConnectFail(MiPlayConstants.SERVICE_CONNECTION_ERROR_NOTSUPPORTTV);
                  Log.e(TAG_MIPLY, "miplay device tv type error not quick p2p");
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          mLockControl.unlock();
          Log.d(TAG, "requestService unlock");
          break;
        default:
          break;
      }
    }
  };

  /**
   * Given to WifiP2pConnectAdmin.startP2pGO. Its events move mP2pStatus through the P2P range and
   * start the display service.
   */
  public WifiP2pConnectAdmin.P2pConnectListener p2pConnectListener =
      new WifiP2pConnectAdmin.P2pConnectListener() {
        @Override
        public void onCreateGroupSuccess(int freq, boolean p2pOnly) {
          // In the group-only case no stream starts. GROUP (10) still lies inside the range that
          // the P2P teardown step stops.
          if (p2pOnly) {
            Log.d(TAG, "p2p GROUP: OnlyCreat");
            mP2pStatus = MiPlayClientInfo.CLIENT_STATUS_P2P_GROUP;
            return;
          }

          Log.d(TAG, "p2p GROUP:onConnectSuccess");
          String tmpIP = SystemUtils.getWifiP2PIPAddr();
          LogUtil.d(TAG, "p2pIP: " + tmpIP);
          // When the interface has no address yet, the setting miplay_p2p_ip gives it, else the
          // preset group-owner address stays.
          if (tmpIP.isEmpty()) {
            tmpIP = Settings.System.getString(getContentResolver(), "miplay_p2p_ip");
          }
          if (!TextUtils.isEmpty(tmpIP)) {
            mP2pIp = tmpIP;
          }
          // Sends the chosen group address to the peer before the stream starts.
          sClient.sendPayload(true, mP2pIp);

          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            // The status changes if at least one client has requested a service. Without such a
            // record, mP2pStatus stays as it was.
            if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
              mP2pStatus = MiPlayClientInfo.CLIENT_STATUS_P2P_GROUP_SUCCESS;
              Log.d(TAG, "play status : " + mP2pStatus);
            }
          }
        }

        @Override
        public void onConnectSuccess(int freq) {
          Log.d(TAG, "P2P Gc:onConnectSuccess");
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
              mP2pStatus = MiPlayClientInfo.CLIENT_STATUS_P2P_CONNECTED;
              Log.d(TAG, "play status : " + mP2pStatus);
              LogUtil.d(TAG, "mP2pIp: " + mP2pIp);
              // One display service serves every requesting client.
              startWfdService(mP2pIp, freq);
              break;
            }
          }
        }

        @Override
        public void onDisConnect() {
          Log.d(TAG, "P2P Gc:onDisConnect");
          // The first failure starts the chain. If the chain already began and the display step
          // has reset mRtspStatus to 0, STOP is sent directly so the clients still get their
          // result.
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
          } else if (mRtspStatus == 0) {
            Log.d(TAG, " DisconnectReceiver：Gc:onDisConnect ");
            LocalBroadcastManager.getInstance(App.get())
                .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
          }
          Log.d(TAG, "p2p onDisConnect  Broadcast Disconnected");
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
              mP2pStatus = MiPlayClientInfo.CLIENT_STATUS_P2P_DISCONNECTED;
              // First failure wins: a later failure leaves the earlier code in place.
              if (mFirstFailedStatus == 0) {
                mFirstFailedStatus = MiPlayConstants.SERVICE_CONNECTION_ERROR_P2P;
                Log.d(TAG, "play status  mFirstFailedStatus " + mFirstFailedStatus);
              }
              Log.d(TAG, "play status : " + mP2pStatus);
            }
          }
          Log.d(TAG, " P2P Gc: Broadcast Disconnected to link");
        }

        @Override
        public void onConnectFail(int reasonCode) {
          Log.d(TAG, "P2P onConnectFail");
          try {
            // Only reasonCode 0 records the P2P error status and stats. Any code goes on to the
            // teardown below.
            if (reasonCode == 0) {
              if (mMiPlayClientMap != null) {
                Iterator<Entry<String, MiPlayClientInfo>> iterator =
                    mMiPlayClientMap.entrySet().iterator();
                while (iterator.hasNext()) {
                  Entry<String, MiPlayClientInfo> entry = iterator.next();
                  if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                    StatsUtils.getInstance().trackEvent(StatsUtils.STAT_CONNECTION_ERROR_P2P);
                    mP2pStatus = MiPlayClientInfo.CLIENT_STATUS_P2P_ERROR;
                    if (mFirstFailedStatus == 0) {
                      mFirstFailedStatus = MiPlayConstants.SERVICE_CONNECTION_ERROR_P2P;
                      Log.d(TAG, "play status  mFirstFailedStatus " + mFirstFailedStatus);
                    }
                    Log.d(TAG, "play status : " + mP2pStatus);
                  }
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // If the chain is already running, the receiver jumps straight to STOP.
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
          } else {
            Log.d(TAG, " DisconnectReceiver：P2P onConnectFail");
            LocalBroadcastManager.getInstance(App.get())
                .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
          }
          Log.d(TAG, "p2p onConnectFail  Broadcast Disconnected");
        }
      };

  /**
   * Given to MirrorServer, RemoteDisplayAdmin.listen and the P2P admin, so both display back ends
   * report through the same callbacks.
   */
  private RemoteDisplayAdmin.Listener mRemoteDisplayListener =
      new RemoteDisplayAdmin.Listener() {
        @Override
        public void onDisplayConnected(Surface surface, int width, int height, int flags,
            int session) {
          Log.d(TAG, "onDisplayConnected");
          Bundle info = new Bundle();
          // Stops the display connect timer started in startWfdService.
          StatsUtils.getInstance().stopTimer(StatsUtils.STAT_RTSP_CONNECT);
          if (mMiPlayClientMap != null) {
            try {
              for (Entry<String, MiPlayClientInfo> entry : mMiPlayClientMap.entrySet()) {
                if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                  String mac = sMac;
                  String p2pMac = sP2pMac;
                  // For service types other than MIRACAST, the peer P2P MAC is read from the owned
                  // group's client list. With several clients, the last one iterated is used.
                  // Otherwise the MAC from onConnectSuccess stays.
                  if (sServiceType != MiPlayConstants.SERVICE_TYPE_MIRACAST) {
                    WifiP2pConnectionManager wifiP2pConnectionManager =
                        WifiP2pConnectionManager.getInstance(App.get().getApplicationContext());
                    WifiP2pGroup goGroup = wifiP2pConnectionManager.getMyWifiP2pGroup();
                    if (goGroup != null) {
                      Collection<WifiP2pDevice> p2pDeviceList = goGroup.getClientList();
                      int size = p2pDeviceList.size();
                      Iterator<WifiP2pDevice> iterator = p2pDeviceList.iterator();
                      for (int i = 0; i < size; i++) {
                        WifiP2pDevice p2pDevice = iterator.next();
                        p2pMac = p2pDevice.deviceAddress;
                        if (p2pDevice != null) {
                          LogUtil.d(TAG, "onConnectionChanged : " + p2pDevice.deviceAddress);
                        }
                      }
                    }
                  }
                  // One bundle is reused for every requesting record, so all of them receive the
                  // same mac, p2pMac and mirro values.
                  info.putString("mac", mac);
                  info.putString("p2pMac", p2pMac);
                  info.putBoolean("mirro", sMirror);
                  entry.getValue().callback.onDisplaySuccess(entry.getValue().mClientConnection, info);
                  // RTSP_CONNECTED (16) makes onConnectFail and onDisconnect of the connection
                  // layer skip starting the teardown.
                  mRtspStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_CONNECTED;
                  Log.d(TAG, "play status : " + mRtspStatus);
                }
              }
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onDisplayDisconnected() {
          Log.d(TAG, "onDisplayDisconnected");
          Log.d(TAG, " onDisplayDisconnected Broadcast Disconnected to link");
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
          }
          Log.d(TAG, "onDisplayDisconnected  Broadcast Disconnected");
          if (mMiPlayClientMap != null) {
            Iterator<Entry<String, MiPlayClientInfo>> iterator =
                mMiPlayClientMap.entrySet().iterator();
            while (iterator.hasNext()) {
              Entry<String, MiPlayClientInfo> entry = iterator.next();
              if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                mRtspStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_DISCONNECTED;
                if (mFirstFailedStatus == 0) {
                  // This stores 17, a positive code rather than a negative error. A display that
                  // only disconnected therefore makes STOP report onDisconnect, not onConnectFail.
                  mFirstFailedStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_DISCONNECTED;
                  Log.d(TAG, "play status  mFirstFailedStatus " + mFirstFailedStatus);
                }
                Log.d(TAG, "play status : " + mRtspStatus);
              }
            }
          }
        }

        @Override
        public void onDisplayError(int error) {
          Log.d(TAG, " onDisplayError Broadcast Disconnected");
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
          }
          Log.d(TAG, "RTSP onDisplayError  Broadcast Disconnected");
          if (mMiPlayClientMap != null) {
            Iterator<Entry<String, MiPlayClientInfo>> iterator =
                mMiPlayClientMap.entrySet().iterator();
            while (iterator.hasNext()) {
              Entry<String, MiPlayClientInfo> entry = iterator.next();
              if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                StatsUtils.getInstance().trackEvent(StatsUtils.STAT_CONNECTION_ERROR_RTSP);
                mRtspStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_ERROR;
                if (mFirstFailedStatus == 0) {
                  mFirstFailedStatus = MiPlayConstants.SERVICE_CONNECTION_ERROR_RTSP;
                  Log.d(TAG, "play status  mFirstFailedStatus " + mFirstFailedStatus);
                }
                Log.d(TAG, "play status : " + mRtspStatus);
              }
            }
          }
        }

        @Override
        public String getPrevPhoto(String current, boolean bFromSlide) {
          String prev = "";
          if (mMiPlayClientMap != null) {
            try {
              for (Entry<String, MiPlayClientInfo> entry : mMiPlayClientMap.entrySet()) {
                if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                  prev = entry.getValue().callback.getPrevPhoto(current, bFromSlide);
                }
              }
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
          Log.d(TAG, "getPrevPhoto prev:" + prev);
          return prev;
        }

        @Override
        public String getNextPhoto(String current, boolean bFromSlide) {
          String next = "";
          if (mMiPlayClientMap != null) {
            try {
              for (Entry<String, MiPlayClientInfo> entry : mMiPlayClientMap.entrySet()) {
                if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                  next = entry.getValue().callback.getNextPhoto(current, bFromSlide);
                }
              }
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          }
          Log.d(TAG, "getNextPhoto next:" + next);
          return next;
        }
      };

  /**
   * Legacy interface: every call uses DEFAULT_ID and only queues a message, so it returns before
   * the work is done.
   */
  private IMiPlayClient mBinder = new IMiPlayClient.Stub() {
    @Override
    public void init(int type, IMiPlayClientCallback callback) {
      MiPlayClientInfo clientInfo = new MiPlayClientInfo(DEFAULT_ID, callback);
      // The type goes in arg1 and reaches sClient.init as the device type.
      mHandler.obtainMessage(MSG_INIT, type, 0, clientInfo).sendToTarget();

      Log.d(TAG_MIPLY, "miplay init start");
    }

    @Override
    public void unInit() {
      Log.i(TAG, "unInit !");
      mHandler.obtainMessage(MSG_UNINIT, DEFAULT_ID).sendToTarget();
      Log.i(TAG, "unInit end");
    }

    @Override
    public void startDiscovery(int type) {
      Log.d(TAG_MIPLY, "startDiscovery");
      StatsUtils.getInstance().startTimer(StatsUtils.STAT_DISCOVERY);
      mHandler.obtainMessage(MSG_START_DISCOVERY, type, 0, DEFAULT_ID)
          .sendToTarget();
    }

    @Override
    public void stopDiscovery() {
      Log.d(TAG, "stopDiscovery");
      mHandler.obtainMessage(MSG_STOP_DISCOVERY, DEFAULT_ID).sendToTarget();
    }

    @Override
    public boolean isDiscovering() {
      // True only if this record started discovery (status STARTED) and the API still reports
      // discovering.
      if (mMiPlayClientMap.containsKey(DEFAULT_ID)
          && mMiPlayClientMap.get(DEFAULT_ID).status == MiPlayClientInfo.CLIENT_STATUS_STARTED) {
        return sClient.isDiscovering();
      }
      return false;
    }

    @Override
    public int requestService(MiPlayDevice device) {
      Log.d(TAG, "requestService");
      try {
        Log.d(TAG, "requestService==deviceType==" + device.getDeviceType());
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Re-arms the teardown for the session this request starts.
      sDisconnectReceiverRegistered.set(true);
      StatsUtils.getInstance().startTimer(StatsUtils.STAT_MI_CONNECT_INIT);

      MiPlayClientInfo clientInfo = new MiPlayClientInfo(DEFAULT_ID, null);
      clientInfo.device = device;
      mHandler.obtainMessage(MSG_REQUEST_SERVICE, clientInfo).sendToTarget();
      // The request runs later on the handler, so 2 is returned in every case. Failures arrive
      // through the client's callback.
      return 2;
    }
  };

  /**
   * V2 interface: the caller picks the id, so several clients can keep separate records. Photo and
   * slideshow calls act on the shared mirror server.
   */
  private IMiPlayClientV2 mBinderV2 = new IMiPlayClientV2.Stub() {
    @Override
    public void init(String id, int type, IMiPlayClientCallback callback) {
      // An empty or null id is refused at once with an exception thrown to the caller, before
      // anything is queued.
      if (TextUtils.isEmpty(id)) {
        throw new IllegalArgumentException("id is null");
      }
      MiPlayClientInfo clientInfo = new MiPlayClientInfo(id, callback);
      mHandler.obtainMessage(MSG_INIT, type, 0, clientInfo).sendToTarget();

      Log.d(TAG_MIPLY, "miplay init start");
    }

    @Override
    public void unInit(String id) {
      Log.i(TAG, "unInit !");
      mHandler.obtainMessage(MSG_UNINIT, id).sendToTarget();
      Log.i(TAG, "unInit end");
    }

    @Override
    public void startDiscovery(String id, int type) {
      // types 3, 5 and 4 are control commands for the mirror server, not discovery types
      if (type == 3) {
        // Type 3 toggles pause and resume. Mirror mode uses codes 1 and 2, photo mode uses 3 and
        // 4. mPause is cleared before a resume and set after a pause.
        Log.d(TAG, "test pause and resume mPause:" + mPause);
        // Without a mirror server the pause control does nothing.
        if (mMirrorServer != null) {
          // Shares the lock with the screen on/off receiver, so both cannot flip mPause at the
          // same time.
          mLockPause.lock();
          if (!mIsPhotoScreen) {
            if (!mPause) {
              Log.d(TAG, "MIRROR PAUSE_TYPE_CONTROL pause start");
              mMirrorServer.pause(1);
              mPause = true;
              Log.d(TAG, "MIRROR PAUSE_TYPE_CONTROL pause end");
            } else {
              Log.d(TAG, "MIRROR PAUSE_TYPE_CONTROL resume start");
              mPause = false;
              mMirrorServer.resume(2);
              Log.d(TAG, "MIRROR PAUSE_TYPE_CONTROL resume end");
            }
          } else {
            if (!mPause) {
              Log.d(TAG, "PHOTO PAUSE_TYPE_CONTROL pause start");
              mMirrorServer.pause(3);
              mPause = true;
              Log.d(TAG, "PHOTO PAUSE_TYPE_CONTROL pause end");
            } else {
              Log.d(TAG, "PHOTO PAUSE_TYPE_CONTROL resume start");
              mPause = false;
              mMirrorServer.resume(4);
              Log.d(TAG, "PHOTO PAUSE_TYPE_CONTROL resume end");
            }
          }
          mLockPause.unlock();
        }
      } else if (type == 5) {
        if (mMirrorServer != null) {
          mLockPause.lock();
          if (!mIsPhotoScreen) {
            Log.d(TAG, "MIRROR_TO_PHOTO");
            mMirrorServer.pause(5);
            mIsPhotoScreen = true;
          } else {
            Log.d(TAG, "PHOTO_TO_MIRROR");
            mMirrorServer.resume(6);
            mIsPhotoScreen = false;
          }
          mLockPause.unlock();
        }
      } else if (type == 4) {
        // Type 4 stops the mirror server. The field and the screen receiver stay until
        // closeWfdService or the screen-recorder action.
        Log.d(TAG, "test exit start");
        if (mMirrorServer != null) {
          mMirrorServer.stop();
        }
        Log.d(TAG, "test exit end");
      } else {
        Log.d(TAG, "startDiscovery");
        StatsUtils.getInstance().startTimer(StatsUtils.STAT_DISCOVERY);
        mHandler.obtainMessage(MSG_START_DISCOVERY, type, 0, id).sendToTarget();
      }
    }

    @Override
    public void stopDiscovery(String id) {
      Log.d(TAG, "stopDiscovery");
      mHandler.obtainMessage(MSG_STOP_DISCOVERY, id).sendToTarget();
    }

    @Override
    public boolean isDiscovering(String id) {
      if (mMiPlayClientMap.containsKey(id)
          && mMiPlayClientMap.get(id).status == MiPlayClientInfo.CLIENT_STATUS_STARTED) {
        return sClient.isDiscovering();
      }
      return false;
    }

    @Override
    public int requestService(String id, MiPlayDevice device) {
      Log.d(TAG, "requestService");
      try {
        Log.d(TAG, "requestService==deviceType==" + device.getDeviceType());
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Unlike the legacy requestService, this one does not set sDisconnectReceiverRegistered.
      StatsUtils.getInstance().startTimer(StatsUtils.STAT_MI_CONNECT_INIT);

      MiPlayClientInfo clientInfo = new MiPlayClientInfo(id, null);
      clientInfo.device = device;
      mHandler.obtainMessage(MSG_REQUEST_SERVICE, clientInfo).sendToTarget();
      return 2;
    }

    @Override
    public int stopSlideshow() throws RemoteException {
      Log.i(TAG, "stopSlideshow");
      // Returns 0 without any action unless a photo show is running on a mirror server.
      if (sMirror && mMirrorServer != null && mImageShowStarted) {
        return mMirrorServer.stopSlideshow();
      }
      return 0;
    }

    // The photo methods share one pattern: they return -1 outside mirror mode or without a server,
    // and start the show on first use.
    @Override
    public int startSlideshow(int interval, boolean isLoop) throws RemoteException {
      Log.i(TAG, "startSlideshow");
      if (sMirror && mMirrorServer != null) {
        if (!mImageShowStarted) {
          startShow();
        }
        return mMirrorServer.startSlideshow(interval, isLoop);
      }
      return -1;
    }

    @Override
    public int rotatePhoto(String photoPath, boolean isClockwise, float degree)
        throws RemoteException {
      if (sMirror && mMirrorServer != null) {
        if (!mImageShowStarted) {
          startShow();
        }
        return mMirrorServer.rotatePhoto(photoPath, isClockwise, degree);
      }
      return -1;
    }

    @Override
    public int zoomPhoto(String photoPath, int screenWid, int screenHih, int originPhotoWid,
        int originPhotoHih, int translatedXInScreen, int translatedYInScreen, float scale)
        throws RemoteException {
      if (sMirror && mMirrorServer != null) {
        if (!mImageShowStarted) {
          startShow();
        }
        return mMirrorServer.zoomPhoto(photoPath, screenWid, screenHih, originPhotoWid,
            originPhotoHih, translatedXInScreen, translatedYInScreen, scale);
      }
      return -1;
    }

    @Override
    public int stopShow() throws RemoteException {
      Log.i(TAG, "stopShow");
      if (sMirror && mMirrorServer != null) {
        // resume(6) switches the server back to mirror before the show stops. This is the same
        // code the type 5 control uses to leave photo mode.
        if (mImageShowStarted) {
          mMirrorServer.resume(6);
          mMirrorServer.stopShow();
          mImageShowStarted = false;
        }
      }
      return 0;
    }

    @Override
    public int showPhoto(String photoPath) throws RemoteException {
      Log.i(TAG, "showPhoto");
      if (sMirror && mMirrorServer != null) {
        if (!mImageShowStarted) {
          startShow();
        }
        return mMirrorServer.showPhoto(photoPath);
      }
      return -1;
    }

    @Override
    public int startShow() throws RemoteException {
      Log.i(TAG, "startShow");
      if (sMirror && mMirrorServer != null) {
        // pause(5) puts the server into photo mode, as the type 5 control does, but mIsPhotoScreen
        // is not set here.
        mMirrorServer.startShow();
        mImageShowStarted = true;
        mMirrorServer.pause(5);
        return 0;
      }
      return -1;
    }

    @Override
    public boolean isSupportPhoto() throws RemoteException {
      Log.i(TAG, "isSupportPhoto");
      if (sMirror && mMirrorServer != null) {
        return mMirrorServer.isSupportPhoto();
      }
      return false;
    }

    @Override
    public int getDeviceInfo(int type) throws RemoteException {
      Log.i(TAG, "getDeviceInfo");
      if (sMirror && mMirrorServer != null) {
        return mMirrorServer.getDeviceInfo(type);
      }
      return -1;
    }
  };

  /**
   * Receives events from the client API and fans them out to the stored records, filtering by
   * record status where connection state is involved.
   */
  private MiPlayClientCallback mCallback = new MiPlayClientCallback() {

    @Override
    public void onInitSuccess() {
      Log.d(TAG, "onInitSuccess size " + mMiPlayClientMap.size());
      if (mMiPlayClientMap != null) {
        try {
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            Log.d(TAG, " ClientInfo: " + entry.getValue().id + ":status "
                + entry.getValue().status);
            // Only records still in INIT are answered. The stats event is counted once per record
            // whatever its status.
            if (entry.getValue().status == MiPlayClientInfo.CLIENT_STATUS_INIT) {
              entry.getValue().callback.onInitSuccess();
            }
            StatsUtils.getInstance().trackEvent(StatsUtils.STAT_INIT);
            Log.d(TAG_MIPLY, "miplay init end");
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onDeviceFound(com.xiaomi.miplay.MiPlayDevice device) {
      LogUtil.d(TAG_MIPLY, "miplay onDeviceFound: " + device.toString());
      StatsUtils.getInstance().stopTimer(StatsUtils.STAT_DISCOVERY);
      // Keyed by device id, so an update replaces the entry that a later request will look up.
      mDeviceMap.put(device.getId(), device);
      MiPlayDevice clientDevice = parseClientDevice(device);
      mClientDeviceMap.put(device.getId(), clientDevice);
      if (mMiPlayClientMap != null) {
        try {
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            // Every record gets device events whatever its status. The try wraps the whole loop,
            // so a RemoteException from one client ends delivery to the records after it.
            entry.getValue().callback.onDeviceFound(clientDevice);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onDeviceUpdate(com.xiaomi.miplay.MiPlayDevice device) {
      Log.d(TAG, "onDeviceUpdate");
      LogUtil.d(TAG_MIPLY, "miplay onDeviceUpdate: " + device.toString());
      mDeviceMap.put(device.getId(), device);
      MiPlayDevice clientDevice = parseClientDevice(device);
      mClientDeviceMap.put(device.getId(), clientDevice);
      if (mMiPlayClientMap != null) {
        try {
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            entry.getValue().callback.onDeviceUpdate(clientDevice);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onDeviceLost(int id) {
      Log.d(TAG, "onDeviceLost  " + id);
      try {
        Iterator<Entry<String, MiPlayClientInfo>> iterator = mMiPlayClientMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Entry<String, MiPlayClientInfo> entry = iterator.next();
          entry.getValue().callback.onDeviceLost(id);
        }
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onConnectionResult(int type, String content, int error) {
      Log.d(TAG, "onConnectionResult");
    }

    // interaction with MiPlayServer
    @Override
    public void onFillRequestExtra(RequestServiceExtra extra) {
      Log.d(TAG, "onFillRequestExtra");
      String mac = MacUtils.getMacAddress(getApplicationContext());
      String p2pMac = MacUtils.getP2pMacAddress(getBaseContext());
      if (extra instanceof MiracastQuickRequestExtra) {
        MiracastQuickRequestExtra quickRequestExtra = (MiracastQuickRequestExtra) extra;
        quickRequestExtra.setMac(mac);
        quickRequestExtra.setP2pMac(p2pMac);
        quickRequestExtra.setSsid(WifiP2pConnectAdmin.ssid);
        quickRequestExtra.setPsk(WifiP2pConnectAdmin.psk);
        quickRequestExtra
            .setFreq(String.valueOf(WifiP2pConnectAdmin.getFreq(App.get().getApplicationContext())));
      } else if (extra instanceof MiracastRequestExtra) {
        MiracastRequestExtra requestExtra = (MiracastRequestExtra) extra;
        requestExtra.setMac(mac);
        requestExtra.setP2pMac(p2pMac);
      }
      LogUtil.d(TAG, "onFillRequestExtra: " + extra.toString());
    }

    @Override
    public void onConnectionInitiated(int type, com.xiaomi.miplay.IMiPlayConnection connection,
        boolean bMiconnectP2P, String commChannelInfo) {
      Log.d("mi_connect_MiPlayClient", "onConnectionInitiated = " + type);
      // Quick and 5G types take the P2P path only on devices that support quick P2P. Every other
      // case sends the payload and starts the platform wifi display.
      if ((type == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK || type == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G)
          && SystemUtils.isSupportQuickP2p()) {
        mbMiconnectP2p = bMiconnectP2P;
        // When the connection layer already set up P2P, no group is created here. The local IP and
        // frequency come from commChannelInfo; for example, {"localIp":"x","freq":2437} leads to
        // startWfdService("x", 2437).
        if (sClient.isMiconnectP2PMode() && mbMiconnectP2p) {
          // did not start p2p
          sClient.sendPayload(true, "192.168.49.1");
          int freq = 0;
          String localIp = "", remoteIp = "";
          try {
            JSONObject data = new JSONObject(commChannelInfo);
            data.optInt("commType");
            localIp = data.optString("localIp");
            remoteIp = data.optString("remoteIp");
            freq = data.optInt("freq");
          } catch (JSONException e) {
            LogUtil.d(TAG, "onConnectionResult: commChannelInfo" + commChannelInfo);
          }
          LogUtil.d(TAG, "localIp: " + localIp + " remoteIp: " + remoteIp + " freq: " + freq);
          // A missing key leaves localIp "" or freq 0, since optString and optInt fall back to
          // those. The display service then does not start and only an error is logged.
          if (!localIp.isEmpty() && freq > 0) {
            StatsUtils.getInstance().stopTimer(StatsUtils.STAT_MI_CONNECT_INIT);
            startWfdService(localIp, freq);
          } else {
            Log.e(TAG, "onConnectionInitiated  localIp error type" + type);
          }
        } else {
          StatsUtils.getInstance().stopTimer(StatsUtils.STAT_MI_CONNECT_INIT);
          StatsUtils.getInstance().startTimer(StatsUtils.STAT_P2P_CONNECT);

          // 5 GHz is used only for the 5G type, and only when the device supports both 5G P2P and
          // 5G DBS.
          boolean bUse5g = type == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G
              && SystemUtils.isSupport5GP2p(App.get()) && SystemUtils.isSupport5Gdbs(App.get());
          Log.d(TAG, "bUse5g = " + bUse5g);
          WifiP2pConnectAdmin.startP2pGO(App.get().getApplicationContext(), p2pConnectListener,
              mRemoteDisplayListener, bUse5g);
        }
        if (mMiPlayClientMap != null) {
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
              // Each requesting record gets its own wrapper around the same connection.
              // mConnection keeps the last one made.
              mConnection = new MiPlayConnectionImpl(connection);
              entry.getValue().mClientConnection = mConnection;
              mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_CONNECTED;
              Log.d(TAG, "play status : " + mMiconnectStatus);
            }
          }
        }
      } else {
        sClient.sendPayload(true, "192.168.49.1");
        WifiP2pConnectAdmin.startWifiDisplay(mRemoteDisplayListener);
      }
      // The type is stored after the path is chosen. The teardown steps later use it to pick which
      // steps do work.
      sServiceType = type;
      WifiP2pConnectAdmin.setType(type);
    }

    @Override
    public void onConnectSuccess(int type, RespondServiceExtra info,
        com.xiaomi.miplay.IMiPlayConnection connection) {
      Log.d("mi_connect_MiPlayClient", "onConnectSuccess : " + type);
      // A wrapper already made in onConnectionInitiated is kept, so clients see the same
      // connection object.
      if (mConnection == null) {
        mConnection = new MiPlayConnectionImpl(connection);
      }
      Bundle bundle = new Bundle();
      // The response must be a MiracastResponseExtra, or the cast throws.
      MiracastResponseExtra miracastResponseInfo = (MiracastResponseExtra) info;
      sMac = miracastResponseInfo.getMac();
      bundle.putString("mac", sMac);
      sP2pMac = miracastResponseInfo.getP2pMac();
      bundle.putString("p2pMac", sP2pMac);
      // Only the MIRACAST type connects through MiracastControlImpl with the peer MACs.
      if (type == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
        MiracastControlImpl impl = new MiracastControlImpl();
        impl.startAndConnect(sMac, sP2pMac);
      }
      if (mMiPlayClientMap != null) {
        try {
          Iterator<Entry<String, MiPlayClientInfo>> iterator =
              mMiPlayClientMap.entrySet().iterator();
          while (iterator.hasNext()) {
            Entry<String, MiPlayClientInfo> entry = iterator.next();
            if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
              entry.getValue().callback.onConnectSuccess(mConnection, bundle);
            }
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onConnectFail(int error) {
      Log.d("mi_connect_MiPlayClient", "onConnectFail():errorCode " + error);
      if (mMiPlayClientMap != null) {
        Iterator<Entry<String, MiPlayClientInfo>> iterator = mMiPlayClientMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Entry<String, MiPlayClientInfo> entry = iterator.next();
          if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
            // Once the display is connected, a connection-layer failure does not start the
            // teardown; only the status and first failure are recorded.
            if (mRtspStatus != MiPlayClientInfo.CLIENT_STATUS_RTSP_CONNECTED) {
              Log.d(TAG, "mi_connect_MiPlayClient  Broadcast onConnectFail to link");
              if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
                broadcastDisconnected();
              }
            }
            mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_ERROR;
            if (mFirstFailedStatus == 0) {
              mFirstFailedStatus = MiPlayConstants.SERVICE_CONNECTION_MICONNECT_ERROR;
              Log.d(TAG, "play status  mFirstFailedStatus " + mFirstFailedStatus);
            }
            Log.d(TAG, "play status : " + mMiconnectStatus);
            StatsUtils.getInstance().trackEvent(StatsUtils.STAT_CONNECTION_ERROR_MICONNECT);
          }
        }
      }
    }

    @Override
    public void onDisconnect(int type) {
      Log.d("mi_connect_MiPlayClient", "onDisconnect() ,serviceType: " + type);
      // MIRACAST stops its control. Quick and 5G start the teardown only while the display is not
      // connected.
      if (type == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
        MiracastControlImpl impl = new MiracastControlImpl();
        impl.stop();
      } else if (type == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK
          || type == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
        Log.d(TAG, "mi_connect_MiPlayClient  Broadcast Disconnected to link");
        if (mRtspStatus != MiPlayClientInfo.CLIENT_STATUS_RTSP_CONNECTED) {
          if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
            broadcastDisconnected();
            Log.d(TAG, "mi_connect_MiPlayClient  Broadcast Disconnected");
          }
        }
      }
      if (mMiPlayClientMap != null) {
        Iterator<Entry<String, MiPlayClientInfo>> iterator = mMiPlayClientMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Entry<String, MiPlayClientInfo> entry = iterator.next();
          if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
            mMiconnectStatus = MiPlayClientInfo.CLIENT_STATUS_MICONNECT_DISCONNECTED;
            if (mFirstFailedStatus == 0) {
              mFirstFailedStatus = MiPlayConstants.SERVICE_CONNECTION_MICONNECT_ERROR;
              Log.d(TAG, "play status  miconnect  onDisconnect：" + mFirstFailedStatus);
            }
            Log.d(TAG, "play status : " + mMiconnectStatus);
          }
        }
      }
    }

    // Unlike onDisconnect, this starts the teardown for quick and 5G whatever the display status
    // is.
    @Override
    public void Disconnect(int type) {
      Log.d(TAG, "Disconnect() ,serviceType: " + type);
      if (type == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
        MiracastControlImpl impl = new MiracastControlImpl();
        impl.stop();
      } else if (type == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK
          || type == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
        Log.d(TAG, "Disconnect Broadcast to link");
        if (sDisconnectReceiverRegistered.compareAndSet(true, false)) {
          broadcastDisconnected();
          Log.d(TAG, " Disconnect Broadcast");
        }
      }
    }
  };

  /**
   * ORs one bit per denied permission, so duplicates add nothing. Both location permissions share
   * bit 0x80, and unknown keys are ignored, so an empty map gives 0. The caller negates the
   * result.
   */
  public static int getNotSupportNum(HashMap<String, String> deniedPermissions) {
    int ret = 0;
    for (Map.Entry<String, String> entry : deniedPermissions.entrySet()) {
      switch (entry.getKey()) {
        case Manifest.permission.ACCESS_COARSE_LOCATION:
          ret |= 0x00000080;
          break;
        case Manifest.permission.ACCESS_FINE_LOCATION:
          ret |= 0x00000080;
          break;
        case Manifest.permission.RECORD_AUDIO:
          ret |= 0x00000100;
          break;
        case Manifest.permission.READ_EXTERNAL_STORAGE:
          ret |= 0x00000200;
          break;
        case "REQUEST_MEDIA_PROJECTION":
          ret |= 0x00000400;
          break;
        default:
          break;
      }
    }
    return ret;
  }

  /**
   * Checks what init needs: the location grants (including background) on Android Q and later,
   * audio and storage when sVersionCode is above 29, and whether a media projection intent has
   * already been obtained.
   */
  private static boolean hasInitPermissions(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (PackageManager.PERMISSION_GRANTED
          != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        return false;
      }
      if (PackageManager.PERMISSION_GRANTED
          != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        return false;
      }
      if (PackageManager.PERMISSION_GRANTED
          != context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
        return false;
      }
    }
    // sVersionCode is 0 until getAppVersionName has run in the first onCreate.
    if (sVersionCode > 29) {
      if (PackageManager.PERMISSION_GRANTED
          != context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)) {
        return false;
      }
      if (PackageManager.PERMISSION_GRANTED
          != context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        return false;
      }
    }
    // Even with all grants, init waits until a media projection intent has been stored. MSG_UNINIT
    // clears it again.
    return ShotApplication.getInstance().getIntent() != null;
  }

  /**
   * onCreate calls this only for the side effect on sVersionCode and ignores the returned name.
   */
  public static String getAppVersionName(Context context) {
    String versionName = "";
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      versionName = pi.versionName;
      sVersionCode = pi.versionCode;
      Log.i(TAG, "versionName:" + versionName);
      Log.i(TAG, "versioncode:" + sVersionCode);
      // Returns "" on a missing name or on any exception. sVersionCode is set as a side effect.
      if (versionName == null || versionName.length() <= 0) {
        return "";
      }
    } catch (Exception e) {
      Log.e("VersionInfo", "Exception", e);
    }
    return versionName;
  }

  /**
   * Makes the service a foreground service. From Android O on, the notification needs a channel,
   * created here with minimum importance and the same string as id and name.
   */
  private void notifyNotification() {
    String title = getResources().getString(R.string.app_name);
    String message = getResources().getString(R.string.notify);
    // 获取notifocation管理器，用于发应用消息
    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    final Notification.Builder builder = new Notification.Builder(this);
    builder.setContentText(message)
        .setContentTitle(title)
        .setSmallIcon(R.drawable.launcher_icon_newhome);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_MIPLAY_SERVICE,
          NOTIFY_CHANNEL_MIPLAY_SERVICE, NotificationManager.IMPORTANCE_MIN);
      mNotificationManager.createNotificationChannel(channel);
      builder.setChannelId(NOTIFY_CHANNEL_MIPLAY_SERVICE);
    }
    Notification notification = builder.build();
    startForeground(NOTIFICATION_ID, notification);
    Log.d(TAG, "notifyNotification");
  }

  private void cancelNotification() {
    mNotificationManager.cancel(NOTIFICATION_ID);
    Log.d(TAG, "cancelNotification");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Arms the teardown for a fresh service instance.
    sDisconnectReceiverRegistered.set(true);
    notifyNotification();
    // Stats setup and the version lookup happen once per process. The locks are created for every
    // service instance, and broadcastDisconnected needs sLockBroadcast, so it must not run before
    // onCreate.
    if (!sInitMstat) {
      MiStat.initialize(getApplicationContext(), "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", false);
      MiStat.setInternationalRegion(false, Locale.getDefault().getCountry());
      Log.d(TAG, "Locale.getDefault().getCountry() : " + Locale.getDefault().getCountry());
      MiStat.setExceptionCatcherEnabled(true);
      MiStat.setUploadInterval(30);
      getAppVersionName(getApplicationContext());
      sInitMstat = true;
    }
    // sLockBroadcast is static but replaced for each instance. Until the first onCreate it is
    // null.
    sLockBroadcast = new ReentrantLock();
    mLockControl = new ReentrantLock();
    // Hands this instance to ShotApplication so the mirror side can reach the service.
    ShotApplication.getInstance().setService(this);
    sMac = "";
    sP2pMac = "";
    mLockPause = new ReentrantLock();
  }

  @Override
  public IBinder onBind(Intent i) {
    Log.i(TAG, "onBind: --- " + i.getAction());
    // TextUtils.equals also accepts a null action, which falls through to the null binder.
    if (TextUtils.equals(i.getAction(), ACTION_MIPLAY_CLIENT)) {
      return mBinder.asBinder();
    } else if (TextUtils.equals(i.getAction(), ACTION_MIPLAY_CLIENT_V2)) {
      return mBinderV2.asBinder();
    }
    sMac = "";
    sP2pMac = "";
    return null;
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    // A session that is still running gives up its display and teardown receiver with the service.
    closeWfdService();
    LocalBroadcastManager.getInstance(App.get()).unregisterReceiver(mDisconnectReceiver);
    // Leaves the foreground state and removes its notification.
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.i(TAG, "onUnbind...");
    return super.onUnbind(intent);
  }

  /**
   * Enabled when the miplay_blackcheck_mode setting is 1 (the default is 0) or when the CPU series
   * flag is 1.
   */
  private boolean getIsVideoHandleEnable() {
    int retmode = Settings.System.getInt(getContentResolver(), "miplay_blackcheck_mode", 0);
    boolean isEnable = false;
    if ((retmode == 1) || CpuInfo.getCpuSeriesFlag(getApplicationContext()) == 1) {
      isEnable = true;
    }
    Log.d(TAG, "getIsVideoHandleEnable " + isEnable);
    return isEnable;
  }

  /**
   * Picks the display back end. A miplay_allcpu_mode setting of 1 or more forces the in-app mirror
   * server; otherwise CPU support decides. Without mirror, the platform remote display is used
   * when it is available.
   */
  public void startWfdService(String localIp, int freq) {
    ScreenEncoder.setVideoHandleEnable(getIsVideoHandleEnable());
    final int retmode = Settings.System.getInt(getContentResolver(), "miplay_allcpu_mode", 0);
    if (retmode >= 1) {
      sMirror = true;
      Log.d(TAG, "retmode: " + retmode);
    } else {
      sMirror = CpuInfo.isSupportCpu(getApplicationContext());
    }
    Log.d(TAG, "sMirror :" + sMirror);
    if (sMirror) {
      Log.d(TAG, "startWfdService");
      // Each mirror session starts unpaused and in mirror screen.
      mPause = false;
      mIsPhotoScreen = false;
      // A new receiver is made per start and stored so closeWfdService can unregister it.
      mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action == null) {
            return;
          }
          Log.d(TAG, "onReceive " + action);
          switch (action) {
            case Intent.ACTION_SCREEN_OFF:
              // The pause flag is checked under the lock that the pause control also holds.
              mLockPause.lock();
              if (mMirrorServer != null && !mPause) {
                if (!mIsPhotoScreen) {
                  Log.d(TAG, "ACTION_SCREEN_OFF Mirror pause start");
                  mMirrorServer.pause(1);
                  mPause = true;
                  Log.d(TAG, "ACTION_SCREEN_OFF Mirror pause end");
                } else {
                  Log.d(TAG, "ACTION_SCREEN_OFF Photo pause start");
                  mMirrorServer.pause(3);
                  mPause = true;
                  Log.d(TAG, "ACTION_SCREEN_OFF Photo pause end");
                }
              }
              mLockPause.unlock();
              break;
            case Intent.ACTION_SCREEN_ON:
              mLockPause.lock();
              if (mMirrorServer != null && mPause) {
                if (!mIsPhotoScreen) {
                  Log.d(TAG, "ACTION_SCREEN_ON Mirror resume start");
                  mPause = false;
                  mMirrorServer.resume(2);
                  Log.d(TAG, "ACTION_SCREEN_ON Mirror resume end");
                } else {
                  Log.d(TAG, "ACTION_SCREEN_ON Photo resume start");
                  mPause = false;
                  mMirrorServer.resume(4);
                  Log.d(TAG, "ACTION_SCREEN_ON Photo resume end");
                }
              }
              mLockPause.unlock();
              break;
            case ACTION_SCREEN_RECORDER_ENABLE_KEYEVENT:
              // After this the receiver is gone, so closeWfdService must tolerate unregistering it
              // twice.
              mMirrorServer.stop();
              mMirrorServer = null;
              unregisterReceiver(mBroadcastReceiver);
              Log.d(TAG, "SCREEN_RECORDER stop");
              break;
          }
        }
      };
      // One receiver is registered under three filters. A single unregisterReceiver removes all
      // three.
      registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
      registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      registerReceiver(mBroadcastReceiver,
          new IntentFilter(ACTION_SCREEN_RECORDER_ENABLE_KEYEVENT));
      StatsUtils.getInstance().startTimer(StatsUtils.STAT_RTSP_CONNECT);
      // The server reports through mRemoteDisplayListener, so onDisplayConnected and the error
      // paths work the same as with the platform display.
      mMirrorServer = new MirrorServer(this, mRemoteDisplayListener);
      mMirrorServer.start(localIp, freq);
    } else if (RemoteDisplayAdmin.isAvailable()) {
      if (mRemoteDisplay == null) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "setMiracastMode");
            StatsUtils.getInstance().startTimer(StatsUtils.STAT_RTSP_CONNECT);
            WifiP2pConnectAdmin.setMiracastMode(getApplicationContext(), 1);
            mRemoteDisplay =
                RemoteDisplayAdmin.listen("255.255.255.255:7236", mRemoteDisplayListener, mHandler,
                    getApplicationContext());
            Log.d(TAG, "setMiracastMode end");
          }
        }).start();
      }
    }
    // Set in both branches, even if neither back end starts. The RTSP teardown step then runs
    // closeWfdService because 15 lies in its range.
    mRtspStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_STARTED;
  }

  /**
   * The branch follows sMirror from the last start. Only the non-mirror branch sets mRtspStatus to
   * CLOSE.
   */
  public void closeWfdService() {
    if (sMirror) {
      if (mMirrorServer != null) {
        // A running photo show is stopped before the server itself.
        if (mImageShowStarted) {
          mMirrorServer.stopShow();
          mImageShowStarted = false;
        }
        // The exception is caught because the screen-recorder action may already have unregistered
        // this receiver.
        try {
          unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (mMirrorServer != null) {
          mMirrorServer.stop();
          mMirrorServer = null;
          Log.d(TAG, "close mirror");
        }
      }
    } else {
      // Undoes the remote display: dispose the handle, stop the display service component, and put
      // miracast mode back to 0, the opposite of the 1 set in startWfdService.
      if (mRemoteDisplay != null) {
        RemoteDisplayAdmin.dispose(mRemoteDisplay);
        Log.d(TAG, "RemoteDisplayAdmin.dispose");
        mRemoteDisplay = null;
        try {
          Intent intent = new Intent();
          ComponentName componentName =
              new ComponentName("com.qualcomm.wfd.service", "com.qualcomm.wfd.service.WfdService");
          intent.setComponent(componentName);
          getApplicationContext().stopService(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        WifiP2pConnectAdmin.setMiracastMode(getApplicationContext(), 0);
      }
      mRtspStatus = MiPlayClientInfo.CLIENT_STATUS_RTSP_CLOSE;
    }
  }

  /**
   * Runs the teardown chain for the service. It is registered with LocalBroadcastManager for the
   * four DISCONNECT_RECEIVER actions.
   */
  private static class DisconnectReceiver extends BroadcastReceiver {
    /**
     * Weak, so the registration does not keep a destroyed service alive. Events after the service
     * is gone are ignored.
     */
    private WeakReference<MiPlayService> mRef;

    DisconnectReceiver(MiPlayService service) {
      mRef = new WeakReference<MiPlayService>(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.d(TAG, "onReceive action=" + action);
      if (action == null) {
        return;
      }

      MiPlayService service = mRef.get();
      if (service == null) {
        return;
      }

      switch (action) {
        // Last step: unregister the receiver for all actions, tell every requesting client the
        // result, mark the current id STOPPED and drop the connection.
        case ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP:
          if (service.mDisconnectReceiver != null) {
            LocalBroadcastManager.getInstance(App.get())
                .unregisterReceiver(service.mDisconnectReceiver);
            Log.d(TAG, "DisconnectReceiver unregisterReceiver all Broadcast");
          }
          try {
            if (service.mMiPlayClientMap != null) {
              Iterator<Entry<String, MiPlayClientInfo>> iterator =
                  service.mMiPlayClientMap.entrySet().iterator();
              try {
                while (iterator.hasNext()) {
                  Entry<String, MiPlayClientInfo> entry = iterator.next();
                  if (entry.getValue().status >= MiPlayClientInfo.CLIENT_STATUS_REQUEST) {
                    // For example, mFirstFailedStatus 17 from a display disconnect is not below 0,
                    // so clients get onDisconnect.
                    if (service.mFirstFailedStatus < 0) {
                      entry.getValue().callback.onConnectFail(service.mFirstFailedStatus);
                      Log.d(TAG, "play status onConnectFail " + service.mFirstFailedStatus);
                    } else {
                      entry.getValue().callback.onDisconnect();
                      Log.d(TAG, "play status onDisconnect " + service.mFirstFailedStatus);
                    }
                  }
                }
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (service.mMiPlayClientMap.containsKey(service.mUnitID)) {
            service.mMiPlayClientMap.get(service.mUnitID).status = MiPlayClientInfo.CLIENT_STATUS_STOPPED;
          }
          service.mConnection = null;
          Log.d(TAG, " close complete");
          break;
        // First step: undo the connection layer, then pass on to the RTSP step.
        case ACTION_MIPLAY_DISCONNECT_RECEIVER:
          service.mLockControl.lock();
          if (service.mMiPlayClientMap.containsKey(service.mUnitID)) {
            // Acts only while mMiconnectStatus is in 5..9. Resetting it to 0 makes a repeated
            // broadcast skip this block.
            if (service.mMiconnectStatus <= MiPlayClientInfo.CLIENT_STATUS_MICONNECT_ERROR
                && service.mMiconnectStatus >= MiPlayClientInfo.CLIENT_STATUS_MICONNECT_INIT) {
              Log.d(TAG, " DisconnectReceiver uninit miconnect");
              sClient.disconnect();
              sClient.unInit();
              service.mMiconnectStatus = 0;

              Intent wifidisplayIntent = new Intent();
              wifidisplayIntent.setAction(ACTION_MIPLAY_DISCONNECT_WIFIDISPLAY);
              wifidisplayIntent.putExtra("p2pmac", sP2pMac);
              wifidisplayIntent.putExtra("wifimac", sMac);
              App.get().sendBroadcast(wifidisplayIntent);
            }
            // The RTSP step is requested only when a record exists for mUnitID. Without one, the
            // MIRACAST check below is all that can still run.
            LocalBroadcastManager.getInstance(App.get())
                .sendBroadcast(new Intent(MiPlayService.ACTION_MIPLAY_DISCONNECT_RECEIVER_RTSP));
          }
          // MIRACAST sessions are torn down fully here: connection, group, broadcast, status, and
          // unregistering the receiver.
          if (sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST) {
            Log.d("mi_connect_MiPlayClient", "onReceive DisconnectReceiver");
            try {
              if (service.mConnection != null) {
                service.mConnection.disconnect();
              }
              WifiP2pConnectAdmin.stopP2pGO(App.get().getApplicationContext(), false);
            } catch (RemoteException e) {
              e.printStackTrace();
            }

            Intent wifidisplayIntent = new Intent();
            wifidisplayIntent.setAction(ACTION_MIPLAY_DISCONNECT_WIFIDISPLAY);
            wifidisplayIntent.putExtra("p2pmac", sP2pMac);
            wifidisplayIntent.putExtra("wifimac", sMac);
            App.get().sendBroadcast(wifidisplayIntent);
            if (service.mMiPlayClientMap.containsKey(service.mUnitID)) {
              service.mMiPlayClientMap.get(service.mUnitID).status = MiPlayClientInfo.CLIENT_STATUS_STOPPED;
            }
            service.mConnection = null;
            if (service.mDisconnectReceiver != null) {
              LocalBroadcastManager.getInstance(App.get())
                  .unregisterReceiver(service.mDisconnectReceiver);
              Log.d(TAG, "DisconnectReceiver unregisterReceiver all Broadcast");
            }
          }
          service.mLockControl.unlock();
          break;
        // Stops the group only for quick or 5G sessions with mP2pStatus in 10..14. For example,
        // status 11 gives p2pOnly true and sends STOP. Status 12 gives p2pOnly false and no STOP
        // here, except on international builds. Every other case sends STOP directly.
        case ACTION_MIPLAY_DISCONNECT_RECEIVER_P2P:
          if (service.mMiPlayClientMap.containsKey(service.mUnitID)) {
            if (sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK
                || sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
              if (service.mP2pStatus <= MiPlayClientInfo.CLIENT_STATUS_P2P_ERROR
                  && service.mP2pStatus >= MiPlayClientInfo.CLIENT_STATUS_P2P_GROUP) {
                Log.d(TAG, " DisconnectReceiver p2p");
                boolean p2pOnly = true;
                if (service.mP2pStatus == MiPlayClientInfo.CLIENT_STATUS_P2P_CONNECTED) {
                  p2pOnly = false;
                }
                WifiP2pConnectAdmin.stopP2pGO(App.get().getApplicationContext(), p2pOnly);
                if (service.mP2pStatus != MiPlayClientInfo.CLIENT_STATUS_P2P_CONNECTED) {
                  Log.d(TAG, " DisconnectReceiver：not P2P CONNECTED");
                  LocalBroadcastManager.getInstance(App.get())
                      .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
                }
                if (isInternational()) {
                  Log.d(TAG, " DisconnectReceiver：isInternational");
                  LocalBroadcastManager.getInstance(App.get())
                      .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
                }
                // Reset so a repeated P2P broadcast does not stop the group again.
                service.mP2pStatus = 0;
              } else {
                Log.d(TAG, " DisconnectReceiver：not creat P2P ");
                LocalBroadcastManager.getInstance(App.get())
                    .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
              }
            } else {
              Log.d(TAG, " DisconnectReceiver：not creat P2P1 ");
              LocalBroadcastManager.getInstance(App.get())
                  .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
            }
          } else {
            Log.d(TAG, " DisconnectReceiver：not creat  ID ");
            LocalBroadcastManager.getInstance(App.get())
                .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_STOP));
          }
          break;
        // Closes the display only for quick or 5G sessions with mRtspStatus in 15..18. CLOSE (19)
        // is left out. The P2P step is requested in every case.
        case ACTION_MIPLAY_DISCONNECT_RECEIVER_RTSP:
          if (service.mMiPlayClientMap.containsKey(service.mUnitID)) {
            if (sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_QUICK
                || sServiceType == MiPlayConstants.SERVICE_TYPE_MIRACAST_5G) {
              if (service.mRtspStatus <= MiPlayClientInfo.CLIENT_STATUS_RTSP_ERROR
                  && service.mRtspStatus >= MiPlayClientInfo.CLIENT_STATUS_RTSP_STARTED) {
                Log.d(TAG, " DisconnectReceiver RTSP");
                service.closeWfdService();
                service.mRtspStatus = 0;
              }
            }
          }
          LocalBroadcastManager.getInstance(App.get())
              .sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER_P2P));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Starts the teardown chain. sendBroadcast returns false when no receiver is registered, for
   * example after STOP has unregistered it.
   */
  public static void broadcastDisconnected() {
    sLockBroadcast.lock();
    Log.d(TAG, "sendBroadcast  state ");
    boolean bres =
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(new Intent(ACTION_MIPLAY_DISCONNECT_RECEIVER));
    Log.d(TAG, "sendBroadcast  MIPLAY_DISCONNECT res: " + bres);
    sLockBroadcast.unlock();
  }

  /**
   * Copies id, name, type, IP, MAC and Bluetooth address into the client-facing device type.
   */
  private static MiPlayDevice parseClientDevice(com.xiaomi.miplay.MiPlayDevice device) {
    MiPlayDevice clientDevice = new MiPlayDevice();
    clientDevice.setId(device.getId());
    clientDevice.setName(device.getName());
    clientDevice.setDeviceType(device.getDeviceType());
    clientDevice.setIp(device.getIp());
    clientDevice.setMac(device.getMac());
    clientDevice.setBluetoothAddress(device.getBluetoothAddress());
    return clientDevice;
  }

  /**
   * Binder object handed to clients. disconnect forwards to the wrapped connection when there is
   * one and returns 0 in every case.
   */
  private static class MiPlayConnectionImpl extends IMiPlayConnection.Stub {

    com.xiaomi.miplay.IMiPlayConnection connection;

    MiPlayConnectionImpl(com.xiaomi.miplay.IMiPlayConnection connection) {
      this.connection = connection;
    }

    @Override public int disconnect() throws RemoteException {
      Log.d(TAG, "disconnect");
      if (connection != null) {
        connection.disconnect();
      }
      return 0;
    }
  }

  // client classs
  class MiPlayClientInfo {
    /**
     * Record statuses 0..4 are ordered so that status >= REQUEST marks a client that asked for a
     * service. Codes 5..19 are the stage values held in the service fields, not in records.
     */
    static final int CLIENT_STATUS_INIT = 0;
    static final int CLIENT_STATUS_STARTED = 1;
    static final int CLIENT_STATUS_STOPPED = 2;
    static final int CLIENT_STATUS_UNINIT = 3;
    static final int CLIENT_STATUS_REQUEST = 4;

    static final int CLIENT_STATUS_MICONNECT_INIT = 5;
    static final int CLIENT_STATUS_MICONNECT_STARTDISCOVERY = 6;
    static final int CLIENT_STATUS_MICONNECT_CONNECTED = 7;
    static final int CLIENT_STATUS_MICONNECT_DISCONNECTED = 8;
    static final int CLIENT_STATUS_MICONNECT_ERROR = 9;

    static final int CLIENT_STATUS_P2P_GROUP = 10;
    static final int CLIENT_STATUS_P2P_GROUP_SUCCESS = 11;
    static final int CLIENT_STATUS_P2P_CONNECTED = 12;
    static final int CLIENT_STATUS_P2P_DISCONNECTED = 13;
    static final int CLIENT_STATUS_P2P_ERROR = 14;

    static final int CLIENT_STATUS_RTSP_STARTED = 15;
    static final int CLIENT_STATUS_RTSP_CONNECTED = 16;
    static final int CLIENT_STATUS_RTSP_DISCONNECTED = 17;
    static final int CLIENT_STATUS_RTSP_ERROR = 18;
    static final int CLIENT_STATUS_RTSP_CLOSE = 19;

    /**
     * Set in onConnectionInitiated and passed back to the client in onDisplaySuccess.
     */
    MiPlayConnectionImpl mClientConnection;

    /**
     * Set only on the short-lived request records built by requestService, which are never stored
     * in the map.
     */
    MiPlayDevice device;
    IMiPlayClientCallback callback;
    int status = CLIENT_STATUS_INIT;
    String id;

    public MiPlayClientInfo(String id, IMiPlayClientCallback callback) {
      this.id = id;
      this.callback = callback;
    }
  }

  /**
   * Forwards the mode when a mirror server exists and does nothing otherwise.
   */
  public void setVideoHandleMode(int mode) {
    if (mMirrorServer != null) {
      mMirrorServer.setVideoHandleMode(mode);
    }
  }

  /**
   * Read by the P2P teardown step, which sends STOP for international builds even when the group
   * was connected.
   */
  public static boolean isInternational() {
    return miui.os.Build.IS_INTERNATIONAL_BUILD;
  }
}
