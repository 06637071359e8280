/*
 * Starts ActivityLifecycleManager as soon as the app is created, calling setup before init, so
 * every activity a test builds is already followed.
 */
package com.seltatra.commons.example;

import android.app.Application;

import com.seltatra.commons.activity.ActivityLifecycleManager;

/**
 * The example app: starts the library with reporting on.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActivityLifecycleManager.getInstance().setup(this, true);
        ActivityLifecycleManager.getInstance().init(this);
    }
}
