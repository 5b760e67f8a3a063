/*
 * Concrete activity whose only addition to AndroidAppActivity is supplying the shared
 * AdventureAppConfig instance.
 */
package com.telsaro.adventure;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.IAppConfig;

public class AdventureAppActivity extends AndroidAppActivity {

    @Override
    public IAppConfig getAppConfig() {
        return AdventureAppConfig.INSTANCE;
    }

}
