// Stand-in for Google Mobile Ads (AdMob): initialization completes with no mediation adapters and
// the request configuration is kept. Test use only: getRequestConfiguration() reads what was set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {

    private static final String TAG = "MobileAds";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize");
        if (listener == null) {
            return;
        }
        // No mediation adapters are present, so the status map is empty.
        final Map<String, AdapterStatus> adapters = Collections.emptyMap();
        InitializationStatus status = () -> adapters;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.d(TAG, "setRequestConfiguration " + configuration);
        if (configuration != null) {
            requestConfiguration = configuration;
        }
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
