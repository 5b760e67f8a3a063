/*
 * Connects a WebView page to the Facebook Android SDK. Methods exposed to JavaScript under the
 * name "FacebookPlugin" handle login, analytics events, sharing, game requests and Graph API
 * calls. Results go back to the page asynchronously through postJavascript calls into
 * telsaro.social callbacks. The constructor registers the login, share and game-request callbacks
 * on one CallbackManager, and onActivityResult must feed that manager for any of them to fire.
 * Login state comes from the SDK's current access token; in instant-app mode it also needs an
 * instant game player id, which is fetched from the Graph API before onInit or onLogin is
 * reported.
 */
package com.telsaro.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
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

public class FacebookPlugin extends AndroidWebViewPlugin implements IFacebookPlugin {
    private static final String TAG = "FacebookPlugin";
    private boolean _userInfoRequested = false;
    /**
     * Stays true unless the string resource facebook_canvas equals "true". In instant mode
     * isLoggedIn also needs instantUserId, and the reported graphDomain is "gaming" instead of
     * "facebook".
     */
    private boolean instantApp = true;
    private boolean debug = true;
    /**
     * Read from the manifest meta-data in the constructor. isCurrentAccessTokenActive compares it
     * with the token's application id.
     */
    private String facebookApplicationId = "";
    private AppEventsLogger eventsLogger;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    /**
     * A snapshot taken at construction and used only for the startup log; every other method reads
     * AccessToken.getCurrentAccessToken() again.
     */
    private AccessToken accessToken;
    private ShareDialog shareDialog;
    private GameRequestDialog requestDialog;
    /**
     * Replaced by a new unit on each dialog call.
     */
    private FacebookShareUnit shareUnit;

    /**
     * Filled from the Graph response in initInstantUserId. Once non-empty it short-circuits later
     * fetches and is added to getAccessTokenData as instantUserID.
     */
    private String instantUserId;
    /**
     * Set by login to whether a token was already active. The login success callback then reports
     * only permission upgrades, because the token tracker reports new sessions.
     */
    private boolean requestingPermissions;

    public FacebookPlugin(WebView web, BaseAppActivity activity) {
        super(web, activity);

        // Makes every @JavascriptInterface method of this object callable from the page as
        // FacebookPlugin.<method>.
        web.addJavascriptInterface(this, "FacebookPlugin");
        eventsLogger = AppEventsLogger.newLogger(activity);
        // One manager is shared by the login, share and game-request callbacks, so
        // onActivityResult routes results for all three.
        callbackManager = CallbackManager.Factory.create();

        if (TextUtils.equals("true", activity.getStringResourceByName("facebook_canvas"))) {
            instantApp = false;
        }

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A new session is reported by the token tracker, more permissions for an active one here
                if (requestingPermissions) {
                    onLogin();
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error both go through onLogin, which reports CODE_ERROR unless the
                // user is still logged in.
                onLogin();
            }

            @Override
            public void onError(FacebookException exception) {
                onLogin();
            }
        });
        // The dialogs are built on the main thread. share, canPresent and
        // inviteFriendsWithInviteIds use shareDialog and requestDialog, so they depend on this
        // block having run.
        runOnMainThread(() -> {
            shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    String postId = result.getPostId();
                    String data = "{\"postId\":\"" + postId + "\"}";
                    onSharedSuccessWrapper(data);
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
                    // The result code is passed to the page's telsaro.social.onRequest by
                    // onInviteFriendsWithInviteIdsResult.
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

        // Stopped in onDestroy.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "onCurrentAccessTokenChanged: oldAccessToken - "
                        + oldAccessToken + ", currentAccessToken - " + currentAccessToken);
                boolean oldActive = oldAccessToken != null && !oldAccessToken.isExpired();
                boolean currentActive = currentAccessToken != null && !currentAccessToken.isExpired();
                Log.d(TAG, "onCurrentAccessTokenChanged: oldActive - " + oldActive + ", currentActive - " + currentActive);
                // Only a change from inactive to active reports a login. A refresh where both
                // tokens are active does nothing, and so does a change from active to inactive
                // such as logout.
                if (!oldActive && currentActive) {
                    onLogin();
                }
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();
        facebookApplicationId = activity.getMetaData("com.facebook.sdk.ApplicationId");
        Log.d(TAG, new StringBuilder()
                .append("accessToken ")
                .append(accessToken != null ? "expires - " + accessToken.getExpires() + " " + accessToken : "undefined")
                .toString());
        Log.d(TAG, "facebookApplicationId " + facebookApplicationId);
    }

    public void onInviteFriendsWithInviteIdsResult(final int result) {
        // result is one of CODE_OK, CODE_CANCEL or CODE_ERROR, set by the requestDialog callback.
        postJavascript("telsaro.social.onRequest(" + result + ")");
    }

    @JavascriptInterface
    public void init() {
        Log.d(TAG, "init");
        initAuthDetails(() -> {
            Map<String, Object> data = getAccessTokenData();
            String dataString = Utils.convertMapToJson(data).toString();
            Log.d(TAG, "init - " + dataString);
            postJavascript("telsaro.social.onInit('" + encode(dataString) + "')");
        });
    }

    /**
     * Shared by the login callbacks and the token tracker. It always posts a status and the token
     * data, even on cancel or error.
     */
    private void onLogin() {
        Log.d(TAG, "onLogin");

        initAuthDetails(() -> {
            Map<String, Object> data = getAccessTokenData();
            String dataString = Utils.convertMapToJson(data).toString();
            // Because status comes from isLoggedIn, an instant-mode session with a valid token but
            // no fetched player id is still reported as CODE_ERROR.
            int status = isLoggedIn() ? CODE_OK : CODE_ERROR;
            Log.d(TAG, "onLogin - " + status + " - " + dataString);
            postJavascript("telsaro.social.onLogin(" + status + ", '" + encode(dataString) + "')");
        });
    }

    /**
     * The runnable runs at once when there is no active token or the app is not instant. Otherwise
     * it runs from initInstantUserId, possibly after a Graph request returns on another callback.
     */
    private void initAuthDetails(Runnable runnable) {
        Log.d(TAG, "initAuthDetails");
        if (isCurrentAccessTokenActive() && instantApp) {
            initInstantUserId(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Returns false for a missing or expired token. It also ends the session when the manifest app
     * id and the token's app id are both non-empty and differ. For example, manifest "A" and token
     * "B" expire the token and return false, so any getter that calls this can log the user out.
     */
    private boolean isCurrentAccessTokenActive() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            return false;
        }

        if (!TextUtils.isEmpty(facebookApplicationId)
                && !TextUtils.isEmpty(accessToken.getApplicationId())
                && !TextUtils.equals(facebookApplicationId, accessToken.getApplicationId())) {
            Log.d(TAG, "isAccessTokenActive expire invalid application token, facebookApplicationId - "
                            + facebookApplicationId + ", token.getApplicationId - "+ accessToken.getApplicationId());
            AccessToken.expireCurrentAccessToken();
            return false;
        }
        return true;
    }

    /**
     * Returns an empty map when there is no active token and no instant id. Otherwise it holds
     * accessToken, userID and graphDomain for an active token, plus instantUserID once that id is
     * known.
     */
    private Map<String, Object> getAccessTokenData() {
        HashMap<String, Object> res = new HashMap<>();
        // The token is read before the activity check, which may expire it, but the map is filled
        // only when the check passes.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (isCurrentAccessTokenActive()) {
            res.put("accessToken", accessToken.getToken());
            res.put("userID", accessToken.getUserId());
            res.put("graphDomain", instantApp ? "gaming" : "facebook");
            Log.d(TAG, "accessToken getExpires" + accessToken.getExpires());
        }
        if (!TextUtils.isEmpty(instantUserId)) {
            res.put("instantUserID", instantUserId);
        }
        return res;
    }

    @JavascriptInterface
    public void logPurchase(float value, String currencyCode) {
        if (eventsLogger != null) {
            try {
                eventsLogger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance(currencyCode));
                Log.d(TAG, "logPurchase success " + value + " " + currencyCode);
            } catch (Exception e) {
                Log.e(TAG, "logPurchase error", e);
            }
        }
    }

    @JavascriptInterface
    public void logEventsBatch(final String eventsString) throws JSONException {
        JSONArray events = new JSONArray(eventsString);
        Log.d(TAG, "logEventsBatch " + events.length() + " length");
        for (int i = 0; i < events.length(); ++i) {
            JSONObject event = events.getJSONObject(i);
            String eventName = event.getString("name");
            double eventValue = 1.0d;

            Bundle bundle = new Bundle();
            if (event.has("params")) {
                JSONObject params = event.getJSONObject("params");
                if (params.has("value")) {
                    eventValue = params.getDouble("value");
                }
                Iterator<String> keys = params.keys();

                while( keys.hasNext() ){
                    String key = keys.next();
                    if (!"value".equals(key)) {
                        bundle.putString(key, params.getString(key));
                    }
                }

            }
            Log.d(TAG, "logEvent - " + eventName + " value - " + eventValue + " bundle - " + bundle);
            eventsLogger.logEvent(eventName, eventValue, bundle);
        }
    }

    @JavascriptInterface
    public void dialog(final String dataString) throws JSONException {
        Log.d(TAG, "Dialog data: " + dataString);
        HashMap<String, String> data = Utils.convertJsonToMap(dataString);
        shareUnit = new FacebookShareUnit(this);
        shareUnit.shareDialog(data);
    }

    @JavascriptInterface
    public void login(String scopes) {
        if (scopes.length() <= 0) {
            return;
        }
        if (!isLoggedIn()) {
            Log.d(TAG, "Login with permissions: '" + scopes + "'");
        } else {
            Log.d(TAG, "Requesting permissions: '" + scopes + "'");
        }
        // Read by the login success callback, which runs later.
        requestingPermissions = isCurrentAccessTokenActive();

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(scopes.split(",")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this guard, results would reach the callback manager before the SDK is ready.
        if (FacebookSdk.isInitialized()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Without this, the tracker keeps delivering token changes after the activity is gone.
        accessTokenTracker.stopTracking();
    }

    /**
     * Sets the "type" entry of a share map, checks or requires login, then calls the enclosing
     * plugin's share with mode 1 (direct post via ShareApi) or mode 2 (ShareDialog).
     */
    public class FacebookShareUnit {
        private int shareType;
        private Map<String,String> shareInfo;
        private FacebookPlugin fb;

        public FacebookShareUnit(FacebookPlugin fb)
        {
            this.fb = fb;
        }

        /**
         * Posts directly only when logged in. Otherwise it records shareType 1 and returns false
         * without prompting a login.
         */
        public boolean share(Map<String,String> shareInfo) {
            if(fb.isLoggedIn()) {
                return shareRequest(shareInfo);
            } else {
                shareType = 1;
                return false;
            }
        }
        /**
         * The type has to be set before canPresent, because canPresent returns false for type 0 or
         * a missing type.
         */
        public boolean shareDialog(Map<String,String> shareInfo)
        {
            setShareTypeAuto(shareInfo);
            if (fb.canPresent(shareInfo)) {
                return shareDialogRequest(shareInfo);
            } else {
                return false;
            }
        }

        private boolean shareRequest(Map<String,String> shareInfo)
        {
            if(shareInfo == null) return false;
            // Clears state left by any earlier request before the type is recomputed.
            this.shareInfo = null;
            shareType = 0;

            // Runs again on the same map, so the type set by shareDialog is overwritten with the
            // same result.
            setShareTypeAuto(shareInfo);
            fb.share(shareInfo, 1);
            return true;
        }
        private boolean shareDialogRequest(Map<String,String> shareInfo)
        {
            if(shareInfo == null) return false;
            this.shareInfo = null;
            shareType = 0;

            setShareTypeAuto(shareInfo);
            fb.share(shareInfo, 2);
            return true;
        }

        // A non-http image path means a photo share, otherwise a link share
        private void setShareTypeAuto(Map<String,String> shareInfo)
        {
            String image = getOrDefault(shareInfo, "image", "");
            if( (image.length() > 0 && image.length() <= 5 )
                    || (image.length() > 5 && "http".compareToIgnoreCase( image.substring(0,4) ) != 0))
            {
                shareInfo.put("type", "2");
            } else {
                shareInfo.put("type", "1");
            }
        }
    };

    public void share(final Map<String,String> data, final int isDialog) {
        // A missing "type" gives 0, which returns silently. A non-numeric type throws
        // NumberFormatException. An isDialog value other than 1 or 2 builds the content but shows
        // nothing.
        final int type = Integer.parseInt(getOrDefault(data, "type","0"));
        if (type == 0) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (type == 1) {
                final ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                final String link = getOrDefault(data, "link", "");
                // An empty link leaves the content URL unset.
                if (link.length() > 0) {
                    builder.setContentUrl(Uri.parse(link));
                }

                ShareLinkContent content = builder.build();
                if (isDialog == 1) {
                    ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            String postId = result.getPostId();
                            String data = "{\"postId\":\"" + postId + "\"}";
                            onSharedSuccessWrapper(data);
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
                } else if (isDialog == 2) {
                    shareDialog.show(content);
                }
            } else if (type == 2) {
                final String image = getOrDefault(data,"image", "");
                // A filesystem path is tried first, then the same string as an asset path.
                Bitmap imageBitmap = BitmapFactory.decodeFile(image);
                if (imageBitmap == null) {
                    imageBitmap = getBitmapFromAsset(activity, image);
                }
                if (imageBitmap == null) {
                    // The failure is reported as onShared(1, ...) and no share is attempted.
                    onSharedFailedWrapper("Cannot find file :" + image);
                    return;
                }
                final SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(imageBitmap)
                        .build();
                final SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                if (isDialog == 1) {
                    ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            String postId = result.getPostId();
                            String data = "{\"postId\":\"" + postId + "\"}";
                            onSharedSuccessWrapper(data);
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
                } else if (isDialog == 2) {
                    shareDialog.show(content);
                }
            }
        });
    }
    /**
     * Checks for the key rather than a null value, so a key mapped to null returns null, not the
     * default.
     */
    private static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * Returns null on any open or decode failure, which callers treat as not found. For example
     * "assets/img/a.png" is opened as "img/a.png".
     */
    private static Bitmap getBitmapFromAsset(Activity activity, String filePath) {
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = activity.getAssets();
            // asset paths are opened relative to the assets folder
            if (filePath.startsWith("assets/")) {
                filePath = filePath.substring(7);
            }
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromAsset error", e);
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (Exception e2) {
                    Log.e(TAG, "getBitmapFromAsset close is error", e2);
                }
            }
        }
        return bitmap;
    }

    @JavascriptInterface
    public void  api(final String path, final String method, final String paramsString, final String callback) throws JSONException {
        if (!FacebookSdk.isInitialized()) {
            Log.e(TAG, "api: call FacebookSdk.sdkInitialize(); first");
            return;
        }
        Map<String, String> params = Utils.convertJsonToMap(paramsString);

        Bundle facebookParams = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            facebookParams.putString(entry.getKey(), entry.getValue());
        }
        HttpMethod facebookMethod = HttpMethod.GET;
        if (method.equals("POST")) {
            facebookMethod = HttpMethod.POST;
        } else if (method.equals("DELETE")) {
            facebookMethod = HttpMethod.DELETE;
        }
        GraphRequest.Callback graphCallback = response -> {
            FacebookRequestError error = response.getError();
            int errorCode = 0;
            String description = "";
            String result = "";
            if (error != null) {
                errorCode = error.getErrorCode();
                if (error.getErrorMessage() != null) {
                    // Strips the socket timeout prefix so the page gets only the message text.
                    description = error.getErrorMessage().
                            replace("java.net.SocketTimeoutException: ", "");
                }
            }
            if (response.getJSONObject() != null) {
                result = response.getJSONObject().toString();
            }
            Log.d(TAG, "api response " + errorCode + " " + description + " " + result);
            // Error code 0 means no error object was returned.
            if (errorCode == 0) {
                onAPIWrapper(callback, result);
            } else {
                HashMap<String, Object> errorInfo = new HashMap<>();
                errorInfo.put("error", description);
                errorInfo.put("code", String.valueOf(errorCode));

                String errorMap = Utils.convertMapToJson(errorInfo).toString();
                onAPIWrapper(callback, errorMap);
            }
        };

        Log.d(TAG, "api " + path + " " + facebookMethod);

        // The current token may be null, in which case the request is sent without one.
        final GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), path,
                facebookParams, facebookMethod, graphCallback);
        activity.runOnUiThread(() -> graphRequest.executeAsync());
    }

    /**
     * A cached id, or an SDK that is not initialized, runs the callback at once. Otherwise the
     * callback runs once the Graph response has been handled, and the id is stored only when the
     * response has no error and has the field.
     */
    private void initInstantUserId(final Runnable callback) {
        Log.d(TAG, "initInstantUserId");
        if (!TextUtils.isEmpty(instantUserId)) {
            Log.d(TAG, "initInstantUserId already - " + instantUserId);
            callback.run();
            return;
        }

        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "initInstantUserId call FacebookSdk.sdkInitialize() first");
            callback.run();
            return;
        }

        GraphRequest.Callback requestCallback = response -> {
            Log.d(TAG, "initInstantUserId - " + response.getRawResponse());
            JSONObject result = response.getJSONObject();
            try {
                if (response.getError() == null && result.has("instant_game_player_id")) {
                    instantUserId = result.getString("instant_game_player_id");
                }
            } catch (JSONException e) {
                Log.d(TAG, "initInstantUserId error - " + e.getMessage(), e);
            }

            callback.run();
        };
        Bundle parameters = new Bundle();
        final GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me?fields=instant_game_player_id", parameters, HttpMethod.GET, requestCallback);
        activity.runOnUiThread(() -> graphRequest.executeAsync());
    }

    @JavascriptInterface
    public boolean isLoggedIn() {
        if (!isCurrentAccessTokenActive()) {
            return false;
        }
        return !instantApp || !TextUtils.isEmpty(instantUserId);
    }

    @JavascriptInterface
    public String getAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (isCurrentAccessTokenActive()) {
            return accessToken.getToken();
        }
        return "";
    }

    @JavascriptInterface
    public String getPermissionList() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? convertSetString2String(accessToken.getPermissions()) : "";
    }

    @JavascriptInterface
    public String getUserID() {
        AccessToken accessToken =  AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getUserId() : "";
    }

    @JavascriptInterface
    public void enableDebug(boolean enable) {
        this.debug = enable;
        if( enable ) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.REQUESTS);
        }
    }

    @JavascriptInterface
    public void logout() {
        // Logout is a change from active to inactive, which the tracker ignores, so no onLogin is
        // posted.
        LoginManager.getInstance().logOut();
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    @JavascriptInterface
    public boolean canPresent(Map<String,String> data)
    {
        final int type = Integer.parseInt(getOrDefault(data, "type","0"));

        if( type == 0 )
            return false;

        boolean res = false;

        if( type == 1 ) {
            final ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(getOrDefault(data, "link", "")));
            ShareLinkContent sharecontent = builder.build();
            res = shareDialog.canShow(sharecontent, ShareDialog.Mode.AUTOMATIC);
        } else if( type == 2 ) {
            final String image = getOrDefault(data,"image", "");
            Bitmap imageBitmap = BitmapFactory.decodeFile(image);
            if (imageBitmap == null) {
                imageBitmap = getBitmapFromAsset(activity, image);
            }
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(imageBitmap)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            res = shareDialog.canShow(content, ShareDialog.Mode.AUTOMATIC);
        }

        return res;
    }

    @JavascriptInterface
    public void inviteFriendsWithInviteIds(String recipientsStr, final String title, final String message) throws JSONException {
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title);

        if( recipientsStr != null ) {
            JSONArray array = new JSONArray(recipientsStr);
            if (array.length() != 0) {
                ArrayList<String> recipients = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    recipients.add(array.getString(i));
                }

                builder.setRecipients(recipients);
            }
        }

        final GameRequestContent content = builder.build();
        runOnMainThread(() -> {
            if(requestDialog.canShow(content)) {
                requestDialog.show(content);
            }
        });
    }

    @JavascriptInterface
    public void setAppId(String id) {
        // Changes the SDK's application id, but facebookApplicationId, used for token validation,
        // keeps its manifest value.
        FacebookSdk.setApplicationId(id);
    }

    @JavascriptInterface
    public String getAppId() {
        return FacebookSdk.getApplicationId();
    }

    private void logEvent(final String eventName) {
        if (eventsLogger != null) {
            eventsLogger.logEvent(eventName);
        }
    }

    private void logEvent(final String eventName, final float value) {
        if (eventsLogger != null) {
            eventsLogger.logEvent(eventName, value);
        }
    }

    private String convertSetString2String(Set<String> strings) {
        // For example {"email","public_profile"} becomes "email,public_profile" in the set's
        // iteration order; an empty set gives "".
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String s : strings) {
            if (i > 0) {
                builder.append(",");
            }
            i++;
            builder.append(s);
        }
        return builder.toString();
    }

    private void onAPIWrapper(String callback, String data) {
        // data is encoded before it goes inside the single-quoted JS string. callback is inserted
        // as given.
        postJavascript("telsaro.social.onApi('" + callback + "', '" + encode(data) + "')");
    }
    private void onFetchFriendsWrapper(boolean success, String data) {
        postJavascript("telsaro.social.onFetchFriends(" + success + ", '" + data + "')");
    }
    private void onSharedSuccessWrapper(String data) {
        // data is inserted as a JS object literal, not a quoted string.
        postJavascript("telsaro.social.onShared(0, " + data + ")");
    }
    private void onSharedFailedWrapper(String error) {
        // JSONObject.quote turns the message into a valid quoted literal.
        postJavascript("telsaro.social.onShared(1, " + JSONObject.quote(error) + ")");
    }
    private void onSharedCancelWrapper() {
        // onShared codes: 0 success, 1 failure, 2 cancel.
        postJavascript("telsaro.social.onShared(2)");
    }
    private void onPermissionWrapper(boolean success, String data) {
        postJavascript("telsaro.social.onPermission(" + success + ", '" + data + "')");
    }
}
