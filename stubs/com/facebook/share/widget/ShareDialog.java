// Stand-in for the Facebook Android SDK: ShareDialog. Links can be shared through the SDK's web dialog, which is
// started for result; photos need the Facebook app, which is not installed. Closing the dialog reaches the callback as onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    private static final String TAG = "ShareDialog";

    /**
     * Only AUTOMATIC exists in this stub; the SDK's Mode also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                (resultCode, data) -> {
                    // Every result code, RESULT_OK included, reaches the callback as onCancel in
                    // this stub, while the SDK reports a completed share through onSuccess.
                    Log.d(TAG, "share dialog closed, result " + resultCode + ": nothing posted, onCancel");
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return true;
                });
    }

    /** Only link content: the web dialog shares links, everything else needs the Facebook app. */
    public boolean canShow(ShareContent content, Mode mode) {
        boolean can = content instanceof ShareLinkContent;
        Log.d(TAG, "canShow " + content + " " + mode + ": " + can);
        return can;
    }

    public void show(ShareContent content) {
        Log.d(TAG, "show " + content);
        if (!canShow(content, Mode.AUTOMATIC)) {
            final FacebookCallback<Sharer.Result> target = callback;
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(() -> target.onError(new FacebookException(
                        "Unable to show the provided content via the web or the installed version of the Facebook app.")));
            }
            return;
        }
        Intent intent = new Intent("FacebookDialogFragment")
                .setClassName(activity.getPackageName(), "com.facebook.FacebookActivity")
                .putExtra("action", "share")
                .putExtra("content", content.toString());
        activity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
