// Stand-in for Yandex Mobile Ads: an empty ad unit id fails to load (code 2, invalid request);
// otherwise a blank ad loads, which shows once, grants its (empty) reward and closes at once.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAd {

    private static final String TAG = "RewardedAd";
    private static final int INVALID_REQUEST = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private RewardedAdEventListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.d(TAG, "setAdUnitId " + adUnitId);
        this.adUnitId = adUnitId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd " + adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            AdRequestError error = new AdRequestError(INVALID_REQUEST, "Invalid request: the ad unit id is empty");
            handler.post(() -> {
                if (listener != null) {
                    listener.onAdFailedToLoad(error);
                }
            });
            return;
        }
        // Any non-empty id loads; the SDK can fail, for example with no fill.
        handler.post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d(TAG, "show " + adUnitId + " loaded=" + loaded);
        if (!loaded) {
            return;
        }
        // A loaded ad can be shown once.
        loaded = false;
        // No reward is configured for a blank ad.
        Reward reward = new Reward() {
            @Override
            public int getAmount() {
                return 0;
            }

            @Override
            public String getType() {
                return "";
            }
        };
        handler.post(() -> {
            if (listener != null) {
                listener.onAdShown();
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onRewarded(reward);
            }
        });
        // The blank ad has nothing to show and closes at once.
        handler.post(() -> {
            if (listener != null) {
                listener.onAdDismissed();
            }
        });
    }
}
