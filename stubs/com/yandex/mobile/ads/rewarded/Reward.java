// Stand-in for Yandex Mobile Ads: the reward a rewarded ad grants.
package com.yandex.mobile.ads.rewarded;

public interface Reward {

    int getAmount();

    String getType();
}
