/*
 * Connects Google Sign-In to the page running in the WebView. The constructor builds the sign-in
 * options, adding an ID-token request when the activity supplies a web client id resource. init()
 * and refresh() try a silent sign-in, and each outcome ends by posting telsaro.social.onInit when
 * this provider is the one initialising. login() starts the interactive sign-in activity, whose
 * result must be passed into onActivityResult. Both paths store userID and accessToken, which
 * isLoggedIn and the getters read.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AndroidSocialPlugin.class.getSimpleName();

    /**
     * Volatile because task callbacks write these fields while JavaScript bridge calls read them;
     * an empty string means signed out.
     */
    private volatile String userID = "";
    /**
     * Holds the account's ID token, not an OAuth access token, so it is null unless requestIdToken
     * was configured.
     */
    private volatile String accessToken = "";
    private GoogleSignInOptions gso;
    private GoogleSignInClient client;
    /**
     * Matches the interactive sign-in result in onActivityResult; other request codes are ignored
     * there.
     */
    private static final int RC_SIGN_IN = 1001;

    public AndroidSocialPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // -1 means the activity has no client id resource; without requestIdToken, getIdToken()
        // returns null and isLoggedIn() stays false after sign-in.
        if (activity.getAuthWebClientId() != -1) {
            builder = builder.requestIdToken(activity.getString(activity.getAuthWebClientId()));
        }
        gso = builder.build();

        client = GoogleSignIn.getClient(activity, gso);
    }

    @JavascriptInterface
    public void refresh() {
        // With no stored account there is nothing to refresh silently, so the page is told that
        // initialisation ended and the user fields are left unchanged.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            Log.d(TAG, "refresh - not logged in");
            // The guard calls onInit only when the page is waiting on this provider's code.
            postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                    "    telsaro.social.onInit();" +
                    "}");
            return;
        }

        OnCompleteListener<GoogleSignInAccount> onCompleteListener = new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                // A failed or cancelled task is handled by its own listener below
                if (!task.isSuccessful()) {
                    return;
                }
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    Log.d(TAG, "refresh.onComplete - idToken received");

                    // Fills userID and accessToken from the account before the page is notified.
                    handleGoogleSignInAccount(account);
                } catch (ApiException e) {
                    Log.e(TAG, "refresh.onComplete - failed code=" + e.getStatusCode(), e);
                }
                // A successful sign-in ends initialisation here.
                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                        "    telsaro.social.onInit();" +
                        "}");
            }
        };

        OnCanceledListener onCanceledListener = new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "refresh.onCanceled");
                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                        "    telsaro.social.onInit();" +
                        "}");
            }
        };

        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "refresh.onFailure", e);
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    // These two statuses mean the stored account can no longer sign in silently;
                    // signing out clears it, so the next refresh takes the no-account path.
                    if (statusCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED ||
                            statusCode == GoogleSignInStatusCodes.INVALID_ACCOUNT) {
                        signOut();
                    }
                }

                // Any failure leaves the plugin signed out, whatever the status code.
                userID = "";
                accessToken = "";

                postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                        "    telsaro.social.onInit();" +
                        "}");
            }
        };


        // silentSignIn can return a task that has already succeeded; that result is handled at
        // once, otherwise the listeners wait for the outcome.
        Task<GoogleSignInAccount> task = client.silentSignIn();
        if (task.isSuccessful()) {
            // There's immediate result available.
            onCompleteListener.onComplete(task);
        } else {
            // There's no immediate result ready, waits for the async callback.
            task.addOnCompleteListener(activity, onCompleteListener)
                    .addOnCanceledListener(onCanceledListener)
                    .addOnFailureListener(onFailureListener);
        }
    }

    @JavascriptInterface
    public void init() {
        refresh();
    }

    /**
     * Only signs the Google client out; userID and accessToken are left as they are.
     */
    public void signOut() {
        Log.d(TAG, "signOut start");
        Task<Void> task = client.signOut();
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut sync successful");
            return;
        }

        task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "signOut onComplete successful");
            }
        })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.d(TAG, "signOut onCanceled");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "signOut onFailure", e);
            }
        });
    }

    @JavascriptInterface
    public boolean isLoggedIn() {
        // Both values must be non-empty, and TextUtils.isEmpty also treats null as empty, so an
        // account without an ID token counts as not logged in.
        boolean isLoggedIn = (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken));
        Log.d(TAG, "isLoggedIn - " + isLoggedIn);
        return isLoggedIn;
    }

    @JavascriptInterface
    public String getAccessToken() {
        Log.d(TAG, "getAccessToken");
        return accessToken;
    }

    @JavascriptInterface
    public String getUserID() {
        Log.d(TAG, "getUserID - " + userID);
        return userID;
    }

    @JavascriptInterface
    public void login() {
        Log.d(TAG, "login");
        Intent signInIntent = client.getSignInIntent();
        // The outcome arrives through the activity's onActivityResult and reaches this plugin only
        // if the activity passes it to onActivityResult below.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @JavascriptInterface
    public String aboutMe() throws JSONException {
        JSONObject aboutMeJson = new JSONObject();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                aboutMeJson.put("id", account.getId());
            }

            if (account.getDisplayName() != null) {
                // The full display name is used for both first_name and name.
                aboutMeJson.put("first_name", account.getDisplayName());
                aboutMeJson.put("name", account.getDisplayName());
            }

            if (account.getPhotoUrl() != null) {
                JSONObject pictureJson = new JSONObject();
                aboutMeJson.put("picture", pictureJson);
                JSONObject dataJson = new JSONObject();
                pictureJson.put("data", dataJson);
                // The photo URL is encoded here, and then the whole JSON string is encoded again
                // on return.
                dataJson.put("url", encode(account.getPhotoUrl().toString()));
            }
        }

        String aboutMe = aboutMeJson.toString();
        Log.d(TAG, "aboutMe - " + aboutMe);
        return encode(aboutMe);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled, which the
            // catch reports as onLogin(1).
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult idToken received");

            handleGoogleSignInAccount(account);

            // onLogin(0) means success and onLogin(1) failure; a sign-in that returns an account
            // without an ID token still reports 1.
            if (isLoggedIn()) {
                postJavascript("telsaro.social.onLogin(0)");
            } else {
                postJavascript("telsaro.social.onLogin(1)");
            }

        } catch (ApiException e) {
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
            postJavascript("telsaro.social.onLogin(1)");
        }
    }

    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        // Both fields are reset first, so a null account leaves the plugin signed out.
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }
}
