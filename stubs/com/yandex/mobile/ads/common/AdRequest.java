// Stand-in for Yandex Mobile Ads: an ad request; carries nothing, as the app sets no targeting.
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
