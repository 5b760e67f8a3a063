// Stand-in for Google Mobile Ads (AdMob): the blank house ad behind InterstitialAd and RewardedAd. An empty ad
// unit id fails to load (code 1, invalid request); otherwise the ad loads, shows once and closes at once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.function.Consumer;

public abstract class BlankAd {

    private static final String DOMAIN = "com.google.android.gms.ads";

    private final String tag;
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected BlankAd(String tag, String adUnitId) {
        this.tag = tag;
        this.adUnitId = adUnitId;
    }

    /** Posts the outcome of a load: the ad, or the error for an empty ad unit id. */
    protected static <T extends BlankAd> void load(String adUnitId, T ad, Consumer<T> loaded, Consumer<LoadAdError> failed) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(adUnitId)) {
            LoadAdError error = new LoadAdError(1, "Invalid request: the ad unit id is empty.", DOMAIN);
            handler.post(() -> failed.accept(error));
        } else {
            handler.post(() -> loaded.accept(ad));
        }
    }

    /** A blank house ad comes from no ad network, so there is no response info. */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        Log.d(tag, "setFullScreenContentCallback " + adUnitId);
        fullScreenContentCallback = callback;
    }

    /** Kept, but a blank house ad earns nothing, so it is never called. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
        Log.d(tag, "setOnPaidEventListener " + adUnitId);
        onPaidEventListener = listener;
    }

    /** Shows the ad once; the reward, when there is one, comes before it closes. */
    protected void present(Activity activity, Runnable reward) {
        Log.d(tag, "show " + adUnitId + " on " + activity);
        if (shown) {
            AdError error = new AdError(1, "The ad has already been shown.", DOMAIN);
            post(callback -> callback.onAdFailedToShowFullScreenContent(error));
            return;
        }
        shown = true;
        post(FullScreenContentCallback::onAdShowedFullScreenContent);
        if (reward != null) {
            handler.post(reward);
        }
        // The blank ad has nothing to show and closes at once.
        post(FullScreenContentCallback::onAdDismissedFullScreenContent);
    }

    private void post(Consumer<FullScreenContentCallback> call) {
        handler.post(() -> {
            if (fullScreenContentCallback != null) {
                call.accept(fullScreenContentCallback);
            }
        });
    }
}
