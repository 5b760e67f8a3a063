// Stand-in for the Facebook Android SDK: CallbackManagerImpl, the CallbackManager behind Factory.create();
// keeps one result handler per request code (the SDK's codes: 0xface + offset).
package com.facebook.internal;

import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private static final String TAG = "CallbackManagerImpl";
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final int SHARE_REQUEST_CODE = 0xface + 1;
    public static final int GAME_REQUEST_REQUEST_CODE = 0xface + 4;

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data
                + (callback == null ? " (not the SDK's)" : ""));
        // The SDK falls back to statically registered callbacks when no instance callback matches
        // the request code; this stub has no such fallback, so an unmatched code returns false.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
