/*
 * Supplies the theme, layout, WebView id and debug flag an activity needs. Compat helpers default
 * to the shared instance.
 */
package com.telsaro.base;

import com.telsaro.base.compat.CompatUtils;

public interface IAppConfig {

    int getAppTheme();
    int getContentView();
    int getWebViewId();
    boolean isDebug();

    default CompatUtils getCompatUtils() {
        return CompatUtils.INSTANCE;
    };
}
