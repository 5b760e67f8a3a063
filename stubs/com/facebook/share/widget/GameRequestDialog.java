// Stand-in for the Facebook Android SDK: GameRequestDialog, started for result through the SDK's web dialog;
// closing it reaches the callback as onCancel (nothing can be sent from here).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

public final class GameRequestDialog {
    private static final String TAG = "GameRequestDialog";

    /** Never made here: no request can be sent. */
    public static final class Result {
        private Result() {
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE,
                (resultCode, data) -> {
                    // The SDK parses the dialog's result and can report a sent request with its id
                    // and recipients; this stub ignores the result and always calls onCancel.
                    Log.d(TAG, "game request dialog closed, result " + resultCode + ": nothing sent, onCancel");
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return true;
                });
    }

    public boolean canShow(GameRequestContent content) {
        Log.d(TAG, "canShow " + content + ": true");
        return true;
    }

    public void show(GameRequestContent content) {
        Log.d(TAG, "show " + content);
        Intent intent = new Intent("FacebookDialogFragment")
                .setClassName(activity.getPackageName(), "com.facebook.FacebookActivity")
                .putExtra("action", "apprequests")
                .putExtra("content", String.valueOf(content));
        activity.startActivityForResult(intent, CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }
}
