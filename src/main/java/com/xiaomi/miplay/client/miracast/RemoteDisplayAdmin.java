/*
 * Drives the platform's remote display by reflection and turns its callbacks into calls on this
 * class's Listener. isAvailable only checks that the platform class can be loaded. listen loads
 * the class and its nested listener interface, builds a dynamic proxy for that interface and
 * invokes the static listen method. The object it returns is what dispose later ends.
 */
package com.xiaomi.miplay.client.miracast;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Proxy;

/**
 * The platform's hidden remote display (android.media.RemoteDisplay), reached by reflection. Its
 * events are handed to a Listener on the given handler.
 */
public class RemoteDisplayAdmin {
    private static final String TAG = "MiPlayQuickRemoteDisplay";
    private static final String CLASS_REMOTE_DISPLAY = "android.media.RemoteDisplay";
    private static final String CLASS_LISTENER = "android.media.RemoteDisplay$Listener";
    // RemoteDisplay.DISPLAY_ERROR_UNKOWN
    private static final int DISPLAY_ERROR_UNKNOWN = 1;

    public interface Listener {
        void onDisplayConnected(Surface surface, int width, int height, int flags, int session);

        void onDisplayDisconnected();

        void onDisplayError(int error);

        String getPrevPhoto(String current, boolean bFromSlide);

        String getNextPhoto(String current, boolean bFromSlide);
    }

    public static boolean isAvailable() {
        try {
            Class.forName(CLASS_REMOTE_DISPLAY);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Listens on iface ("address:port") for a sink. Returns the platform's remote display, or null
     * when it cannot listen; the failure then reaches the listener as onDisplayError.
     */
    public static Object listen(String iface, final Listener listener, final Handler handler, Context context) {
        try {
            Class<?> displayClass = Class.forName(CLASS_REMOTE_DISPLAY);
            Class<?> listenerClass = Class.forName(CLASS_LISTENER);
            // The proxy is defined in the platform listener's class loader, so the platform can
            // call it as its own listener type.
            Object platformListener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class[]{listenerClass}, (proxy, method, args) -> {
                        // Dispatch goes by method name only, and the int arguments arrive boxed,
                        // so each is cast to Integer. hashCode, equals and toString are answered
                        // here by identity; any other method returns null.
                        switch (method.getName()) {
                            case "onDisplayConnected":
                                listener.onDisplayConnected((Surface) args[0], (Integer) args[1],
                                        (Integer) args[2], (Integer) args[3], (Integer) args[4]);
                                return null;
                            case "onDisplayDisconnected":
                                listener.onDisplayDisconnected();
                                return null;
                            case "onDisplayError":
                                listener.onDisplayError((Integer) args[0]);
                                return null;
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            case "toString":
                                return "RemoteDisplayListener";
                            default:
                                return null;
                        }
                    });
            // The last argument is the package name from context.getOpPackageName(); a signature
            // mismatch or an exception from the platform lands in the catch below.
            return displayClass.getMethod("listen", String.class, listenerClass, Handler.class, String.class)
                    .invoke(null, iface, platformListener, handler, context.getOpPackageName());
        } catch (Throwable e) {
            Log.e(TAG, "listen on " + iface + " failed: " + e);
            // Posted rather than called directly, so the listener gets the error on the handler's
            // thread, as it gets the platform callbacks, and never inside listen itself.
            handler.post(() -> listener.onDisplayError(DISPLAY_ERROR_UNKNOWN));
            return null;
        }
    }

    public static void dispose(Object remoteDisplay) {
        // ReflectUtil catches and logs failures, so the null that listen returns on failure only
        // produces a logged error here.
        ReflectUtil.callObjectMethod(remoteDisplay, "dispose");
    }
}
