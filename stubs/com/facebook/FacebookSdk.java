// Stand-in for the Facebook Android SDK: FacebookSdk, initialized with the app's context by its first call (AppEventsLogger.newLogger);
// the application id comes from the manifest meta-data "com.facebook.sdk.ApplicationId" unless setApplicationId changed it.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static final String APPLICATION_ID_KEY = "com.facebook.sdk.ApplicationId";

    private static volatile Context applicationContext;
    private static volatile boolean initialized;
    private static volatile String applicationId;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    /** Called with the app's first call into the SDK (a new application context starts a fresh SDK state). */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initialized && app == applicationContext) {
            return;
        }
        applicationContext = app;
        applicationId = readApplicationId(app);
        synchronized (loggingBehaviors) {
            loggingBehaviors.clear();
        }
        AccessTokenTracker.reset();
        AccessToken.loadCurrentAccessToken(app);
        initialized = true;
        Log.d(TAG, "sdkInitialize applicationId " + applicationId);
    }

    private static String readApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(APPLICATION_ID_KEY) : null;
            if (value instanceof String) {
                return (String) value;
            }
            if (value != null) {
                Log.w(TAG, APPLICATION_ID_KEY + " must be a string, not " + value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "cannot read " + APPLICATION_ID_KEY, e);
        }
        return null;
    }

    static Context getApplicationContext() {
        checkInitialized();
        return applicationContext;
    }

    /**
     * The SDK throws FacebookSdkNotInitializedException, a subclass of FacebookException, where
     * this stub throws a plain FacebookException.
     */
    static void checkInitialized() {
        if (!initialized) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "addLoggingBehavior " + behavior);
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "removeLoggingBehavior " + behavior);
        synchronized (loggingBehaviors) {
            loggingBehaviors.remove(behavior);
        }
    }

    static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            return loggingBehaviors.contains(behavior);
        }
    }

    /** The stand-in's version string. */
    public static String getSdkVersion() {
        // Gives a fixed text, not a version number as the SDK does.
        return "stand-in";
    }

    public static void setApplicationId(String id) {
        Log.d(TAG, "setApplicationId " + id);
        applicationId = id;
    }

    public static String getApplicationId() {
        checkInitialized();
        return applicationId;
    }
}
