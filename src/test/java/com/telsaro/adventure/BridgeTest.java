/*
 * Checks AndroidNative.callNative and the local storage reached through it. Each call is answered
 * by a callCallback or a throwAsync script; rows asks LocalStoragePlugin.initialize for all stored
 * rows and decodes the answer, so storage is read back the way the page reads it.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telsaro.base.plugins.AndroidNativePlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/** AndroidNative.callNative and the local storage reached through it. */
public class BridgeTest extends AppTest {

    /**
     * Captures the URL-encoded answer of initialize, sent with code 0.
     */
    private static final Pattern INITIALIZED =
            Pattern.compile("telsaro\\.platform\\.callCallback\\(\"LocalStoragePlugin\\.initialize\", 0,\"(.*)\"\\)");

    @Test
    public void callNativeAnswersACallbackOnce() throws Exception {
        AndroidNativePlugin bridge = plugin("AndroidNative");
        assertTrue(bridge.hasPlugin("LocalStoragePlugin"));
        // AudioPlugin is reached as its own interface, not through the bridge.
        assertFalse(bridge.hasPlugin("AudioPlugin"));

        // Even the argument undefined gets exactly one answer.
        callNative("LocalStoragePlugin.initialize", "undefined");
        List<String> answers = scripts("telsaro.platform.callCallback(");
        assertEquals(1, answers.size());
        assertTrue(answers.get(0), INITIALIZED.matcher(answers.get(0)).matches());

        // A second answer to the same callback becomes a throwAsync, so each callback is answered
        // only once.
        activity._callJsCallback("LocalStoragePlugin.initialize", 0, null);
        assertEquals(Collections.singletonList(
                "telsaro.throwAsync(\"onNativeException: Unexpected callback call: LocalStoragePlugin.initialize\")"), scripts());
    }

    @Test
    public void callNativeReportsOffListMethodsAndPluginErrors() throws Exception {
        // getItem is not callable through callNative, and the refusal is a throwAsync, not a
        // callback.
        callNative("LocalStoragePlugin.getItem", "{\"key\":\"level\"}");
        assertEquals(Collections.singletonList(
                "telsaro.throwAsync(\"onNativeException: Unsupported callNative - LocalStoragePlugin.getItem\")"), scripts());

        // A missing name makes the plugin throw a JSONException; the report names the call and
        // stays on one line, and the recorded exception is the reflection wrapper around it.
        callNative("AdMobPlugin.cache", "{}");
        List<String> errors = scripts("telsaro.throwAsync(");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith(
                "telsaro.throwAsync(\"onNativeException: Error callNative AdMobPlugin.cache: org.json.JSONException: No value for name"));
        assertFalse(errors.get(0).contains("\n"));
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        assertTrue(recorded.get(recorded.size() - 1) instanceof InvocationTargetException);
    }

    @Test
    public void localStorageRowsOutliveTheActivity() throws Exception {
        callNative("LocalStoragePlugin.setItem", "{\"key\":\"level\",\"value\":\"3\"}");
        // A value holding JSON, %20 and + comes back unchanged, so the encoding on the way to the
        // page round-trips.
        callNative("LocalStoragePlugin.setItem", "{\"key\":\"save\",\"value\":\"{\\\"name\\\":\\\"Ann Lee\\\",\\\"url\\\":\\\"a%20b+c\\\"}\"}");
        Map<String, String> expected = new HashMap<>();
        expected.put("level", "3");
        expected.put("save", "{\"name\":\"Ann Lee\",\"url\":\"a%20b+c\"}");
        assertEquals(expected, rows(page));

        controller.pause().stop().destroy();
        // A new activity built after the old one is destroyed sees the same rows, so they are
        // stored outside the activity.
        AdventureAppActivity restarted = Robolectric.buildActivity(AdventureAppActivity.class).setup().get();
        assertEquals(expected, rows(Shadow.extract(restarted.findViewById(R.id.webview))));
    }

    @Test
    public void localStorageReplacesRemovesAndClears() throws Exception {
        // Setting a again replaces its value, and an item without a value leaves no row for c.
        for (String item : Arrays.asList("{\"key\":\"a\",\"value\":\"1\"}", "{\"key\":\"b\",\"value\":\"2\"}",
                "{\"key\":\"a\",\"value\":\"3\"}", "{\"key\":\"c\"}")) {
            callNative("LocalStoragePlugin.setItem", item);
        }
        callNative("LocalStoragePlugin.removeItem", "{\"key\":\"b\"}");
        assertEquals(Collections.singletonMap("a", "3"), rows(page));

        callNative("LocalStoragePlugin.clear", "{}");
        assertEquals(Collections.emptyMap(), rows(page));
    }

    /** The rows LocalStoragePlugin.initialize hands to the page, decoded. */
    private static Map<String, String> rows(PageShadow page) throws Exception {
        ((AndroidNativePlugin) page.getJavascriptInterface("AndroidNative")).callNative("LocalStoragePlugin.initialize", "{}");
        // The answer is posted, so idle runs it and the latest script is taken as this call's
        // answer.
        idle();
        Matcher answer = INITIALIZED.matcher(page.scripts.get(page.scripts.size() - 1));
        assertTrue(answer.matches());
        // The answer is URL-decoded JSON whose data object maps each key to its value.
        JSONObject data = new JSONObject(URLDecoder.decode(answer.group(1), "UTF-8")).getJSONObject("data");
        Map<String, String> rows = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rows.put(key, data.getString(key));
        }
        return rows;
    }
}
