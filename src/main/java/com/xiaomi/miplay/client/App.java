package com.xiaomi.miplay.client;

import android.app.Application;

/**
 * The application of the client service. The service and its helpers reach the running instance
 * through get().
 */
public class App extends Application {
    private static App sApp;

    public static App get() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }
}
