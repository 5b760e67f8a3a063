// Stand-in for Google Mobile Ads (AdMob): details of the network that served an ad. The blank house
// ads served here have none (getResponseInfo() is null), so this is never created.
package com.google.android.gms.ads;

public final class ResponseInfo {

    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
