/*
 * Stores string key/value pairs for the web page in one SQLite table with a row per key. The
 * constructor opens the database through the inner helper. initialize sends every row to a
 * JavaScript callback, and setItem, getItem, removeItem and clear write, read or delete rows. If
 * opening fails, database stays null: initialize reports CODE_ERROR, and the exception each other
 * method then hits is caught and logged.
 */
package com.telsaro.base.plugins;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalStoragePlugin extends AndroidWebViewPlugin {

    private static final String TAG = "LocalStoragePlugin";

    private final String databaseName = "jsb.sqlite";
    private final String tableName = "data";
    private final int databaseVersion = 1;

    private DBOpenHelper databaseOpenHelper = null;
    private SQLiteDatabase database = null;

    public LocalStoragePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        try {
            databaseOpenHelper = new DBOpenHelper();
            database = databaseOpenHelper.getWritableDatabase();
        } catch (SQLException ex) {
            Log.d(TAG, "initialize error", ex);
        }
    }

    /**
     * The field is not set back to null, so calls made after this reach a closed database and
     * their errors are logged.
     */
    public void destroy() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Reports CODE_ERROR if the database is missing; otherwise CODE_OK with all rows as a data map,
     * an empty map if the read failed.
     */
    public void initialize(final String callback) {
        Log.d(TAG, "getData start");
        if (database == null) {
            Log.d(TAG, "getData database is null");
            callJSCallback(callback, CODE_ERROR);
            return;
        }
        Map<String, Object> entries = new HashMap<>();
        // Only the table name, a constant, is concatenated; keys and values go through bound
        // arguments. The cursor is closed even when a row can't be read.
        try (Cursor c = database.rawQuery("select key, value from " + tableName, new String[0])) {
            while (c.moveToNext()) {
                String key = c.getString(0);
                String value = c.getString(1);
                entries.put(key, value);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getData", ex);
        }
        Log.d(TAG, "getData finish entries - " + entries.size());
        callJSCallback(callback, CODE_OK, Utils.jsonOf("data", Utils.convertMapToJson(entries)));
    }

    public void setItem(JSONObject msg) {
        try {
            String key = msg.getString("key");
            String value = msg.getString("value");
            // Because key is the table's primary key, "replace into" overwrites an existing row
            // instead of adding a duplicate; a message without key or value throws before any
            // write and is only logged.
            database.execSQL("replace into " + tableName + " (key,value) values (?,?)", new Object[]{key, value});
        } catch (Exception ex) {
            Log.e(TAG, "setItem", ex);
        }
    }

    public String getItem(String key) {
        String value = null;
        try {
            // Returns null when the key is absent or the query fails; the primary key allows at
            // most one matching row.
            Cursor c = database.rawQuery("select value from " + tableName + " where key=?", new String[]{key});
            while (c.moveToNext()) {
                if (value != null) {
                    Log.e(TAG, "The key contains more than one value.");
                    break;
                }
                value = c.getString(0);
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, "getItem", ex);
        }

        return value;
    }

    public void removeItem(JSONObject msg) {
        try {
            String key = msg.getString("key");
            // Deleting a key that isn't stored changes nothing.
            database.execSQL("delete from " + tableName + " where key=?", new Object[]{key});
        } catch (Exception ex) {
            Log.e(TAG, "removeItem", ex);
        }
    }

    public void clear() {
        try {
            // Removes every row but keeps the table, so later writes need no re-creation.
            database.execSQL("delete from " + tableName);
        } catch (Exception ex) {
            Log.e(TAG, "clear", ex);
        }

    }

    private class DBOpenHelper extends SQLiteOpenHelper {

        DBOpenHelper() {
            super(activity, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        }
    }

}
