// Stand-in for Google Mobile Ads (AdMob): told when an ad earns money (never for the blank house
// ads served here).
package com.google.android.gms.ads;

public interface OnPaidEventListener {

    void onPaidEvent(AdValue adValue);
}
