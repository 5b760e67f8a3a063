// Stand-in for Yandex Mobile Ads: told on the main looper when MobileAds.initialize is done.
package com.yandex.mobile.ads.common;

public interface InitializationListener {

    void onInitializationCompleted();
}
