/*
 * Dispatches script calls named "Plugin.method" to registered plugin objects by reflection.
 * callNative accepts only names from a fixed allow list and parses the JSON argument text. It then
 * finds a declared method on the plugin that takes no arguments, a JSONObject, a String, or both,
 * and invokes it. A plugin method that takes the String receives the full call name as its
 * callback id. That id is recorded, and _callJsCallback later forwards one result for it to script
 * and drops the record.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNativePlugin extends AndroidWebViewPlugin {
    private static final String TAG = AndroidNativePlugin.class.getSimpleName();

    /**
     * Only these exact "Plugin.method" names can reach reflection; any other name is rejected
     * before its arguments are parsed.
     */
    private final List<String> supported = Arrays.asList("AdMobPlugin.init", "AdMobPlugin.cache", "AdMobPlugin.show",
        "YandexAdsPlugin.init", "YandexAdsPlugin.cache", "YandexAdsPlugin.show",
        "PurchasesPlugin.connect", "PurchasesPlugin.loadProducts",
        "PurchasesPlugin.loadSubscriptions", "PurchasesPlugin.purchase",
        "PurchasesPlugin.loadSubscriptionsTokens", "PurchasesPlugin.purchase",
        "LocalStoragePlugin.initialize", "LocalStoragePlugin.setItem", "LocalStoragePlugin.removeItem", "LocalStoragePlugin.clear",
        "ReviewPlugin.requestReview");

    /**
     * Maps a plugin name to its instance and is filled by addPlugin; registering a name a second
     * time replaces the first instance.
     */
    private final Map<String, AndroidWebViewPlugin> plugins = new HashMap<>();
    /**
     * Holds pending callback ids keyed by the full call name, so at most one call per name is
     * awaited at a time. A repeat call before the result arrives reuses the same entry.
     */
    private final Map<String, Boolean> jsCallbacks = new HashMap<>();

    public void addPlugin(String pluginName, AndroidWebViewPlugin pluginInstance) {
        plugins.put(pluginName, pluginInstance);
    }

    public AndroidNativePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void _callJsCallback(String callbackId, int code, Object result) {
        // A result for an id that is not pending, or was already delivered, is reported as an
        // exception instead. Each registered call therefore reaches onNativeResult at most once.
        if (jsCallbacks.get(callbackId) == null) {
            onNativeException("Unexpected callback call: " + callbackId);
            return;
        }
        jsCallbacks.remove(callbackId);
        onNativeResult(callbackId, code, result);
    }

    @JavascriptInterface
    public Boolean hasPlugin(String pluginName) {
        return plugins.containsKey(pluginName);
    }

    @JavascriptInterface
    public void callNative(String method, String jsonArgsString) throws JSONException {
        Log.d(TAG, "callNative " + method + " - " + jsonArgsString);

        if (!supported.contains(method)) {
            onNativeException("Unsupported callNative - " + method);
            return;
        }

        // Script passes the text "undefined" when it gives no arguments, and that becomes an empty
        // object. Any other invalid JSON throws JSONException out of this method.
        JSONObject jsonArgs = new JSONObject(TextUtils.equals(jsonArgsString, "undefined") ? "{}" : jsonArgsString);
        // A name such as "PurchasesPlugin.purchase" splits into the plugin "PurchasesPlugin" and
        // the method "purchase".
        String[] pluginNameAndMethodName = TextUtils.split(method, "\\.");
        String pluginName = pluginNameAndMethodName[0];
        String methodName = pluginNameAndMethodName[1];
        AndroidWebViewPlugin pluginInstance = plugins.get(pluginName);
        Class<? extends AndroidWebViewPlugin> clazz = pluginInstance.getClass();

        Object[] args = null;
        Method nativeMethod = null;

        try {
            Class[][] methodsParams = {
                    {},
                    {JSONObject.class},
                    {String.class},
                    {JSONObject.class, String.class}
            };

            Object[][] methodsArgs = {
                    {},
                    {jsonArgs},
                    {method},
                    {jsonArgs, method}
            };

            // Signatures are tried in this order, so a plugin that declares several overloads of
            // one name gets the earliest match. getDeclaredMethod sees only methods declared on
            // the class itself, not inherited ones. After the last miss, the NoSuchMethodException
            // is rethrown.
            for (int k = 0; k < methodsParams.length; k++) {
                try {
                    nativeMethod = clazz.getDeclaredMethod(methodName, methodsParams[k]);
                    args = methodsArgs[k];
                    break;
                } catch (NoSuchMethodException e) {
                    if (k == methodsParams.length - 1) {
                        throw e;
                    }
                }
            }
            // The call name is among the arguments only for the String forms, so only those calls
            // register a pending callback. It is registered before the invoke, so a result sent
            // during the call is accepted.
            if (Arrays.asList(args).contains(method)) {
                jsCallbacks.put(method, true);
            }
            nativeMethod.invoke(pluginInstance, args);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            String errorMessage = "Error callNative " + method + ": " + e;
            // When the plugin method itself fails, the cause's stack trace is sent, with all
            // whitespace turned into spaces so it fits on one line.
            if (e instanceof InvocationTargetException) {
                StringWriter sw = new StringWriter();
                InvocationTargetException invocationTargetException = (InvocationTargetException) e;
                invocationTargetException.getTargetException().printStackTrace(new PrintWriter(sw));
                errorMessage = "Error callNative " + method + ": " + sw.toString().replaceAll("\\s", " ");
            }
            onNativeException(errorMessage);
            activity.recordException(e);
            Log.e(TAG, "Error callNative", e);
        }
    }
}
