package com.telsaro.base;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application; keeps the running instance for code that has no activity at hand.
 */
public class BaseApplication extends Application {
    private static final String TAG = BaseApplication.class.getSimpleName();

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Set only in onCreate, so getInstance returns null to code that runs before the
        // application is created.
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }
}
