/*
 * Connects script in a WebView to the Facebook SDK: methods marked @JavascriptInterface handle
 * login, sharing, game requests, Graph API calls and app-event logging, and results return to the
 * page as telsaro.social calls sent through postJavascript. The constructor creates one
 * CallbackManager, and the login manager, the share dialog and the game request dialog all report
 * through it. Their callbacks fire only after onActivityResult forwards activity results into it.
 * Share requests pass through FacebookShareUnit, which writes a type entry ("1" for a link, "2"
 * for an image file) that share and canPresent then branch on. Login state is not cached:
 * isLoggedIn and the token getters read the SDK's current access token on each call.
 */
package com.telsaro.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends AndroidWebViewPlugin {

	/**
	 * Shared by all three registered callbacks; it only receives results through onActivityResult.
	 */
	private CallbackManager callbackManager;
	private final static String TAG = FacebookPlugin.class.getSimpleName();
	private ShareDialog shareDialog;
	/**
	 * Starts true, but the SDK logging behaviour only changes when enableDebug is called.
	 */
	private boolean debug = true;
	private AccessTokenTracker accessTokenTracker;
	/**
	 * Snapshot taken at construction and only logged there; every other method reads
	 * AccessToken.getCurrentAccessToken() instead.
	 */
	private AccessToken accessToken;
	private AppEventsLogger logger;
	private GameRequestDialog requestDialog;
	/**
	 * Replaced with a fresh unit on each dialog call, so no share state carries over between
	 * calls.
	 */
	private FacebookShareUnit shareUnit;
	private boolean _userInfoRequested = false;
	/**
	 * Set by login before the request starts: true means a token already existed, so the
	 * LoginManager success callback reports the result. Otherwise the token tracker reports the
	 * new session.
	 */
	private boolean requestingPermissions;

	/**
	 * Tags the share map with a type entry, then hands it to FacebookPlugin.share with how 1
	 * (direct ShareApi post) or how 2 (share dialog).
	 */
	public class FacebookShareUnit {

		private FacebookPlugin fb;
		private int shareType;
		private Map<String, String> shareInfo;

		public FacebookShareUnit(FacebookPlugin fb) {
			this.fb = fb;
		}

		/**
		 * Posts directly only when a token exists; otherwise it records shareType 1 and returns
		 * false without starting a login or notifying the page.
		 */
		public boolean share(Map<String, String> res) {
			if(fb.isLoggedIn()) {
				return shareRequest(res);
			} else {
				shareType = 1;
				return false;
			}
		}

		/**
		 * The type must be set first because canPresent returns false for a map with no type. When
		 * the dialog cannot show the content, nothing is posted back to the page.
		 */
		public boolean shareDialog(Map<String, String> res) {
			setShareTypeAuto(res);
			if(fb.canPresent(res)) {
				return shareDialogRequest(res);
			}
			return false;
		}

		private boolean shareRequest(Map<String, String> res) {

			// Checked before setShareTypeAuto, whose getOrDefault call would fail on a null map.
			if(res == null) {
				return false;
			}

			shareInfo = null;
			shareType = 0;

			setShareTypeAuto(res);

			fb.share(res, 1);
			return true;
		}

		private boolean shareDialogRequest(Map<String, String> res) {
			// Same null guard as shareRequest; on success the map goes to the dialog path (how 2).
			if(res == null) {
				return false;
			}

			shareInfo = null;
			shareType = 0;

			setShareTypeAuto(res);
			fb.share(res, 2);

			return true;
		}

		private void setShareTypeAuto(Map<String, String> res) {
			String image = getOrDefault(res, "image", "");

			if(
				image.length() > 0 && image.length() <= 5
				||
				image.length() > 5 && "http".compareToIgnoreCase(image.substring(0, 4)) != 0
			) {
				// assume it is the file in sandbox
				res.put("type", "2");
			} else {
				res.put("type", "1");
			}
		}
	}

	/**
	 * Registers the login callback, creates both dialogs in a runnable for the main thread and
	 * starts the token tracker. shareDialog and requestDialog stay null until that runnable has
	 * run.
	 */
	public FacebookPlugin(final WebView webView, final BaseAppActivity activity) {
		super(webView, activity);

		logger = AppEventsLogger.newLogger(activity);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// A new session is reported by the token tracker, more permissions for a present token here
						if(requestingPermissions) {
							onLoginWrapper(true, "success");
						}
					}

					// Cancel and error are reported for fresh logins and permission requests
					// alike.
					@Override
					public void onCancel() {
						onLoginWrapper(false, "cancel");
					}

					@Override
					public void onError(FacebookException exception) {
						onLoginWrapper(false, "error");
					}
				});

		// Both dialogs register on the shared callbackManager, so their results arrive only
		// through onActivityResult.
		runOnMainThread(() -> {
			shareDialog = new ShareDialog(activity);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					// Builds {"postId":"..."}; String.valueOf turns a missing post id into the
					// text null, which is then quoted as a string.
					String res = "{\"postId\":" + JSONObject.quote(String.valueOf(result.getPostId())) + "}";
					onSharedSuccessWrapper(res);
				}

				@Override
				public void onCancel() {
					onSharedCancelWrapper();
				}

				@Override
				public void onError(FacebookException error) {
					onSharedFailedWrapper(error.toString());
				}
			});

			requestDialog = new GameRequestDialog(activity);
			requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					onInviteFriendsWithInviteIdsResult(CODE_OK);
				}

				@Override
				public void onCancel() {
					onInviteFriendsWithInviteIdsResult(CODE_CANCEL);
				}

				@Override
				public void onError(FacebookException error) {
					onInviteFriendsWithInviteIdsResult(CODE_ERROR);
				}
			});
		});

		// Reports a login only when a valid token appears where none existed; refreshes (old token
		// non-null) and logouts (new token null) send nothing to the page.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

				Log.d(TAG, "FB onCurrentAccessTokenChanged: oldAccessToken " + oldAccessToken + " currentAccessToken " + currentAccessToken);

				if(oldAccessToken == null && currentAccessToken != null && !currentAccessToken.isExpired()) {
					onLoginWrapper(true, "success");
				}

			}
		};

		accessToken = AccessToken.getCurrentAccessToken();
		Log.d(TAG, "accessToken" + (accessToken != null ? accessToken.toString() : ""));
	}

	/**
	 * Passes CODE_OK, CODE_CANCEL or CODE_ERROR to the page as a bare number.
	 */
	public void onInviteFriendsWithInviteIdsResult(int errNo) {
		postJavascript("telsaro.social.onRequest(" + errNo + ")");
	}

	@JavascriptInterface
	public void logPurchase(float amount, String currency) {
		if(logger != null) {
			try {
				logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
				Log.d(TAG, "logPurchase success " + amount + " " + currency);
			} catch(Exception ex) {
				Log.e(TAG, "logPurchase error", ex);
			}
		}
	}

	@JavascriptInterface
	public void logEventsBatch(String events) throws JSONException {
		JSONArray arr = new JSONArray(events);
		Log.d(TAG, "logEventsBatch " + arr.length() + " length");
		for(int i = 0; i < arr.length(); i++) {
			JSONObject eventObj = arr.getJSONObject(i);
			String eventName = eventObj.getString("name");
			double value = 1;

			Bundle parameters = new Bundle();

			if(eventObj.has("params")) {
				JSONObject paramObj = eventObj.getJSONObject("params");
				if(paramObj.has("value")) {
					value = paramObj.getDouble("value");
				}

				for(Iterator<String> it = paramObj.keys(); it.hasNext(); ) {
					String key = it.next();

					// The value key becomes the event's numeric value, not a bundle entry.
					if("value".equals(key))
						continue;

					String val = paramObj.getString(key);
					parameters.putString(key, val);
				}
			}

			Log.d(TAG, "logEvent - " + eventName + " value - " + value + " bundle - " + parameters);

			logger.logEvent(eventName, value, parameters);
		}
	}

	@JavascriptInterface
	public void dialog(String data) throws JSONException {
		Log.d(TAG, "Dialog data: " + data);
		// Each call builds a fresh share unit from the page's JSON.
		Map<String, String> map = Utils.convertJsonToMap(data);
		shareUnit = new FacebookShareUnit(this);
		shareUnit.shareDialog(map);
	}

	@JavascriptInterface
	public void login(String scope) {
		if(scope.length() > 0) {
			if(!isLoggedIn()) {
				Log.d(TAG, "Login with permissions: '" + scope + "'");
			} else {
				Log.d(TAG, "Requesting permissions: '" + scope + "'");
			}
			// Assigned before the login starts so the success callback can tell a permission
			// request from a new session.
			requestingPermissions = isLoggedIn();
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(scope.split(",")));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(FacebookSdk.isInitialized())
			callbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDestroy() {
		accessTokenTracker.stopTracking();
	}

	/**
	 * The type entry selects link or image content, and how 1 posts through ShareApi while how 2
	 * shows the dialog; any other how does nothing. A non-numeric type throws
	 * NumberFormatException.
	 */
	public void share(Map<String, String> data, int how) {
		final int type = Integer.parseInt(getOrDefault(data, "type", "0"));
		if(type == 0) {
			// Assume we won't get here
			return;
		}

		activity.runOnUiThread(() -> {
			if(type == 1) {
				FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						String res = "{\"postId\":" + JSONObject.quote(String.valueOf(result.getPostId())) + "}";
						onSharedSuccessWrapper(res);
					}

					@Override
					public void onCancel() {
						onSharedCancelWrapper();
					}

					@Override
					public void onError(FacebookException error) {
						onSharedFailedWrapper(error.toString());
					}
				};

				// Only non-empty fields are set on the builder.
				ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

				String data_link = getOrDefault(data, "link", "");
				if(data_link.length() > 0) {
					builder = builder.setContentUrl(Uri.parse(data_link));
				}

				String title = getOrDefault(data, "title", "");
				if(title.length() > 0) {
					builder = builder.setContentTitle(title);
				}

				String text = getOrDefault(data, "text", "");
				if(text.length() > 0) {
					builder = builder.setContentDescription(text);
				}

				String image = getOrDefault(data, "image", "");
				if(image.length() > 0) {
					builder = builder.setImageUrl(Uri.parse(image));
				}

				ShareLinkContent shareContent = builder.build();

				// Only the ShareApi path uses shareCallback; the dialog reports through the
				// callback registered on shareDialog in the constructor.
				if (how == 1) {
					ShareApi.share(shareContent, shareCallback);
				} else if (how == 2) {
					shareDialog.show(shareContent);
				}
			} else if(type == 2) {
				String image_name = getOrDefault(data, "image", "");
				// The image is tried as a filesystem path first, then as an app asset.
				Bitmap image = BitmapFactory.decodeFile(image_name);

				if (image == null) {
					image = getBitmapFromAsset(activity, image_name);
				}

				if (image == null) {
					// A missing image is reported as a failure, onShared(1, ...), before anything
					// is shown.
					onSharedFailedWrapper("Cannot find file :" + image_name);
					return;
				}

				SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image).build();
				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

				FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						String res = "{\"postId\":" + JSONObject.quote(String.valueOf(result.getPostId())) + "}";
						onSharedSuccessWrapper(res);
					}

					@Override
					public void onCancel() {
						onSharedCancelWrapper();
					}

					@Override
					public void onError(FacebookException error) {
						onSharedFailedWrapper(error.toString());
					}
				};

				if (how == 1) {
					ShareApi.share(content, shareCallback);
				} else if (how == 2) {
					shareDialog.show(content);
				}
			}
		});
	}

	/**
	 * A key present with a null value returns null, not def.
	 */
	private static <K, V> V getOrDefault(Map<K, V> map, K key, V def) {
		return map.containsKey(key) ? map.get(key) : def;
	}

	/**
	 * Strips a leading "assets/", so "assets/img/a.png" opens "img/a.png". Any failure is logged
	 * and returns null, and the stream is closed in finally either way.
	 */
	private static Bitmap getBitmapFromAsset(Activity activity, String strName) {
		AssetManager assetManager = activity.getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			if(strName.startsWith("assets/")) {
				strName = strName.substring(7);
			}
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (Exception e) {
			Log.e(TAG, "getBitmapFromAsset error", e);
		} finally {
			try {
				if (istr != null)
					istr.close();
			}
			catch(Exception e) {
				Log.e(TAG, "getBitmapFromAsset close is error", e);
			}
		}

		return bitmap;
	}

	@JavascriptInterface
	public void api(String path, String method, final String params, final String callback) throws JSONException {
		// Returns silently, with no page callback, when the SDK is not initialized.
		if(!FacebookSdk.isInitialized()) {
			Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
			return;
		}

		// params must be a JSON object; each entry goes into the request bundle as a string.
		Map<String, String> data = Utils.convertJsonToMap(params);
		Bundle parameters = new Bundle();
		for(Map.Entry<String, String> entry : data.entrySet()) {
			parameters.putString(entry.getKey(), entry.getValue());
		}

		HttpMethod facebookMethod = HttpMethod.GET;

		// Matching is exact and case-sensitive: "post" or anything other than POST or DELETE
		// becomes GET.
		if(method.equals("POST")) {
			facebookMethod = HttpMethod.POST;
		} else if(method.equals("DELETE")) {
			facebookMethod = HttpMethod.DELETE;
		}

		// Error code 0 means success and the raw response JSON is passed on (empty text when there
		// is none). Otherwise the page receives {"error":message,"code":n}.
		GraphRequest.Callback graphCallback = response -> {
			int code = 0;
			String error = "";
			if(response.getError() != null) {
				code = response.getError().getErrorCode();
				if(response.getError().getErrorMessage() != null) {
					error = response.getError().getErrorMessage().replace("java.net.SocketTimeoutException: ", "");
				}
			}

			String res = "";
			if(response.getJSONObject() != null) {
				res = response.getJSONObject().toString();
			}

			Log.d(TAG, "api response " + code + " " + error + " " + res);

			if(code == 0) {
				onAPIWrapper(callback, res);
			} else {
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("error", error);
				errorMap.put("code", String.valueOf(code));
				JSONObject obj = Utils.convertMapToJson(errorMap);
				onAPIWrapper(callback, obj.toString());
			}
		};

		Log.d(TAG, "api " + path + " " + facebookMethod);

		// Uses the token current at call time, which may be null.
		final GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
			path,
			parameters,
			facebookMethod,
				graphCallback
		);

		// Only the launch of executeAsync is posted to the UI thread.
		activity.runOnUiThread(() -> {
			request.executeAsync();
		});
	}

	@JavascriptInterface
	public boolean isLoggedIn() {
		return getAccessToken().length() > 0;
	}

	@JavascriptInterface
	public String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null ? accessToken.getToken() : "";
	}

	@JavascriptInterface
	public String getPermissionList() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null ? convertSetString2String(accessToken.getPermissions()) : "";
	}

	@JavascriptInterface
	public String getUserID() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null ? accessToken.getUserId() : "";
	}

	@JavascriptInterface
	public void enableDebug(boolean enable) {
		debug = enable;
		if(debug)
			FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
		else
			FacebookSdk.removeLoggingBehavior(LoggingBehavior.REQUESTS);
	}

	@JavascriptInterface
	public void logout() {
		LoginManager.getInstance().logOut();
	}

	@JavascriptInterface
	public String getSDKVersion() {
		return FacebookSdk.getSdkVersion();
	}

	@JavascriptInterface
	public boolean canPresent(Map<String, String> data) {
		final int type = Integer.parseInt(getOrDefault(data, "type", "0"));
		if(type == 0) {
			return false;
		} else if(type == 1) {
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(getOrDefault(data, "link", "")))
					.setContentTitle(getOrDefault(data, "title", ""))
					.setContentDescription(getOrDefault(data, "text", ""))
					.setImageUrl(Uri.parse(getOrDefault(data, "image", "")))
					.build();

			return shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC);
		} else if(type == 2) {
			String image_name = getOrDefault(data, "image", "");
			Bitmap image = BitmapFactory.decodeFile(image_name);
			if (image == null) {
				image = getBitmapFromAsset(activity, image_name);
			}

			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

			return shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC);
		}

		// Assume we won't get here
		return false;
	}

	@JavascriptInterface
	public void inviteFriendsWithInviteIds(String recipients, String title, String message) throws JSONException {
		GameRequestContent.Builder builder = new GameRequestContent.Builder()
				.setMessage(message)
				.setTitle(title);

		if(recipients != null) {
			JSONArray arr = new JSONArray(recipients);
			if (arr.length() != 0) {
				ArrayList<String> to = new ArrayList<>();
				for (int i = 0; i < arr.length(); i++) {
					to.add(arr.getString(i));
				}
				builder = builder.setRecipients(to);
			}
		}

		final GameRequestContent content = builder.build();

		// When the dialog cannot show the content, no onRequest callback is sent.
		runOnMainThread(() -> {
			if (requestDialog.canShow(content)) {
				requestDialog.show(content);
			}
		});
	}

	@JavascriptInterface
	public void setAppId(String appId) {
		// Changes the application id the SDK reads from then on.
		FacebookSdk.setApplicationId(appId);
	}

	@JavascriptInterface
	public String getAppId() {
		return FacebookSdk.getApplicationId();
	}

	private void logEvent(String name) {
		if(logger != null) {
			logger.logEvent(name);
		}
	}

	private void logEvent(String name, float value) {
		if(logger != null) {
			logger.logEvent(name, value);
		}
	}

	/**
	 * An empty set yields "" and a single item gets no comma.
	 */
	private String convertSetString2String(Set<String> set) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		for (String p : set) {
			if (!first) {
				stringBuilder.append(",");
			}
			first = false;
			stringBuilder.append(p);
		}
		return stringBuilder.toString();
	}

	private void onLoginWrapper(boolean success, String message) {
		// Messages are only the fixed words success, cancel and error, placed in single quotes
		// without escaping.
		postJavascript("telsaro.social.onLogin(" + (success ? CODE_OK : CODE_ERROR) + ", '" + message + "')");
	}

	private void onAPIWrapper(String callback, String params) {
		// The callback name is JSON-quoted, while params go through the inherited encode before
		// being wrapped in single quotes.
		postJavascript("telsaro.social.onApi(" + JSONObject.quote(callback) + ", '" + encode(params) + "')");
	}

	private void onFetchFriendsWrapper(boolean success, String data) {
		// success is written as a bare true or false literal and data as a quoted string.
		postJavascript("telsaro.social.onFetchFriends(" + success + ", " + JSONObject.quote(data) + ")");
	}

	final void onSharedSuccessWrapper(String data) {
		// onShared uses 0 for success with a JSON object, 1 for failure with a quoted message and
		// 2 for cancel with no payload; data here is inserted as raw JSON.
		postJavascript("telsaro.social.onShared(0, " + data + ")");
	}

	final void onSharedFailedWrapper(String data) {
		postJavascript("telsaro.social.onShared(1, " + JSONObject.quote(data) + ")");
	}

	final void onSharedCancelWrapper() {
		postJavascript("telsaro.social.onShared(2)");
	}

	private void onPermissionWrapper(boolean success, String data) {
		postJavascript("telsaro.social.onPermission(" + success + ", " + JSONObject.quote(data) + ")");
	}
}
