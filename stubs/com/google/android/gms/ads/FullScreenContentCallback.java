// Stand-in for Google Mobile Ads (AdMob): told when a full-screen ad is shown, fails to show or is
// dismissed; called on the main looper.
package com.google.android.gms.ads;

/**
 * Lacks onAdClicked and onAdImpression, unlike the real callback.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
