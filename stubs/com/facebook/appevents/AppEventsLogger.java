// Stand-in for the Facebook Android SDK: AppEventsLogger. Nothing is sent; each accepted event is logged (tag
// AppEventsLogger) as one line "event <name> valueToSum=<number|null> params=<JSON object>"; invalid names are dropped.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.regex.Pattern;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static final Pattern IDENTIFIER = Pattern.compile("^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*$");
    private static final int MAX_IDENTIFIER_LENGTH = 40;

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.d(TAG, "newLogger " + context.getPackageName());
        // the first call the app makes: the SDK starts here with the app's context
        FacebookSdk.sdkInitialize(context);
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        if (purchaseAmount == null || currency == null) {
            Log.w(TAG, "purchaseAmount and currency cannot be null: " + purchaseAmount + " " + currency);
            return;
        }
        Bundle params = new Bundle();
        params.putString("fb_currency", currency.getCurrencyCode());
        record("fb_mobile_purchase", purchaseAmount.doubleValue(), params);
    }

    public void logEvent(String eventName) {
        record(eventName, null, null);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName, valueToSum, null);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    private void record(String eventName, Double valueToSum, Bundle parameters) {
        if (!isValidIdentifier(eventName)) {
            Log.e(TAG, "Invalid app event name, event dropped: " + eventName);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    if (!isValidIdentifier(key)) {
                        Log.e(TAG, "Invalid app event parameter name, event dropped: " + eventName + " " + key);
                        return;
                    }
                    Object value = parameters.get(key);
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        Log.e(TAG, "Parameter value must be a string or a number, event dropped: "
                                + eventName + " " + key + "=" + value);
                        return;
                    }
                    params.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "event dropped: " + eventName, e);
            return;
        }
        // The SDK queues accepted events and sends them to Facebook in batches; this stub only
        // writes one log line per event, so the events reach no server.
        Log.i(TAG, "event " + eventName + " valueToSum=" + valueToSum + " params=" + params);
    }

    private static boolean isValidIdentifier(String name) {
        return name != null && name.length() <= MAX_IDENTIFIER_LENGTH && IDENTIFIER.matcher(name).matches();
    }
}
