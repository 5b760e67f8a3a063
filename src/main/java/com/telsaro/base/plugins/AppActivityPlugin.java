/*
 * Gives page script basic app facts and controls: a platform check, the device language, the
 * version from project.json, recent console messages, and closing the app.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.Locale;

public class AppActivityPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AppActivityPlugin.class.getSimpleName();

    public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void closeApplication() {
        // finishAffinity closes this task's activities, then System.exit ends the process.
        activity.finishAffinity();
        System.exit(0);
    }

    @JavascriptInterface
    public boolean isAndroid() {
        return true;
    }

    @JavascriptInterface
    public String getDefaultLanguage() {
        String language = Locale.getDefault().getLanguage();
        Log.d(TAG, "getDefaultLanguage - " + language);
        return language;
    }

    @JavascriptInterface
    public String getVersion() {
        // A missing or unreadable version is logged and returned as an empty string, so script
        // gets no exception here.
        try {
            String version = Utils.getVersion(activity);
            Log.d(TAG, "getVersion - "+ version);
            return version;
        } catch (Throwable t) {
            Log.e(TAG, "getVersion error", t);
            return "";
        }
    }

    @JavascriptInterface
    public String getLastConsoleMessages() {
        // Messages are joined with " - ", e.g. ["a", "b"] gives "a - b".
        return TextUtils.join(" - ", activity.getLastConsoleMessages());
    }
}
