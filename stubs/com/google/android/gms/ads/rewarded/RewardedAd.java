// Stand-in for Google Mobile Ads (AdMob): an empty ad unit id fails to load (code 1, invalid request);
// otherwise a blank house ad loads, which shows once, grants its (empty) reward and closes at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends BlankAd {

    private static final String TAG = "RewardedAd";

    private RewardedAd(String adUnitId) {
        super(TAG, adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            RewardedAdLoadCallback callback) {
        Log.d(TAG, "load " + adUnitId);
        load(adUnitId, new RewardedAd(adUnitId), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // No reward is configured for a blank house ad.
        RewardItem reward = new RewardItem("", 0);
        present(activity, rewardListener == null ? null : () -> rewardListener.onUserEarnedReward(reward));
    }
}
