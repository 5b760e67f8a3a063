/*
 * Opens a payment page in a Custom Tab at the page's request and tells the page when the user
 * returns. openWidget sets an active flag. The start and resume hooks clear it, and only the
 * change from active to inactive posts onWidgetClosed to the page.
 */
package com.telsaro.android.plugins;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

public class YooKassaPlugin extends AndroidWebViewPlugin {

    private static final String TAG = YooKassaPlugin.class.getSimpleName();
    private boolean widgetActive = false;

    public YooKassaPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void openWidget(String url) {
        Log.d(TAG, "openWidget - " + url);

        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build();
        intent.launchUrl(activity, Uri.parse(url));

        // Marked active after the tab is launched, so the next start or resume of the activity
        // counts as the widget closing.
        setWidgetActive(true);
    }

    public void onMainActivityStart() {
        Log.d(TAG, "onMainActivityStart");
        setWidgetActive(false);
    }

    public void onMainActivityResume() {
        Log.d(TAG, "onMainActivityResume");
        setWidgetActive(false);
    }

    private void setWidgetActive(boolean state) {
        // Calls with the current state do nothing. A start followed by a resume therefore posts
        // onWidgetClosed once, and without an earlier openWidget neither posts.
        if (widgetActive == state) {
            return;
        }
        Log.d(TAG, "setWidgetActive - " + state);

        widgetActive = state;
        if (!state) {
            postJavascript("telsaro.payments.onWidgetClosed()");
        }
    }
}
