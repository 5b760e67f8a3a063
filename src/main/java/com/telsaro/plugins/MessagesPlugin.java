/*
 * Gives a WebView page two JavaScript-callable ways to hand text to other apps: an SMS composer
 * prefilled with a message, and a plain-text share sheet built from title, message and link
 * fields. Only the share path is started for a result, and onActivityResult reports its return to
 * the page through postJavascript.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class MessagesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = MessagesPlugin.class.getSimpleName();
    /**
     * Tags the share launch so onActivityResult can recognise its return; results arriving with
     * any other request code are ignored here.
     */
    private static final int REQUEST_CODE = 1000;

    public MessagesPlugin(WebView webview, BaseAppActivity activity) {
        super(webview, activity);
    }

    @JavascriptInterface
    public void sendSMS(String message) {
        Log.d(TAG, "sendSMS - " + message);
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("sms_body", message);
        // Opens the messaging app in a new task, and since it is not started for a result, the
        // page gets no callback from this method.
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(smsIntent);
    }

    @JavascriptInterface
    public void sendMessageAllVariants(String data) throws JSONException {
        Log.d(TAG, "sendMessageAllVariants data " + data);
        HashMap<String, String> options = Utils.convertJsonToMap(data);
        // Present keys are added in the fixed order title, message, link and joined with newlines,
        // so {"title":"Hi","link":"x"} becomes "Hi\nx"; an object with none of these keys yields
        // empty text.
        ArrayList<String> strings = new ArrayList<>();
        if (options.containsKey("title")) {
            strings.add(options.get("title"));
        }
        if (options.containsKey("message")) {
            strings.add(options.get("message"));
        }
        if (options.containsKey("link")) {
            strings.add(options.get("link"));
        }
        String result = TextUtils.join("\n", strings);
        Log.d(TAG, "sendMessageAllVariants - " + result);
        Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, result);
        activity.startActivityForResult(sendIntent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Always reports CODE_OK, whatever resultCode says, so the page cannot tell whether
            // anything was actually sent.
            postJavascript("telsaro.platform.onInviteFriends(" + CODE_OK + ")");
        }
    }
}
