// Stand-in for Google Sign-In: Google accounts are those in the device's AccountManager (none unless a test
// adds one: test-only putAccountOnDevice(Context, id, email, displayName, photoUrl)); the sign-in is kept in app prefs.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {

    private static final String TAG = "GoogleSignIn";
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "com.google.android.gms.auth.api.signin";
    private static final String KEY_ACCOUNT = "signedInAccount";
    private static final String DATA_ID = "id";
    private static final String DATA_DISPLAY_NAME = "displayName";
    private static final String DATA_PHOTO_URL = "photoUrl";
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The client whose sign-in screen is open, until its result is read. */
    private static GoogleSignInClient pendingSignIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        Log.d(TAG, "getClient " + options);
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String json = prefs(context).getString(KEY_ACCOUNT, null);
        GoogleSignInAccount account = json == null ? null : GoogleSignInAccount.fromJson(json);
        Log.d(TAG, "getLastSignedInAccount " + account);
        return account;
    }

    /**
     * The result of the sign-in screen opened with GoogleSignInClient.getSignInIntent: the device's
     * Google account if it has one (the user picks the first), else cancelled (status 12501).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Log.d(TAG, "getSignedInAccountFromIntent " + data);
        // The data intent is never read, unlike in the real call. The result comes from the client
        // that getSignInIntent remembered, so a second call finds none and reports cancelled.
        GoogleSignInClient client;
        synchronized (GoogleSignIn.class) {
            client = pendingSignIn;
            pendingSignIn = null;
        }
        GoogleSignInAccount account = null;
        if (client != null) {
            Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
                account = signIn(client.getContext(), accounts[0].name, client.getOptions());
            }
        }
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(account);
    }

    /**
     * Test use only: puts a Google account on the device (the device's AccountManager), as a user
     * would in the system settings. photoUrl may be null.
     */
    public static void putAccountOnDevice(Context context, String id, String email, String displayName, String photoUrl) {
        Bundle data = new Bundle();
        data.putString(DATA_ID, id);
        data.putString(DATA_DISPLAY_NAME, displayName);
        if (photoUrl != null) {
            data.putString(DATA_PHOTO_URL, photoUrl);
        }
        AccountManager.get(context).addAccountExplicitly(new Account(email, ACCOUNT_TYPE), null, data);
    }

    static synchronized void startSignIn(GoogleSignInClient client) {
        pendingSignIn = client;
    }

    /**
     * Signs the device account with this email in to the app and remembers it; null if the device
     * has no such account.
     */
    static GoogleSignInAccount signIn(Context context, String email, GoogleSignInOptions options) {
        AccountManager manager = AccountManager.get(context);
        for (Account a : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (!a.name.equals(email)) {
                continue;
            }
            String id = manager.getUserData(a, DATA_ID);
            String displayName = manager.getUserData(a, DATA_DISPLAY_NAME);
            String photo = manager.getUserData(a, DATA_PHOTO_URL);
            String clientId = options.getServerClientId();
            String idToken = clientId == null || clientId.isEmpty()
                    ? null : idToken(clientId, id, email, displayName, photo);
            GoogleSignInAccount account = new GoogleSignInAccount(id, idToken, email, displayName,
                    photo == null ? null : Uri.parse(photo));
            prefs(context).edit().putString(KEY_ACCOUNT, account.toJson()).apply();
            Log.d(TAG, "signed in " + account);
            return account;
        }
        return null;
    }

    static void clearSignedInAccount(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** An OpenID Connect id token for the client id; unsigned, as there is no Google server here. */
    private static String idToken(String clientId, String id, String email, String name, String picture) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", clientId)
                    .put("azp", clientId)
                    .putOpt("sub", id)
                    .putOpt("email", email)
                    .putOpt("name", name)
                    .putOpt("picture", picture)
                    .put("iat", now)
                    .put("exp", now + 3600);
            // The signature part stays empty, so a server that checks it against Google's keys
            // rejects the token. exp is iat plus 3600, one hour.
            return base64(header.toString()) + "." + base64(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
