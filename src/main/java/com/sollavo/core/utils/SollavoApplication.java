/*
 * Keeps the running Application in a static field, set in onCreate, as the context that other
 * utilities read, and starts Fresco image loading.
 */
package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

public class SollavoApplication extends Application {
    private static SollavoApplication sInstance;

    public static Context getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Fresco.initialize(this);
    }
}
