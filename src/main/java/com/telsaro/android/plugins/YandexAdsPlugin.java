/*
 * Connects a WebView page to the Yandex Mobile Ads SDK, handling rewarded ads only. init stores
 * the ad unit id and initializes the SDK on the main thread, then calls the page's callback. cache
 * builds and loads a new rewarded ad with that id, and show plays it once it has loaded. One
 * shared listener turns SDK events into named native events for the page. cache also uses that
 * listener to report names other than "rewarded" as load failures.
 */
package com.telsaro.android.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsPlugin extends AndroidWebViewPlugin {

    private static final String TAG = YandexAdsPlugin.class.getSimpleName();
    private static final String REWARDED = "rewarded";
    /**
     * Replaced on each cache call and null before the first one. show reads it on the main thread.
     */
    private RewardedAd rewardedAd = null;

    public YandexAdsPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Set by init and read by cache when it builds the ad, so init has to run first for a real
     * unit id to be used.
     */
    private String adUnitId = "";

    /**
     * Five events are forwarded to the page as "YandexAppAds.*" native events. The other four
     * callbacks only write to the log.
     */
    private RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onAdLoaded");
            onNativeEvent("YandexAppAds.onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            // For example, code 2 with "only rewarded video available" gives "2 - only rewarded
            // video available", sent to the page under the key "msg".
            String msg = error.getCode() + " - " + error.getDescription();
            Log.d(TAG, msg);
            onNativeEvent("YandexAppAds.onAdFailedToLoad", Utils.jsonOf("msg", msg));
        }

        @Override
        public void onRewarded(Reward reward) {
            Log.d(TAG, "Rewarded onRewarded - " + reward.getAmount() + " " + reward.getType());
            onNativeEvent("YandexAppAds.onReward");
        }

        @Override
        public void onAdDismissed() {
            Log.d(TAG, "The ad was dismissed.");
            // The page sees dismissal as onAdClosed and display as onAdOpened, not under the SDK's
            // names.
            onNativeEvent("YandexAppAds.onAdClosed");
        }

        @Override
        public void onAdShown() {
            Log.d(TAG, "The ad was shown.");
            onNativeEvent("YandexAppAds.onAdOpened");
        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            // impressionData is guarded, so a null value logs "null" instead of throwing.
            Log.d(TAG, "The ad impression was tracked. impressionData - " + (impressionData != null ? impressionData.getRawData() : "null"));
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onReturnedToApplication() {
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onLeftApplication() {
            Log.d(TAG, "The ad left application after click.");
        }
    };

    public void init(JSONObject args, String callbackName) throws JSONException {
        Log.d(TAG, "init " + adUnitId);
        // getString throws JSONException when the key is absent, so the caller sees the error
        // before any SDK work is scheduled.
        adUnitId = args.getString("adUnitId");

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The callback fires only when the SDK reports completion, so the page should wait
                // for it before calling cache.
                MobileAds.initialize(activity, new InitializationListener() {
                    @Override
                    public void onInitializationCompleted() {
                        Log.d(TAG, "SDK initialized");
                        // Call callback in WebView
                        callJSCallback(callbackName);
                    }
                });
            }
        });
    }

    public void cache(JSONObject args) throws JSONException {
        String name = args.getString("name");
        Log.d(TAG, "cache " + name);

        // Any other name is reported through the shared listener with code 2, so the page gets
        // onAdFailedToLoad instead of an exception.
        if (!REWARDED.equals(args.getString("name"))) {
            rewardedAdEventListener.onAdFailedToLoad(new AdRequestError(2, "only rewarded video available"));
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Each call builds a fresh ad object and drops the reference to the previous one.
                rewardedAd = new RewardedAd(activity);
                rewardedAd.setAdUnitId(adUnitId);
                rewardedAd.setRewardedAdEventListener(rewardedAdEventListener);

                rewardedAd.loadAd(adRequest);
            }
        });
    }

    public void show(JSONObject args) throws JSONException {
        String name = args.getString("name");
        Log.d(TAG, "show " + name);

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Loading is asynchronous, so show can come after cache and still find isLoaded
                // false. In that case nothing is shown and the page gets no event, only a log
                // line.
                if (rewardedAd != null && REWARDED.equals(name) && rewardedAd.isLoaded()) {
                    rewardedAd.show();
                } else {
                    Log.d(TAG, "failed to show " + name);
                }
            }
        });
    }
}
