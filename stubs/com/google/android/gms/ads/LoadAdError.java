// Stand-in for Google Mobile Ads (AdMob): the error an ad load fails with
// (here only code 1, invalid request, for an empty ad unit id).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
