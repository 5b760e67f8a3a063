/*
 * Supplies the adventure app's fixed configuration: the theme, layout and web view resource ids,
 * the build's debug flag and the SDK 30 compatibility helper. A single shared INSTANCE is used,
 * and AdventureAppActivity returns it.
 */
package com.telsaro.adventure;

import com.telsaro.base.IAppConfig;
import com.telsaro.base.compat.CompatUtils;
import com.telsaro.sdk30.CompatUtils30;

public class AdventureAppConfig implements IAppConfig {

    public static final AdventureAppConfig INSTANCE = new AdventureAppConfig();

    @Override
    public int getAppTheme() {
        return R.style.AppTheme;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public int getWebViewId() {
        return R.id.webview;
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public CompatUtils getCompatUtils() {
        return CompatUtils30.INSTANCE;
    }

}
