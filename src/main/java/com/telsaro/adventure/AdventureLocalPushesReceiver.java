package com.telsaro.adventure;

import com.telsaro.AppActivity;
import com.telsaro.base.localpushes.LocalPushesReceiver;

/**
 * Binds the shared local-push receiver to this app's activity class.
 */
public class AdventureLocalPushesReceiver extends LocalPushesReceiver {

    @Override
    protected Class<? extends AppActivity> getAppActivityClass() {
        return AdventureAppActivity.class;
    }
}
