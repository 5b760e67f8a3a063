/*
 * Bridges Google Sign-In to page script. The page calls init or refresh to restore a session
 * silently, calls login to open the sign-in screen, and reads the cached user ID, ID token and
 * profile through getter methods. Sign-in results land in userID and accessToken through
 * handleGoogleSignInAccount, whether they come from silent sign-in or from the activity result
 * that AndroidAppActivity forwards. Each refresh path ends by posting telsaro.social.onInit, and
 * an interactive login reports onLogin(0) on success or onLogin(1) on failure.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AndroidSocialPlugin.class.getSimpleName();

    /**
     * Request code matched in onActivityResult, because the activity forwards every result to this
     * plugin.
     */
    private static final int RC_SIGN_IN = 1001;

    private GoogleSignInClient client;
    private GoogleSignInOptions gso;
    /**
     * Volatile because sign-in callbacks write these fields while script bridge calls, which
     * WebView runs off the main thread, read them; an empty string means signed out.
     */
    private volatile String userID = "";
    private volatile String accessToken = "";

    public AndroidSocialPlugin(WebView webView, AndroidAppActivity activity) {
        super(webView, activity);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The ID token is requested only when this string resource is non-empty; otherwise
        // getIdToken returns null, accessToken stays null and isLoggedIn reports false.
        String webClientId = activity.getStringResourceByName("auth_web_client_id");
        if (!TextUtils.isEmpty(webClientId)) {
            builder = builder.requestIdToken(webClientId);
        }
        gso = builder.build();
        client = GoogleSignIn.getClient(activity, gso);
    }

    @JavascriptInterface
    public void refresh() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        // With no stored account there is nothing to restore, so the page is told at once that
        // initialisation is over.
        if (account == null) {
            Log.d(TAG, "refresh - not logged in");
            // The guard makes onInit fire only while the page is initialising this provider, so a
            // later refresh does not repeat it.
            postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                    "    telsaro.social.onInit();" +
                    "}");
        } else {
            OnCompleteListener<GoogleSignInAccount> onCompleteListener = new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // A failed or cancelled task is handled by its own listener below
                    if (!task.isSuccessful()) {
                        return;
                    }
                    // onInit is posted even when getResult throws, since the catch only logs the
                    // error.
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);

                        Log.d(TAG, "refresh.onComplete");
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
                        // Sign-in required or invalid account: drop the stale session
                        if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED ||
                                statusCode == CommonStatusCodes.INVALID_ACCOUNT) {
                            signOut();
                        }
                    }

                    // Cleared here because signOut does not touch these fields, and onInit is
                    // still posted so the page is not left waiting.
                    userID = "";
                    accessToken = "";
                    postJavascript("if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {" +
                            "    telsaro.social.onInit();" +
                            "}");
                }
            };

            // A task that has already succeeded is handled inline; otherwise the three listeners
            // are attached, and only the completion listener is tied to the activity's lifecycle.
            Task<GoogleSignInAccount> task = client.silentSignIn();
            if (task.isSuccessful()) {
                onCompleteListener.onComplete(task);
            } else {
                task.addOnCompleteListener(activity, onCompleteListener)
                        .addOnCanceledListener(onCanceledListener)
                        .addOnFailureListener(onFailureListener);
            }
        }
    }

    @JavascriptInterface
    public void init() {
        refresh();
    }

    /**
     * Called from the failure path of refresh; it only logs the outcome and leaves userID and
     * accessToken for the caller to clear.
     */
    public void signOut() {
        Log.d(TAG, "signOut start");

        Task<Void> task = client.signOut();
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut sync successful");
        } else {
            task.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d(TAG, "signOut onComplete successful");
                }
            }).addOnCanceledListener(new OnCanceledListener() {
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
    }

    @JavascriptInterface
    public boolean isLoggedIn() {
        // Both values must be non-empty, so a signed-in account without an ID token (for example
        // id 123 with a null token) counts as logged out.
        boolean isLoggedIn = !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
        Log.d(TAG, "isLoggedIn - " + isLoggedIn);
        return isLoggedIn;
    }

    @JavascriptInterface
    public String getAccessToken() {
        Log.d(TAG, "getAccessToken");
        // Holds the Google ID token set in handleGoogleSignInAccount, or an empty string when
        // signed out.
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
        // The result comes back through the activity's onActivityResult, which AndroidAppActivity
        // forwards to this plugin.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @JavascriptInterface
    public String aboutMe() throws JSONException {
        // Stays empty when no account is stored, so the method returns the encoded form of {}.
        JSONObject jsonObject = new JSONObject();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                jsonObject.put("id" , account.getId());
            }
            if (account.getEmail() != null) {
                jsonObject.put("email" , account.getEmail());
            }
            // The display name fills both first_name and name, and the photo URL is nested as
            // picture.data.url.
            if (account.getDisplayName() != null) {
                jsonObject.put("first_name" , account.getDisplayName());
                jsonObject.put("name" , account.getDisplayName());
            }
            if (account.getPhotoUrl() != null) {
                JSONObject data = new JSONObject();
                jsonObject.put("picture", data);

                JSONObject url = new JSONObject();
                data.put("data", url);
                // The URL passes through encode on its own here, and again as part of the whole
                // JSON string at the end.
                url.put("url", encode(account.getPhotoUrl().toString()));
            }
        }

        String result = jsonObject.toString();
        Log.d(TAG, "aboutMe - " + result);
        return encode(result);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + " resultCode - " + resultCode);
        // Other request codes belong to other plugins and are ignored.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Reports onLogin(0) only when the account yields both an ID and an ID token; a sign-in
     * without a token, or an ApiException, reports onLogin(1).
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult");

            handleGoogleSignInAccount(account);
            if (isLoggedIn()) {
                postJavascript("telsaro.social.onLogin(0)");
            } else {
                postJavascript("telsaro.social.onLogin(1)");
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
            postJavascript("telsaro.social.onLogin(1)");
        }
    }

    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        // Reset first so that a null account leaves the plugin signed out.
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }

}
