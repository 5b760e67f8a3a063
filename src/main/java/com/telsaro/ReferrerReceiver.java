/*
 * Forwards every broadcast it receives, unchanged, to one AdjustReferrerReceiver that lives as
 * long as this receiver and does all the handling.
 */
package com.telsaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class ReferrerReceiver extends BroadcastReceiver {

    private AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        adjustReferrerReceiver.onReceive(context, intent);
    }

}
