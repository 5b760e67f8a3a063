// Stand-in for Firebase Analytics: records and logs the events, screens and user id it is given;
// nothing is sent. One instance per application; tests read the record with getRecorded().
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Context application;
    private final List<Pair<String, Bundle>> recorded = new ArrayList<>();
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
        // Any name is recorded; Firebase drops names it rejects, like reserved prefixes.
        record(name, params != null ? new Bundle(params) : new Bundle());
    }

    /** Records a "screen_view" event (screen_name, screen_class); only on the main thread. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "setCurrentScreen must be called from the main thread; ignored");
            return;
        }
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class",
                screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
        record("screen_view", params);
    }

    /** Recorded as a "setUserId" entry whose Bundle holds "user_id". */
    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
        Bundle params = new Bundle();
        // A null id is recorded as an entry; Firebase instead clears the id.
        params.putString("user_id", id);
        record("setUserId", params);
    }

    /**
     * Test-only read of what was collected, in order: (event name, params) for logEvent, a
     * "screen_view" event for setCurrentScreen, a "setUserId" entry for setUserId.
     */
    public synchronized List<Pair<String, Bundle>> getRecorded() {
        return new ArrayList<>(recorded);
    }

    private synchronized void record(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.d(TAG, "collection disabled; not recorded: " + name);
            return;
        }
        recorded.add(Pair.create(name, params));
    }
}
