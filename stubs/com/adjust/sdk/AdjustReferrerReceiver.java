// Stand-in for the Adjust SDK: the install-referrer receiver; hands the broadcast's "referrer"
// extra to Adjust, which records it.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "AdjustReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent != null ? intent.getStringExtra("referrer") : null;
        Log.d(TAG, "onReceive referrer " + referrer);
        if (referrer == null) {
            return;
        }
        Adjust.referrer(referrer);
    }
}
