// Stand-in for the Facebook Android SDK: AccessToken. There is no Facebook session here, so the current token is null
// until a test sets one with setCurrentAccessToken (the test-state method); it is kept in the app's shared preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static final String TAG = "AccessToken";
    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String PREFS_KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    /** A token as Facebook login hands out; a null expiry date means it does not expire. */
    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions, Date expires) {
        if (token == null || token.isEmpty() || applicationId == null || applicationId.isEmpty()
                || userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("token, applicationId and userId must not be empty");
        }
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions != null ? new LinkedHashSet<>(permissions) : new LinkedHashSet<>());
        this.expires = expires != null ? new Date(expires.getTime()) : new Date(Long.MAX_VALUE);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Test-state method (the real SDK has it too): makes {@code token} the current session (null: none),
     * saves it for the next app start and tells the AccessTokenTrackers (old, new) on the main looper.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = token;
        }
        Log.d(TAG, "setCurrentAccessToken " + token);
        save(token);
        if (old != token) {
            final AccessToken oldToken = old;
            new Handler(Looper.getMainLooper()).post(() -> AccessTokenTracker.notifyChanged(oldToken, token));
        }
    }

    /** Replaces the current token by an expired copy of it. */
    public static void expireCurrentAccessToken() {
        AccessToken token = getCurrentAccessToken();
        Log.d(TAG, "expireCurrentAccessToken " + token);
        if (token != null) {
            setCurrentAccessToken(new AccessToken(token.token, token.applicationId, token.userId,
                    token.permissions, new Date()));
        }
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return new Date(expires.getTime());
    }

    @Override
    public String toString() {
        // like the SDK, the token itself is kept out of logs
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:[" + String.join(", ", permissions) + "]}";
    }

    static void loadCurrentAccessToken(Context context) {
        AccessToken token = null;
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS_KEY, null);
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                JSONArray p = o.getJSONArray("permissions");
                Set<String> permissions = new LinkedHashSet<>();
                for (int i = 0; i < p.length(); i++) {
                    permissions.add(p.getString(i));
                }
                token = new AccessToken(o.getString("token"), o.getString("applicationId"), o.getString("userId"),
                        permissions, new Date(o.getLong("expires")));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "cached token unreadable, dropped", e);
            }
        }
        synchronized (AccessToken.class) {
            current = token;
        }
        Log.d(TAG, "loaded current token " + token);
    }

    private static void save(AccessToken token) {
        // When FacebookSdk is not initialized the token stays in memory and nothing is saved,
        // where the SDK would throw instead.
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        SharedPreferences prefs = FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (token == null) {
            prefs.edit().remove(PREFS_KEY).apply();
            return;
        }
        try {
            JSONObject o = new JSONObject()
                    .put("token", token.token)
                    .put("applicationId", token.applicationId)
                    .put("userId", token.userId)
                    .put("permissions", new JSONArray(token.permissions))
                    .put("expires", token.expires.getTime());
            prefs.edit().putString(PREFS_KEY, o.toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "cannot save token", e);
        }
    }
}
