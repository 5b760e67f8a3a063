/*
 * Forwards purchase, plain and ad-revenue events from the web page to the Adjust SDK through
 * JavaScript-callable methods, keeping no state of its own.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

public class AdjustPlugin extends AndroidWebViewPlugin {
	private static final String TAG = "AdjustPlugin";

	public AdjustPlugin(WebView view, BaseAppActivity activity) {
		super(view, activity);
	}

	/**
	 * Tracks the event token with the float price as revenue in the caller's currency and attaches
	 * the order ID.
	 */
	@JavascriptInterface
	public void logPurchase(String eventToken, String orderId, float itemPrice, String currency) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		adjustEvent.setRevenue(itemPrice, currency);
		adjustEvent.setOrderId(orderId);
		Adjust.trackEvent(adjustEvent);
		Log.d(TAG, "logPurchase " + eventToken + " " + itemPrice + " " + currency + " " + orderId);
	}

	@JavascriptInterface
	public void logEvent(String eventToken) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		Adjust.trackEvent(adjustEvent);
		Log.d(TAG, "logEvent " + eventToken);
	}

	@JavascriptInterface
	public void logAdRevenue(double revenue) {
		// Source and currency are fixed, so callers must pass an amount already in USD.
		AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
		adjustAdRevenue.setRevenue(revenue, "USD");
		Adjust.trackAdRevenue(adjustAdRevenue);
		Log.d(TAG, "logAdRevenue " + revenue);
	}
}
