// Stand-in for the Facebook Android SDK: ShareApi, posts through the Graph API: without an active session it fails
// for lack of permissions, otherwise the Graph API cannot be reached; either way the callback gets onError.
package com.facebook.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;

public final class ShareApi {
    private static final String TAG = "ShareApi";

    private ShareApi() {
    }

    public static void share(ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        Log.d(TAG, "share " + content);
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (content == null || token == null || token.isExpired()) {
            fail(callback, "Insufficient permissions for sharing content via Api.");
            return;
        }
        if (!token.getPermissions().contains("publish_actions")) {
            Log.w(TAG, "The publish_actions permissions are missing, the share will fail unless this app was"
                    + " authorized to publish in another installation.");
        }
        String path = content instanceof SharePhotoContent ? "me/photos" : "me/feed";
        // The request carries an empty Bundle, so no link or photo reaches it; its callback always
        // reports the network error, never a Sharer.Result.
        new GraphRequest(token, path, new Bundle(), HttpMethod.POST, response -> {
            if (callback != null) {
                callback.onError(new FacebookException(response.getError().getErrorMessage()));
            }
        }).executeAsync();
    }

    private static void fail(final FacebookCallback<Sharer.Result> callback, String message) {
        Log.d(TAG, "share failed: " + message);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(new FacebookException(message)));
        }
    }
}
