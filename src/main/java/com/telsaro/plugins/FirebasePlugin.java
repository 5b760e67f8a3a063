/*
 * Relays analytics calls from the web page to Firebase Analytics, one at a time or as a JSON batch
 * dispatched by method name. The Firebase instance is created in the constructor with collection
 * switched on. Event parameters reach the Bundle only for four known keys.
 */
package com.telsaro.plugins;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends AndroidWebViewPlugin {
	private static final String TAG = "FirebasePlugin";

	private final FirebaseAnalytics firebase;

	public FirebasePlugin(WebView view, BaseAppActivity activity) {
		super(view, activity);

		firebase = FirebaseAnalytics.getInstance(activity);
		firebase.setAnalyticsCollectionEnabled(true);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void sendBatch(String data) throws JSONException {
		JSONArray batch = new JSONArray(data);
		Log.d(TAG, "sendBatch " + batch.length() + " length");

		for (int i = 0; i < batch.length(); ++i) {
			JSONObject entry = batch.getJSONObject(i);

			switch (entry.getString("method")) {
				case "logEvent":
					String name = entry.getString("name");
					String params = entry.getString("data");
					logEvent(name, params);
					break;
				case "setScreenName":
					String screen = entry.getString("screen");
					String scene = entry.getString("scene");
					setScreenName(screen, scene);
					break;
				case "setUserID":
					String userId = entry.getString("id");
					setUserID(userId);
					break;
			}
		}
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void logEvent(String name, String data) throws JSONException {
		Log.d(TAG, "logEvent " + name + " " + data);
		// data must be a JSON object string; e.g. {"value":5,"currency":"USD","level":3} logs
		// value 5.0 and currency "USD", and level is dropped.
		JSONObject params = new JSONObject(data);

		Bundle bundle = new Bundle();
		mapValue2BundleDouble(params, bundle, "value", "value");
		mapValue2BundleString(params, bundle, "virtual_currency_name", "virtual_currency_name");
		mapValue2BundleString(params, bundle, "method", "method");
		mapValue2BundleString(params, bundle, "currency", "currency");

		firebase.logEvent(name, bundle);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void setScreenName(String screen, String scene) {
		Log.d(TAG, "setScreenName " + screen + " " + scene);

		// Posted to the UI thread, while the other calls go to Firebase directly from the bridge
		// thread.
		activity.runOnUiThread(() -> firebase.setCurrentScreen(activity, screen, scene));
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void setUserID(String id) {
		Log.d(TAG, "set user id " + id);
		firebase.setUserId(id);
	}

	/**
	 * Copies jsonKey to bundleKey only if present, so missing keys are left out rather than set to
	 * empty.
	 */
	private void mapValue2BundleString(JSONObject data, Bundle bundle, String jsonKey, String bundleKey) throws JSONException {
		if (data.has(jsonKey)) {
			bundle.putString(bundleKey, data.getString(jsonKey));
		}
	}

	/**
	 * getDouble also accepts numeric strings, so "2.5" becomes 2.5; a non-numeric value throws
	 * JSONException.
	 */
	private void mapValue2BundleDouble(JSONObject data, Bundle bundle, String jsonKey, String bundleKey) throws JSONException {
		if (data.has(jsonKey)) {
			bundle.putDouble(bundleKey, data.getDouble(jsonKey));
		}
	}
}
