// Stand-in for Google Mobile Ads (AdMob): the state of one mediation adapter (none are present here).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {

    String getDescription();

    int getLatency();
}
