package com.drameto.app;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the code that is handed none
 * (CachePreferences, AudioCacheMap's folder).
 */
public class DrametoApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }
}
