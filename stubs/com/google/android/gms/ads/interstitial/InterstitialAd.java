// Stand-in for Google Mobile Ads (AdMob): an empty ad unit id fails to load (code 1, invalid request);
// otherwise a blank house ad loads, which shows once and closes at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private static final String DOMAIN = "com.google.android.gms.ads";

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback callback) {
        Log.d(TAG, "load " + adUnitId);
        Handler handler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(adUnitId)) {
            LoadAdError error = new LoadAdError(1, "Invalid request: the ad unit id is empty.", DOMAIN);
            handler.post(() -> callback.onAdFailedToLoad(error));
        } else {
            InterstitialAd ad = new InterstitialAd(adUnitId);
            handler.post(() -> callback.onAdLoaded(ad));
        }
    }

    /** A blank house ad comes from no ad network, so there is no response info. */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        Log.d(TAG, "setFullScreenContentCallback " + adUnitId);
        fullScreenContentCallback = callback;
    }

    /** Kept, but a blank house ad earns nothing, so it is never called. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
        Log.d(TAG, "setOnPaidEventListener " + adUnitId);
        onPaidEventListener = listener;
    }

    public void show(Activity activity) {
        Log.d(TAG, "show " + adUnitId + " on " + activity);
        if (shown) {
            AdError error = new AdError(1, "The ad has already been shown.", DOMAIN);
            handler.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
                }
            });
            return;
        }
        shown = true;
        handler.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
            }
        });
        // The blank ad has nothing to show and closes at once.
        handler.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
