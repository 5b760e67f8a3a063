/*
 * Bridges a web page to Google Mobile Ads for one interstitial slot and one rewarded-video slot,
 * keyed by the names "interstitial" and "rewarded". init must run first: it fills adInfoMap from
 * the "adMob" object, gathers test device IDs, starts the SDK and calls the page's callback only
 * once setup completes. cache then loads the ad for a name on the main thread and holds it in
 * interstitialAd or rewardedAd, and show displays it. Load, show, close, reward and paid callbacks
 * go to the page as AdMobAds.* native events, and a held ad is cleared once shown or dismissed, so
 * it must be cached again.
 */
package com.telsaro.plugins;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobPlugin extends AndroidWebViewPlugin {

	/**
	 * Per-slot configuration: the page-facing name, the type string that picks the loader, the ad
	 * unit ID, and the mediation adapter class of the last load.
	 */
	private class AdInfo {

		String name;
		String type;
		String id;
		/**
		 * Set back to "admob" on every failed load and overwritten with the response's adapter
		 * class name on each successful one.
		 */
		String adapter = "admob";

		public AdInfo(String name, String type, String id) {
			this.name = name;
			this.type = type;
			this.id = id;
		}
	}

	private static final String TAG = "AdMobPlugin";

	/**
	 * Built during init: the generated ID when isTest is set, possibly replaced by setTestDevices,
	 * then extended with TEST_DEVICES once the SDK finishes initializing.
	 */
	private ArrayList<String> testDevices = new ArrayList<>();

	/**
	 * Holds at most two entries, "rewarded" and "interstitial"; any other name looks up null,
	 * which the isValid checks treat as no slot.
	 */
	private HashMap<String, AdInfo> adInfoMap = new HashMap<>();
	/**
	 * Only one loaded ad of each kind is held; a new load replaces it, and a failed load, show or
	 * dismissal sets it back to null.
	 */
	private InterstitialAd interstitialAd = null;
	private RewardedAd rewardedAd = null;

	/**
	 * Appended inside the init completion callback, after setTestDevices, so they are present
	 * whatever the page passed.
	 */
	private static final List<String> TEST_DEVICES = Arrays.asList(
		"e8179631-e64c-410c-bc99-fb08733cf1fc",
		"45f0caa5-d1ab-4b03-8e09-a0b63b17c181",
		"702110E45F5621A62417F91047FBF2D6"
	);

	public AdMobPlugin(WebView view, BaseAppActivity activity) {
		super(view, activity);
	}

	/**
	 * Starts loading the ad for data.name without showing it; the result arrives later as
	 * AdMobAds.onAdLoaded or onAdFailedToLoad. Names not configured in init are ignored with no
	 * event, and a missing "name" throws JSONException.
	 */
	public void cache(JSONObject data) throws JSONException {
		final String name = data.getString("name");
		Log.d(TAG, "cache " + name);

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isValidInterstitialAd(name)) {
					loadInterstitialAd(name);
				} else if (isValidRewardedVideo(name)) {
					loadRewardedAd(name);
				}
			}
		});
	}

	/**
	 * Shows the held ad for name; if none is loaded yet, nothing happens and no event is sent, so
	 * the page should wait for onAdLoaded before calling this.
	 */
	public void show(JSONObject data) throws JSONException {
		final String name = data.getString("name");

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The type check keeps a name configured as rewarded from showing a held
				// interstitial, and the reverse.
				if (interstitialAd != null && isValidInterstitialAd(name)) {
					interstitialAd.show(activity);
				}
				if (rewardedAd != null && isValidRewardedVideo(name)) {
					rewardedAd.show(activity, new OnUserEarnedRewardListener() {
						@Override
						public void onUserEarnedReward(RewardItem rewardItem) {
							AdMobPlugin.this.onUserEarnedReward(name, rewardItem);
						}
					});
				}
			}
		});
	}

	/**
	 * Reached from the listener given to rewardedAd.show; the page gets AdMobAds.onReward with no
	 * payload, the reward amount and type being only logged.
	 */
	private void onUserEarnedReward(String name, RewardItem rewardItem) {
		AdInfo ad = getAdInfo(name);
		Log.d(TAG, "Rewarded onRewarded " + ad.adapter + " - " + rewardItem.toString());
		onNativeEvent("AdMobAds.onReward");
	}

	private void onAdFailedToLoad(String name, AdInfo ad, LoadAdError adError) {
		ad.adapter = "admob";

		// For example, code 3 gives "ERROR_CODE_NO_FILL - " followed by the SDK's message.
		String errorMsg = getErrorMsg(adError.getCode()) + " - " + adError.getMessage();
		Log.d(TAG, "onAdFailedToLoad - " + errorMsg);
		onNativeEvent("AdMobAds.onAdFailedToLoad", Utils.jsonOf("name", name));
	}

	/**
	 * Records which mediation adapter filled the slot before telling the page the name is ready to
	 * show.
	 */
	private void onAdLoaded(String name, AdInfo ad, String adapter) {
		ad.adapter = adapter;
		onNativeEvent("AdMobAds.onAdLoaded", Utils.jsonOf("name", name));
	}

	/**
	 * Dismissal and a failed show both send onAdClosed, so the page gets one close event however
	 * the ad ends.
	 */
	private void onAdDismissedFullScreenContent(String name) {
		onNativeEvent("AdMobAds.onAdClosed", Utils.jsonOf("name", name));
	}

	private void onAdFailedToShowFullScreenContent(String name) {
		onNativeEvent("AdMobAds.onAdClosed", Utils.jsonOf("name", name));
	}

	private void onAdShowedFullScreenContent(String name) {
		onNativeEvent("AdMobAds.onAdOpened", Utils.jsonOf("name", name));
	}

	/**
	 * Only the converted amount is sent; the currency code carried in adValue is not forwarded.
	 */
	private void onPaidEvent(AdValue adValue) {
		// micros to currency units
		double cost = adValue.getValueMicros() / 1E06;
		// For example, 2500 micros divided by 1E06 gives a cost of 0.0025.
		onNativeEvent("AdMobAds.onPaidEvent", Utils.jsonOf("cost", cost));
	}

	/**
	 * Requests a rewarded ad for the unit ID under name; cache calls it only after
	 * isValidRewardedVideo, since an unknown name gives a null AdInfo here.
	 */
	private void loadRewardedAd(final String name) {
		final AdInfo ad = getAdInfo(name);
		AdRequest adRequest = new AdRequest.Builder().build();
		RewardedAd.load(activity, ad.id,
			adRequest, new RewardedAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.d(TAG, "Rewarded onAdFailedToLoad - " + loadAdError.toString());
					// A failed load also drops any rewarded ad held from an earlier load, so show
					// does nothing until a later load succeeds.
					rewardedAd = null;
					AdMobPlugin.this.onAdFailedToLoad(name, ad, loadAdError);
				}

				@Override
				public void onAdLoaded(RewardedAd rewardedAd) {
					String adapter = getMediationAdapter(rewardedAd.getResponseInfo());
					Log.d(TAG, "Rewarded onAdLoaded  - " + adapter);
					// Qualified because the callback parameter shadows the field of the same name.
					AdMobPlugin.this.rewardedAd = rewardedAd;
					AdMobPlugin.this.onAdLoaded(name, ad, adapter);
					// Attaches the listeners that clear the field and notify the page as the ad
					// moves through its lifecycle.
					AdMobPlugin.this.onRewardedAdLoaded(rewardedAd, name, adapter);
				}
			});
	}

	/**
	 * The name is captured by every listener so each forwarded event identifies its slot.
	 */
	private void onRewardedAdLoaded(RewardedAd rewardedAd, final String name, String adapter) {
		getAdInfo(name);
		rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d(TAG, "Rewarded onAdDismissedFullScreenContent");
				// Both showing and dismissal clear the field, so a rewarded ad is displayed at
				// most once and must be cached again.
				AdMobPlugin.this.rewardedAd = null;
				AdMobPlugin.this.onAdDismissedFullScreenContent(name);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d(TAG, "Rewarded onAdFailedToShowFullScreenContent - " + adError.toString());
				// A failed show leaves rewardedAd set, so a later show call tries the same ad
				// again.
				AdMobPlugin.this.onAdFailedToShowFullScreenContent(name);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				Log.d(TAG, "Rewarded onAdShowedFullScreenContent");
				AdMobPlugin.this.rewardedAd = null;
				AdMobPlugin.this.onAdShowedFullScreenContent(name);
			}
		});

		rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
			@Override
			public void onPaidEvent(AdValue adValue) {
				Log.d(TAG, "Rewarded onPaidEvent - " + adValue.toString());
				AdMobPlugin.this.onPaidEvent(adValue);
			}
		});
	}

	/**
	 * Interstitial counterpart of loadRewardedAd, with the same precondition that name is
	 * configured as an interstitial.
	 */
	private void loadInterstitialAd(final String name) {
		final AdInfo ad = getAdInfo(name);

		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(activity, ad.id, adRequest,
			new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					String adapter = getMediationAdapter(interstitialAd.getResponseInfo());
					Log.d(TAG, "Interstitial onAdLoaded - " + adapter);
					AdMobPlugin.this.interstitialAd = interstitialAd;
					AdMobPlugin.this.onAdLoaded(name, ad, adapter);
					AdMobPlugin.this.onInterstitialAdLoaded(AdMobPlugin.this.interstitialAd, name, adapter);
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.d(TAG, "Interstitial onAdFailedToLoad " + loadAdError.toString());
					// Unqualified, this still refers to the outer field, as this callback has no
					// parameter of that name; any interstitial from an earlier load is dropped.
					interstitialAd = null;
					AdMobPlugin.this.onAdFailedToLoad(name, ad, loadAdError);
				}
			});
	}

	/**
	 * Same wiring as onRewardedAdLoaded: shown and dismissed clear the field, a failed show keeps
	 * it for retry, and paid events forward the cost.
	 */
	private void onInterstitialAdLoaded(InterstitialAd interstitialAd, final String name, String adapter) {
		getAdInfo(name);
		interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d(TAG, "Interstitial onAdDismissedFullScreenContent");
				AdMobPlugin.this.interstitialAd = null;
				AdMobPlugin.this.onAdDismissedFullScreenContent(name);
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d(TAG, "Interstitial onAdFailedToShowFullScreenContent - " + adError.toString());
				AdMobPlugin.this.onAdFailedToShowFullScreenContent(name);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				Log.d(TAG, "Interstitial onAdShowedFullScreenContent");
				AdMobPlugin.this.interstitialAd = null;
				AdMobPlugin.this.onAdShowedFullScreenContent(name);
			}
		});

		interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
			@Override
			public void onPaidEvent(AdValue adValue) {
				Log.d(TAG, "Interstitial onPaidEvent - " + adValue.toString());
				AdMobPlugin.this.onPaidEvent(adValue);
			}
		});
	}

	/**
	 * Returns the adapter class name from the response, keeping the AdMob adapter class as the
	 * value when the response is null; any Throwable from the lookup is logged and that value
	 * kept.
	 */
	private String getMediationAdapter(ResponseInfo response) {
		String adapter = "com.google.ads.mediation.admob.AdMobAdapter";
		try {
			if (response != null) {
				adapter = response.getMediationAdapterClassName();
			}
		} catch (Throwable e) {
			Log.e(TAG, "getMediationAdapterClassName error", e);
		}

		Log.d(TAG, "getMediationAdapter className - " + adapter);
		return adapter;
	}

	/**
	 * Reads isTest, the comma-separated testDevices string and the adMob object with optional
	 * rewarded and interstitial unit IDs; a missing isTest, testDevices or adMob throws
	 * JSONException before the SDK is started. The callback fires only after initialization
	 * completes.
	 */
	public void init(JSONObject source, String callback) throws JSONException {
		if (source.getBoolean("isTest")) {
			testDevices.add(generateTestDeviceId());
		}
		// Runs after the generated ID is added, so a non-blank testDevices string replaces the
		// list and drops that ID; a blank one keeps it.
		setTestDevices(source.getString("testDevices"));

		JSONObject adIds = source.getJSONObject("adMob");
		if (adIds.has("rewarded")) {
			// The map key is "rewarded" but the type is "rewarded_video", which is what
			// isValidRewardedVideo matches.
			adInfoMap.put("rewarded", new AdInfo("rewarded", "rewarded_video", adIds.getString("rewarded")));
			Log.d(TAG, "loaded rewarded_video - " + adIds.getString("rewarded"));
		}
		if (adIds.has("interstitial")) {
			adInfoMap.put("interstitial", new AdInfo("interstitial", "interstitial", adIds.getString("interstitial")));
			Log.d(TAG, "loaded interstitial - " + adIds.getString("interstitial"));
		}

		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (String adapterClass : statusMap.keySet()) {
					AdapterStatus status = statusMap.get(adapterClass);
					Log.d(TAG, String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
				}

				// Added after any replacement by setTestDevices, so these IDs always reach the
				// request configuration.
				testDevices.addAll(TEST_DEVICES);

				// Every later ad request uses these test IDs and a G maximum content rating.
				RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
				MobileAds.setRequestConfiguration(configuration);

				// The same list is passed to the Facebook ads settings so mediated requests treat
				// these devices as test devices too.
				AdSettings.addTestDevices(testDevices);
				// Called last, so the page can call cache as soon as its callback runs.
				callJSCallback(callback);
			}
		});
	}

	private AdInfo getAdInfo(String name) {
		return adInfoMap.get(name);
	}

	private boolean isAndroidSimulator() {
		// Matches any product name containing "sdk", e.g. "sdk_gphone64_arm64"; the optional
		// underscores do not narrow the match.
		return Build.PRODUCT.matches(".*_?sdk_?.*");
	}

	/**
	 * On an emulator returns a fixed ID; on a device, the MD5 of ANDROID_ID as uppercase hex, 16
	 * digest bytes giving 32 characters.
	 */
	private String generateTestDeviceId() {
		String deviceId;
		if (isAndroidSimulator()) {
			deviceId = "B3EEABB8EE11C2BE770B684D95219ECB";
		} else {
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId = MD5(androidId).toUpperCase(Locale.getDefault());
		}
		Log.d(TAG, "generateTestDeviceId - " + deviceId);
		return deviceId;
	}

	/**
	 * Returns the lowercase hex MD5 of the text's bytes in the platform default charset, or null
	 * if MD5 is not available.
	 */
	private String MD5(String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] array = messageDigest.digest(text.getBytes());
			StringBuffer stringBuffer = new StringBuffer();
			// OR with 0x100 keeps a leading zero: byte 0x0A becomes 0x10A, printed "10a", and
			// substring(1, 3) yields "0a".
			for (int i = 0; i < array.length; ++i) {
				// two lowercase hex digits per byte
				stringBuffer.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return stringBuffer.toString();
		} catch (NoSuchAlgorithmException ignored) {
		}
		return null;
	}

	/**
	 * Null or blank input leaves the list as it is; "kGADSimulatorID" replaces it with one fixed
	 * ID; anything else is split on commas without trimming, so "a, b" gives "a" and " b".
	 */
	private void setTestDevices(String devicesIdentifiers) {
		if (devicesIdentifiers == null || devicesIdentifiers.trim().length() == 0) {
			return;
		}

		if (devicesIdentifiers.equals("kGADSimulatorID")) {
			testDevices = new ArrayList<>();
			testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
		} else {
			testDevices = new ArrayList<>(Arrays.asList(devicesIdentifiers.split(",")));
		}

		int len = testDevices.size();
		for (int i = 0; i < len; i++) {
			Log.d(TAG, "device " + i + ": " + testDevices.get(i));
		}
	}

	/**
	 * True only for a name configured in init whose type is "rewarded_video".
	 */
	private boolean isValidRewardedVideo(String name) {
		AdInfo ad = getAdInfo(name);
		return ad != null && "rewarded_video".equals(ad.type);
	}

	/**
	 * True only for a name configured in init whose type is "interstitial".
	 */
	private boolean isValidInterstitialAd(String name) {
		AdInfo ad = getAdInfo(name);
		return ad != null && "interstitial".equals(ad.type);
	}

	/**
	 * Labels load error codes 0 to 3 for logging; any other code gets the default label.
	 */
	private String getErrorMsg(int error) {
		switch (error) {
			case 0:
				return "ERROR_CODE_INTERNAL_ERROR";
			case 1:
				return "ERROR_CODE_INVALID_REQUEST";
			case 2:
				return "ERROR_CODE_NETWORK_ERROR";
			case 3:
				return "ERROR_CODE_NO_FILL";
			default:
				return "UNKNOW ERROR";
		}
	}
}
