/*
 * Base for objects exposed to the page; it holds the page view and the owning activity and sends
 * script back through that activity. Results and events reach script functions as URL-encoded
 * text, with the codes below as the status. callJSCallback forwards to the activity's
 * _callJsCallback.
 */
package com.telsaro.base.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class AndroidWebViewPlugin {
    private static final String TAG = AndroidWebViewPlugin.class.getSimpleName();

    /**
     * Status codes passed to script callbacks as the second argument of callCallback.
     */
    public static int CODE_OK = 0;
    public static int CODE_ERROR = 1;
    public static int CODE_CANCEL = 2;
    public static int CODE_PENDING = 3;

    protected final WebView webView;
    protected final BaseAppActivity activity;

    protected AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    protected void postJavascriptActive(String script) {
        activity.postJavascriptActive(script);
    }

    protected void postJavascript(String script) {
        activity.postJavascript(script);
    }

    protected void runOnMainThread(Runnable r) {
        activity.runOnMainThread(r);
    }

    protected String encode(String s) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        String value = s;
        try {
            // URLEncoder writes a space as "+" (and a "+" as %2B), so each "+" becomes %20, e.g.
            // "a b" becomes "a%20b" instead of "a+b".
            value = URLEncoder.encode(value, "UTF-8");
            return value.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "encode error", e);
        }

        return value;
    }

    protected boolean isDebug() {
        return activity.getAppConfig().isDebug();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void callJSCallback(String callbackName) {
        activity._callJsCallback(callbackName, CODE_OK, null);
    }

    public void callJSCallback(String callbackName, int code) {
        activity._callJsCallback(callbackName, code, null);
    }

    public void callJSCallback(String callbackName, int code, Object result) {
        activity._callJsCallback(callbackName, code, result);
    }

    public void onNativeResult(String eventName, int code, Object data) {
        Log.d(TAG, "onResult " + eventName + " - " + code  + " - " + data);
        // A null result becomes "{}" and anything else becomes its toString, e.g. a JSONObject
        // becomes its JSON text. The text is then percent-encoded, so it can sit inside the
        // double-quoted script string.
        String dataString = data == null ? "{}" : data.toString();
        postJavascript("telsaro.platform.callCallback(\"" + eventName + "\", " + code + ",\"" + encode(dataString) + "\")");
    }

    public void onNativeException(String error) {
        String message = "onNativeException: " + error;
        Log.d(TAG, message);
        // The message is quoted as a string literal, so quotes and backslashes in it stay text.
        postJavascript("telsaro.throwAsync(" + JSONObject.quote(message) + ")");
    }

    public void onNativeEvent(String eventName) {
        onNativeEvent(eventName, null);
    }

    public void onNativeEvent(String eventName, Object param) {
        Log.d(TAG, "onNativeEvent " + eventName + " - " + param);
        // A null param becomes "{}" and anything else becomes its toString, encoded the same way
        // as results.
        String paramString = param == null ? "{}" : param.toString();
        postJavascript("telsaro.platform.nativeEvent(\"" + eventName + "\", \"" + encode(paramString) + "\")");
    }
}
