/*
 * A Wi-Fi Display source negotiates with its sink over RTSP on port 7236 and then streams encoded
 * screen video. This stub writes only a 68-byte header to each sink: a 64-byte name field, then
 * width and height. It never sends video, and its pause, photo and slideshow calls change only its
 * own fields and logs.
 */
package com.xiaomi.miplay.client.miracast.mirror;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.miplay.client.miracast.RemoteDisplayAdmin;
import com.xiaomi.miplay.client.miracast.mirror.wrappers.DisplayManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi Display source (the mirror server with its screen encoder and streaming
 * server), which is not available here. It listens for one sink at a time on localIp:7236 and
 * sends it this device's name (a 64-byte field, UTF-8, NUL padded) and the display width and
 * height (two 16-bit big-endian values). It keeps the pause, mirror and photo state and runs the
 * photo show and slideshow. Listener events arrive on the main thread.
 */
public class MirrorServer {
    private static final String TAG = "MirrorServer";

    // Wi-Fi Display RTSP port
    public static final int DISPLAY_PORT = 7236;
    // The name field always ends with at least one NUL byte
    public static final int DEVICE_NAME_FIELD_LENGTH = 64;
    // getDeviceInfo keys
    public static final int DEVICE_INFO_WIDTH = 1;
    public static final int DEVICE_INFO_HEIGHT = 2;
    // RemoteDisplay.DISPLAY_ERROR_UNKOWN
    private static final int DISPLAY_ERROR_UNKNOWN = 1;

    private final Context mContext;
    private final RemoteDisplayAdmin.Listener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mStopped = false;
    private ServerSocket mServerSocket;
    private Socket mSink;
    private Thread mThread;
    private int mSession = 0;

    // Codes 1/2 pause and resume mirroring, 3/4 the photo screen, 5/6 switch mirror to photo and
    // back.
    private boolean mMirrorPaused = false;
    private boolean mPhotoPaused = false;
    private boolean mPhotoScreen = false;

    private boolean mShowStarted = false;
    private String mCurrentPhoto;
    private int mSlideInterval;
    private boolean mSlideLoop;
    private String mSlideFirst;
    private int mVideoHandleMode = 0;

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            nextSlide();
        }
    };

    public MirrorServer(Context context, RemoteDisplayAdmin.Listener listener) {
        mContext = context;
        mListener = listener;
    }

    public void start(String localIp, int freq) {
        Log.d(TAG, "start " + localIp + ":" + DISPLAY_PORT + " freq " + freq);
        final ServerSocket server;
        try {
            server = new ServerSocket();
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
            postError(DISPLAY_ERROR_UNKNOWN);
            return;
        }
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(localIp), DISPLAY_PORT));
        } catch (IOException e) {
            Log.e(TAG, "listen failed", e);
            closeQuietly(server);
            postError(DISPLAY_ERROR_UNKNOWN);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(server);
            }
        }, "MirrorServer");
        thread.setDaemon(true);
        synchronized (this) {
            if (mStopped) {
                closeQuietly(server);
                return;
            }
            mServerSocket = server;
            mThread = thread;
        }
        thread.start();
    }

    public void stop() {
        Log.d(TAG, "stop");
        ServerSocket server;
        Socket sink;
        Thread thread;
        synchronized (this) {
            mStopped = true;
            server = mServerSocket;
            sink = mSink;
            thread = mThread;
            mServerSocket = null;
            mSink = null;
            mThread = null;
            mShowStarted = false;
        }
        mHandler.removeCallbacks(mSlideRunnable);
        closeQuietly(server);
        closeQuietly(sink);
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!mStopped) {
            Socket sink;
            try {
                sink = server.accept();
            } catch (IOException e) {
                if (!mStopped) {
                    Log.e(TAG, "accept failed", e);
                    postError(DISPLAY_ERROR_UNKNOWN);
                }
                return;
            }
            serve(sink);
        }
    }

    /**
     * Announces the sink as the connected display, sends it the device name and display size, and
     * waits for its hang-up.
     */
    private void serve(Socket sink) {
        Size size;
        try {
            size = readDisplayInfo().getSize();
        } catch (AssertionError e) {
            Log.e(TAG, "display info failed", e);
            closeQuietly(sink);
            postError(DISPLAY_ERROR_UNKNOWN);
            return;
        }
        final int width = size.getWidth();
        final int height = size.getHeight();
        final int session;
        synchronized (this) {
            if (mStopped) {
                closeQuietly(sink);
                return;
            }
            mSink = sink;
            session = ++mSession;
        }
        Log.d(TAG, "sink connected " + sink.getRemoteSocketAddress() + " " + width + "x" + height
                + " session " + session + " videoHandleEnable " + ScreenEncoder.isVideoHandleEnable()
                + " videoHandleMode " + mVideoHandleMode);
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplayConnected(null, width, height, 0, session);
            }
        });
        try {
            sendDeviceMeta(sink.getOutputStream(), getDeviceName(), width, height);
            InputStream in = sink.getInputStream();
            byte[] buffer = new byte[256];
            // Nothing the sink sends is used; the end of its stream is its hang-up
            while (in.read(buffer) != -1) {
            }
        } catch (IOException e) {
            Log.d(TAG, "sink connection ended: " + e.getMessage());
        }
        synchronized (this) {
            if (mSink == sink) {
                mSink = null;
            }
        }
        closeQuietly(sink);
        if (!mStopped) {
            Log.d(TAG, "sink disconnected");
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDisplayDisconnected();
                }
            });
        }
    }

    private void sendDeviceMeta(OutputStream out, String deviceName, int width, int height)
            throws IOException {
        byte[] buffer = new byte[DEVICE_NAME_FIELD_LENGTH + 4];
        byte[] nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        int len = StringUtils.getUtf8TruncationIndex(nameBytes, DEVICE_NAME_FIELD_LENGTH - 1);
        System.arraycopy(nameBytes, 0, buffer, 0, len);
        buffer[DEVICE_NAME_FIELD_LENGTH] = (byte) (width >> 8);
        buffer[DEVICE_NAME_FIELD_LENGTH + 1] = (byte) width;
        buffer[DEVICE_NAME_FIELD_LENGTH + 2] = (byte) (height >> 8);
        buffer[DEVICE_NAME_FIELD_LENGTH + 3] = (byte) height;
        out.write(buffer);
        out.flush();
    }

    private String getDeviceName() {
        String name = Settings.Global.getString(mContext.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(name)) {
            name = Build.MODEL;
        }
        return name;
    }

    /**
     * The display manager service object is the one DisplayManagerGlobal holds.
     */
    private static DisplayInfo readDisplayInfo() {
        try {
            Class<?> cls = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Object global = cls.getMethod("getInstance").invoke(null);
            Field field = cls.getDeclaredField("mDm");
            field.setAccessible(true);
            return new DisplayManager((IInterface) field.get(global)).getDisplayInfo();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new AssertionError(e);
        }
    }

    public void pause(int code) {
        synchronized (this) {
            switch (code) {
                case 1:
                    mMirrorPaused = true;
                    break;
                case 3:
                    mPhotoPaused = true;
                    break;
                case 5:
                    mPhotoScreen = true;
                    break;
                default:
                    Log.d(TAG, "pause: unknown code " + code);
                    return;
            }
        }
        logState("pause " + code);
    }

    public void resume(int code) {
        synchronized (this) {
            switch (code) {
                case 2:
                    mMirrorPaused = false;
                    break;
                case 4:
                    mPhotoPaused = false;
                    break;
                case 6:
                    mPhotoScreen = false;
                    break;
                default:
                    Log.d(TAG, "resume: unknown code " + code);
                    return;
            }
        }
        logState("resume " + code);
    }

    private synchronized void logState(String event) {
        Log.d(TAG, event + ": mirrorPaused " + mMirrorPaused + " photoScreen " + mPhotoScreen
                + " photoPaused " + mPhotoPaused);
    }

    public synchronized void startShow() {
        mShowStarted = true;
        Log.d(TAG, "startShow");
    }

    public void stopShow() {
        stopSlideshow();
        synchronized (this) {
            mShowStarted = false;
            mCurrentPhoto = null;
        }
        Log.d(TAG, "stopShow");
    }

    private synchronized boolean canShow(String photoPath) {
        if (!mShowStarted || TextUtils.isEmpty(photoPath)) {
            return false;
        }
        File file = new File(photoPath);
        return file.isFile() && file.canRead();
    }

    public int showPhoto(String photoPath) {
        if (!canShow(photoPath)) {
            Log.d(TAG, "showPhoto failed " + photoPath);
            return -1;
        }
        synchronized (this) {
            mCurrentPhoto = photoPath;
        }
        Log.d(TAG, "showPhoto " + photoPath);
        return 0;
    }

    public int rotatePhoto(String photoPath, boolean isClockwise, float degree) {
        if (!canShow(photoPath)) {
            Log.d(TAG, "rotatePhoto failed " + photoPath);
            return -1;
        }
        synchronized (this) {
            mCurrentPhoto = photoPath;
        }
        Log.d(TAG, "rotatePhoto " + photoPath + " clockwise " + isClockwise + " degree " + degree);
        return 0;
    }

    public int zoomPhoto(String photoPath, int screenWid, int screenHih, int originPhotoWid,
            int originPhotoHih, int translatedXInScreen, int translatedYInScreen, float scale) {
        if (!canShow(photoPath)) {
            Log.d(TAG, "zoomPhoto failed " + photoPath);
            return -1;
        }
        synchronized (this) {
            mCurrentPhoto = photoPath;
        }
        Log.d(TAG, "zoomPhoto " + photoPath + " screen " + screenWid + "x" + screenHih + " photo "
                + originPhotoWid + "x" + originPhotoHih + " at " + translatedXInScreen + ","
                + translatedYInScreen + " scale " + scale);
        return 0;
    }

    /**
     * Moves to the photo the listener names as next every interval ms. When it names none, a
     * looping slideshow goes back to its first photo; one that does not loop ends there, and also
     * when the listener comes back round to the first photo. The photo pause (code 3) holds it.
     */
    public int startSlideshow(int interval, boolean isLoop) {
        synchronized (this) {
            if (!mShowStarted || interval <= 0) {
                Log.d(TAG, "startSlideshow failed");
                return -1;
            }
            mSlideInterval = interval;
            mSlideLoop = isLoop;
            mSlideFirst = mCurrentPhoto;
        }
        Log.d(TAG, "startSlideshow interval " + interval + " loop " + isLoop);
        mHandler.removeCallbacks(mSlideRunnable);
        mHandler.postDelayed(mSlideRunnable, interval);
        return 0;
    }

    public int stopSlideshow() {
        mHandler.removeCallbacks(mSlideRunnable);
        Log.d(TAG, "stopSlideshow");
        return 0;
    }

    private void nextSlide() {
        String current;
        String first;
        boolean loop;
        synchronized (this) {
            if (mStopped || !mShowStarted) {
                return;
            }
            if (mPhotoPaused) {
                mHandler.postDelayed(mSlideRunnable, mSlideInterval);
                return;
            }
            current = mCurrentPhoto;
            first = mSlideFirst;
            loop = mSlideLoop;
        }
        String next = mListener.getNextPhoto(current, true);
        if (!loop && next != null && next.equals(first)) {
            next = null;
        } else if (TextUtils.isEmpty(next) && loop) {
            next = first;
        }
        if (TextUtils.isEmpty(next) || showPhoto(next) != 0) {
            Log.d(TAG, "slideshow ended at " + current);
            return;
        }
        synchronized (this) {
            if (mSlideFirst == null) {
                mSlideFirst = next;
            }
        }
        mHandler.postDelayed(mSlideRunnable, mSlideInterval);
    }

    public synchronized boolean isSupportPhoto() {
        return mSink != null;
    }

    public int getDeviceInfo(int type) {
        if (type != DEVICE_INFO_WIDTH && type != DEVICE_INFO_HEIGHT) {
            return -1;
        }
        Size size;
        try {
            size = readDisplayInfo().getSize();
        } catch (AssertionError e) {
            Log.e(TAG, "display info failed", e);
            return -1;
        }
        return type == DEVICE_INFO_WIDTH ? size.getWidth() : size.getHeight();
    }

    public void setVideoHandleMode(int mode) {
        mVideoHandleMode = mode;
        Log.d(TAG, "setVideoHandleMode " + mode);
    }

    private void postError(final int error) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisplayError(error);
            }
        });
    }

    /**
     * Events are not delivered once stop() has run.
     */
    private void post(final Runnable event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    event.run();
                }
            }
        });
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
