// Stand-in for Yandex Mobile Ads: the events of a rewarded ad, delivered on the main looper.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onRewarded(Reward reward);

    void onAdDismissed();

    void onAdShown();

    void onImpression(ImpressionData impressionData);

    void onAdClicked();

    void onReturnedToApplication();

    void onLeftApplication();
}
