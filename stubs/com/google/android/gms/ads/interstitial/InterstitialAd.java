// Stand-in for Google Mobile Ads (AdMob): an empty ad unit id fails to load (code 1, invalid request);
// otherwise a blank house ad loads, which shows once and closes at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankAd;

public class InterstitialAd extends BlankAd {

    private static final String TAG = "InterstitialAd";

    private InterstitialAd(String adUnitId) {
        super(TAG, adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback callback) {
        Log.d(TAG, "load " + adUnitId);
        load(adUnitId, new InterstitialAd(adUnitId), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
