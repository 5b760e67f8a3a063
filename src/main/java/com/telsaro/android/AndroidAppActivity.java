/*
 * Adds payment, social sign-in and ad plugins on top of those that AppActivity sets up, and
 * forwards the lifecycle calls these plugins need. initPlugins calls the parent first, so the
 * parent's plugins exist before these are built. Purchases is both exposed to page script and
 * registered with makePluginCallable. YooKassa and the social plugin are exposed only as script
 * interfaces, and Yandex ads only through makePluginCallable.
 */
package com.telsaro.android;

import android.content.Intent;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YandexAdsPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;

public abstract class AndroidAppActivity extends AppActivity {

    private PurchasesPlugin purchases;
    private AndroidSocialPlugin androidSocial;
    private YooKassaPlugin yooKassa;
    private YandexAdsPlugin yandexAds;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        purchases = new PurchasesPlugin(webView, this);
        webView.addJavascriptInterface(purchases, PurchasesPlugin.class.getSimpleName());
        makePluginCallable(PurchasesPlugin.class.getSimpleName(), purchases);

        yooKassa = new YooKassaPlugin(webView, this);
        webView.addJavascriptInterface(yooKassa, YooKassaPlugin.class.getSimpleName());

        androidSocial = new AndroidSocialPlugin(webView, this);
        webView.addJavascriptInterface(androidSocial, AndroidSocialPlugin.class.getSimpleName());

        yandexAds = new YandexAdsPlugin(webView, this);
        makePluginCallable(YandexAdsPlugin.class.getSimpleName(), yandexAds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent relays the result to its own plugins first; the social plugin then checks the
        // request code itself.
        super.onActivityResult(requestCode, resultCode, data);

        if (androidSocial != null) {
            androidSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // yooKassa is null until initPlugins has run, so the start and resume hooks skip it before
        // then; each hook runs only after the platform callback has finished.
        if (yooKassa != null) {
            yooKassa.onMainActivityResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (yooKassa != null) {
            yooKassa.onMainActivityStart();
        }
    }
}
