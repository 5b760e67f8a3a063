/*
 * Turns a fired alarm broadcast into a visible notification. It makes sure the channel exists,
 * reads the id, title, message and push code from the intent extras, and builds a notification
 * whose tap opens the app's deep link carrying that push code. Icons and color are looked up by
 * resource name in the app package at run time. An exception while building or posting is logged,
 * not thrown out of the receiver.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

public class LocalPushesReceiver extends BroadcastReceiver {
    private static final String TAG = LocalPushesReceiver.class.getSimpleName();

    public static final String NOTIFICATION_ID = "notification_id";

    /**
     * The activity an app binds the receiver to; null here, where the deep link finds it.
     */
    protected Class<? extends BaseAppActivity> getAppActivityClass() {
        return null;
    }

    private String getChannelId() {
        return "telsaro_channel";
    }

    private int getResourceId(Context context, String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the app package.
        return context.getResources().getIdentifier(name,
                "drawable", context.getPackageName());
    }

    private int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name,
                "color", context.getPackageName());
    }

    private void createNotificationChannel(Context context) {
        // Creating a channel with an id that already exists does not reset it, so this can run on
        // every broadcast.
        NotificationChannel channel = new NotificationChannel(getChannelId(), "telsaro", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onReceiveInt(context, intent);
        } catch (Exception e) {
            Log.e(TAG, "onReceive error", e);
        }
    }

    private void onReceiveInt(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        createNotificationChannel(context);

        // A missing id falls back to 0 and a missing push code to "unknown", so the tap still
        // reports a code to the page.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String pushCode = intent.getStringExtra("push_code") != null ? intent.getStringExtra("push_code") : "unknown";
        Log.d(TAG, "onReceive " + title + " - " + message + " - " + pushCode);

        String deeplink = Utils.getDeepLink(context);
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one on top.
        deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        deepLinkIntent.putExtra("push_code", pushCode);
        // The notification id is the request code, so each notification shown keeps its own push
        // code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, deepLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), getResourceId(context, "push_large_icon"));
        // Auto cancel removes the notification once it is tapped. Calling notify with the same id
        // replaces an earlier notification that has that id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getResourceId(context,"white_icon"))
                .setColor(context.getResources().getColor(getColorId(context, "push_color")))
                .setLargeIcon(icon)
                .setTicker(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
