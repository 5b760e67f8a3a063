// Stand-in for Google Mobile Ads (AdMob): the adapters' states after MobileAds.initialize (an empty map here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {

    Map<String, AdapterStatus> getAdapterStatusMap();
}
