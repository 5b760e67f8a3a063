/*
 * Reports the Android release string and a readable device name to JavaScript.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.util.Locale;

public class DeviceInfoPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "DeviceInfoPlugin";

    public DeviceInfoPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getDeviceName() {
        // If the model already begins with the manufacturer, ignoring case, the model is returned
        // alone; otherwise the two are joined with a space, so "Acme" with model "X1" gives "Acme
        // X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.getDefault()).startsWith(manufacturer.toLowerCase(Locale.getDefault()))) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }
}
