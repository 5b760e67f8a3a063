// Stand-in for the Facebook Android SDK: LoginManager. Login starts the SDK's login screen for result; with no
// Facebook account here that screen can only be closed, and its result reaches the callback as onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> {
                    // The SDK reads the login result from the returned Intent and can call
                    // onSuccess or onError; this stub ignores resultCode and data and always calls
                    // onCancel.
                    Log.d(TAG, "login screen closed, result " + resultCode + ": no account logged in, onCancel");
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return true;
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        Intent intent = new Intent("com.facebook.login.LoginFragment")
                .setClassName(activity.getPackageName(), "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions",
                        permissions != null ? new ArrayList<>(permissions) : new ArrayList<>());
        try {
            activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            throw new FacebookException("Log in attempt failed: FacebookActivity could not be started."
                    + " Please make sure you added FacebookActivity to the AndroidManifest.");
        }
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        // The SDK's logOut also clears the current Profile; here only the access token is cleared.
        AccessToken.setCurrentAccessToken(null);
    }
}
