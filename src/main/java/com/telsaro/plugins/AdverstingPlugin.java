/*
 * Gives the web page the advertising ID and the Play install referrer. The ID is fetched once on a
 * background thread when the plugin is built: for the Amazon store source it reads the
 * "advertising_id" secure setting, and for other sources, or when that setting is empty, it asks
 * Google Play services. getIdfa returns whatever has arrived so far, while getInstallReferrer
 * answers later by posting script to the page.
 */
package com.telsaro.plugins;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdverstingPlugin extends AndroidWebViewPlugin {
	private static final String TAG = "AdverstingPlugin";

	/**
	 * Volatile because the background task writes it and bridge calls read it; "" until the fetch
	 * finishes, and null if Play services returns no info.
	 */
	private volatile String idfa = "";

	public AdverstingPlugin(final WebView view, final BaseAppActivity activity) {
		super(view, activity);
		init(activity);
	}

	private void init(final BaseAppActivity activity) {
		// The store source is read once, before the background task starts, and captured for it.
		final boolean isAmazonStore = Utils.SOURCE_AMAZON.equals(Utils.getSource(activity));

		AsyncTask.execute(() -> {
			try {
				if (isAmazonStore) {
					idfa = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
				}
				// On Amazon an empty or null setting falls through to the Play services lookup.
				if (!isAmazonStore || TextUtils.isEmpty(idfa)) {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
					idfa = adInfo != null ? adInfo.getId() : null;
				}
				Log.d(TAG, "receive idfa " + idfa);
			} catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
				Log.e(TAG, "error get idfa", e);
			}
		});
	}

	/**
	 * May return "" if called before the background fetch completes, so the page may need to ask
	 * again.
	 */
	@JavascriptInterface
	public String getIdfa() {
		return idfa;
	}

	/**
	 * Returns nothing directly; on an OK response the referrer is passed to the page's
	 * onInstallReferrerReceived function.
	 */
	@JavascriptInterface
	public void getInstallReferrer() {
		Log.d(TAG, "extractInstallReferrer");

		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						try {
							String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
							Log.d(TAG, "extractedInstallReferrer " + referrerUrl);
							// The referrer goes through encode before being placed inside the
							// single-quoted string of the script.
							String script = "telsaro.Adversting.onInstallReferrerReceived('" + encode(referrerUrl) + "');";
							postJavascript(script);
						} catch (RemoteException e) {
							Log.d(TAG, "extractInstallReferrer error: " + e.getMessage());
						}
						referrerClient.endConnection();
						break;
					// The other response codes are only logged, and the page receives no call.
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						Log.d(TAG, "extractInstallReferrer: API not available on the current Play Store app");
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						Log.d(TAG, "extractInstallReferrer: connection couldn't be established");
						break;
				}
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {

			}
		});
	}
}
