/*
 * Exposes local notification scheduling to page script. scheduleNotification arms a wake-up alarm
 * that later broadcasts to LocalPushesReceiver, and cancelNotification removes it. init reports
 * whether notifications are enabled and replays a notification tap carried by the launch intent.
 * Alarms are matched by a PendingIntent whose request code is the notification id, so one id holds
 * at most one pending notification. The script-facing methods return an empty string on success or
 * an error text, and they record failures through the activity.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.Calendar;

import org.json.JSONObject;

public class LocalPushesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = LocalPushesPlugin.class.getSimpleName();

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void init() {
        Log.d(TAG, "init");
        try {
            // The permission result is posted to script first; after that the activity's current
            // intent is checked for a tapped notification's push code.
            NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            postJavascript("telsaro.localPushes.onAskPermissionsResult(" + areNotificationsEnabled + ");");
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error areNotificationsEnabled", e);
        }

        Intent intent = activity.getIntent();
        onNewIntent(intent);
    }

    @JavascriptInterface
    public String scheduleNotification(String title, String message, int timeFromNow, int id, String code) {
        try {
            cancel(id, code);
            Log.d(TAG, "scheduleNotification " + id + " " + code + " interval " + timeFromNow + " title " + title + " message " + message);
            PendingIntent pendingIntent = getPendingIntent(title, message, id, code);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, timeFromNow);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error schedule notification", e);
            return "Error schedule notification " + e.getMessage();
        }
        return "";
    }

    @JavascriptInterface
    public String cancelNotification(int id, String code) {
        try {
            Log.d(TAG, "cancelNotification " + id + " " + code);
            cancel(id, code);
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error cancel notification", e);
            return "Error cancel notification " + e.getMessage();
        }

        return "";
    }

    public void onNewIntent(Intent baseIntent) {
        // Forwards a push code from a notification tap to script once, then removes the extra so
        // that a later call with the same intent does not log the click twice.
        String code = baseIntent.getStringExtra("push_code");
        Log.d(TAG, "onNewIntent - " + code);
        if (!TextUtils.isEmpty(code)) {
            // the code comes from an intent extra, so it is quoted as a JS string literal
            postJavascript("telsaro.localPushes.logClickEvent(" + JSONObject.quote(code) + ")");
            baseIntent.removeExtra("push_code");
        }
    }

    @NonNull
    private PendingIntent getPendingIntent(String title, String message, int id, String code) {
        // Extras take no part in PendingIntent matching, so calling this with a null title and
        // message still finds the alarm set for the same id. FLAG_UPDATE_CURRENT replaces the
        // stored extras with the new ones.
        Intent notificationIntent = new Intent(activity.getApplicationContext(), LocalPushesReceiver.class);
        notificationIntent.putExtra(LocalPushesReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("push_code", code);
        return PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancel(int id, String code) {
        // The alarm is cancelled through both the PendingIntent and the AlarmManager. On an id
        // with nothing scheduled, this only creates and drops an unused PendingIntent.
        PendingIntent pendingIntent = getPendingIntent(null, null, id, code);
        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
