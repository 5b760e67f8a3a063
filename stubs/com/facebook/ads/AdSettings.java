// Stand-in for Facebook Audience Network: keeps the test device ids the app registers.
package com.facebook.ads;

import android.util.Log;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {

    private static final String TAG = "AdSettings";

    private static final Set<String> testDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static void addTestDevices(Collection<String> deviceIds) {
        Log.d(TAG, "addTestDevices " + deviceIds);
        if (deviceIds != null) {
            synchronized (testDevices) {
                testDevices.addAll(deviceIds);
            }
        }
    }
}
