/*
 * Gathers static helpers for converting between JSON and maps, building maps or JSON from
 * alternating key and value arguments, reading an asset as UTF-8 text, and preparing a media
 * player. Each project getter rereads and reparses project.json from the assets on every call and
 * picks one field from it. Read and parse errors are wrapped in a RuntimeException, so a missing
 * required field fails loudly while optional fields come back null.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    @NonNull
    public static HashMap<String, String> convertJsonToMap(String json) throws JSONException {
        Log.d(TAG, "convertJsonToMap " + json);
        JSONObject obj = new JSONObject(json);
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }

    /**
     * An entry that JSONObject rejects is logged and skipped, so the result may hold fewer keys
     * than the map.
     */
    public static JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject out = new JSONObject();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                out.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.d(TAG, "convertMapToJson error " + e.getMessage(), e);
            }
        }
        return out;
    }

    /**
     * Arguments alternate key then value, e.g. mapOf("a", 1, "b", "x") gives {a=1, b=x}. Keys must
     * be Strings and the count must be even, since args[i + 1] is read for every key; a repeated
     * key keeps its last value.
     */
    public static Map<String, Object> mapOf(Object...args) {
        Map<String, Object> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2 ) {
            o.put((String)args[i], args[i + 1]);
        }
        return o;
    }

    public static JSONObject jsonOf(Object...args) {
        Map<String, Object> o = mapOf(args);
        return convertMapToJson(o);
    }

    public static String loadConfigFile(Context context, String filename) {
        String json;
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Error loading " + filename, e);
        }
        return json;
    }

    public static String loadProjectJson(Context context) {
        return loadConfigFile(context, "project.json");
    }

    public static String getSource(Context context) {
        String project = loadProjectJson(context);
        try {
            JSONObject o = new JSONObject(project);
            return o.getString("source");
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static String getVersion(Context context) {
        String project = loadProjectJson(context);
        try {
            JSONObject o = new JSONObject(project);
            return o.getString("version");
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getDeepLink(Context context) {
        String project = loadProjectJson(context);
        try {
            JSONObject o = new JSONObject(project);
            String name = o.getString("name");
            String link = "telsaro://" + name;
            return getDebugMode(context) ? link + "staging" : link;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse config", e);
        }
    }

    public static Boolean getDebugMode(Context context) {
        String project = loadProjectJson(context);
        try {
            JSONObject o = new JSONObject(project);
            // debugMode is a required key, and any value other than 1 counts as release.
            int debug = o.getInt("debugMode");
            return debug == 1;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getAdjustToken(Context context) {
        String project = loadProjectJson(context);
        String token = null;
        try {
            JSONObject o = new JSONObject(project);
            // Without an "adjust" object the token stays null, but when the object is present its
            // "token" key is required.
            if (o.has("adjust")) {
                token = o.getJSONObject("adjust").getString("token");
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
        return token;
    }

    public static String getExternalIndexHtml(Context context) {
        String project = loadProjectJson(context);
        String indexHtml = null;
        try {
            JSONObject o = new JSONObject(project);
            if (o.has("externalIndexHtml")) {
                indexHtml = o.getString("externalIndexHtml");
                // A timestamp parameter is added on each call, joined by "&" if the URL already
                // has a query and by "?" otherwise, e.g. "a.html?x=1" becomes
                // "a.html?x=1&_t=<millis>".
                indexHtml += (indexHtml.contains("?") ? "&" : "?") + "_t=" + System.currentTimeMillis();
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
        return indexHtml;
    }

    public static final String SOURCE_ANDROID = "android";
    public static final String SOURCE_AMAZON = "amazon";

    public static void preparePlayer(MediaPlayer player, AssetFileDescriptor descriptor) {
        try {
            player.setDataSource(descriptor);
            // Preparation finishes asynchronously, so playback must wait for the player's prepared
            // callback; setup errors are only logged, which leaves the player unprepared.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "prepare player error", e);
        }
    }
}
