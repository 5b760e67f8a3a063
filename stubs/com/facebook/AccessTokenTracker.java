// Stand-in for the Facebook Android SDK: AccessTokenTracker, told (on the main looper) when the current token changes;
// it tracks from construction until stopTracking.
package com.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's tracker, which receives token changes as a local broadcast on the main thread,
 * this one is called directly on whichever thread runs notifyChanged.
 */
public abstract class AccessTokenTracker {
    private static final String TAG = "AccessTokenTracker";
    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        FacebookSdk.checkInitialized();
        synchronized (trackers) {
            trackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        Log.d(TAG, "stopTracking");
        synchronized (trackers) {
            trackers.remove(this);
        }
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> copy;
        synchronized (trackers) {
            copy = new ArrayList<>(trackers);
        }
        for (AccessTokenTracker tracker : copy) {
            boolean tracking;
            synchronized (trackers) {
                tracking = trackers.contains(tracker);
            }
            if (tracking) {
                tracker.onCurrentAccessTokenChanged(oldToken, newToken);
            }
        }
    }

    static void reset() {
        synchronized (trackers) {
            trackers.clear();
        }
    }
}
