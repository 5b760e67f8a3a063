/*
 * Checks local notifications end to end. The plugin schedules an alarm, and firing that alarm's
 * PendingIntent shows the notification. The notification's click intent is then fed back to the
 * activity, which reports its push code to the page. The fields reach the alarm and notification
 * shadows of the application context, and the tests read these rather than the plugin. fire() and
 * clickIntent() take the two steps that follow scheduling.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telsaro.base.localpushes.LocalPushesPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalPushesTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Fires the alarm as the system does: its broadcast goes to the receiver. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers its broadcast; idle() lets the receiver run before
        // the notification is read.
        alarm.operation.send();
        idle();
    }

    private Intent clickIntent(int id) {
        // The saved intent is the one the notification opens on a click.
        return shadowOf(notifications.getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void scheduledNotificationIsShownAndItsClickReportedOnce() throws Exception {
        LocalPushesPlugin pushes = plugin("LocalPushesPlugin");
        // With notifications disabled, init reports false to the page.
        notifications.setNotificationsEnabled(false);
        pushes.init();
        assertEquals(Arrays.asList("telsaro.localPushes.onAskPermissionsResult(false);"), scripts("localPushes"));

        long before = System.currentTimeMillis();
        assertEquals("", pushes.scheduleNotification("Energy", "Your energy is full", 60000, 7, "energy_full"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
        // The trigger time is the clock plus the 60000 ms delay, so it lies between the clock
        // before the call plus 60000 and the clock after it plus 60000.
        assertTrue(scheduled.get(0).triggerAtTime >= before + 60000);
        assertTrue(scheduled.get(0).triggerAtTime <= System.currentTimeMillis() + 60000);

        fire(scheduled.get(0));
        Notification n = notifications.getNotification(7);
        assertNotNull(n);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification uses the white_icon drawable and push_color and also carries a large
        // icon.
        assertEquals(R.drawable.white_icon, n.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.push_color), n.color);
        assertNotNull(n.getLargeIcon());
        assertTrue(shadowOf(n.contentIntent).isActivity());
        Intent click = clickIntent(7);
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(Uri.parse("telsaro://adventure"), click.getData());
        assertEquals("energy_full", click.getStringExtra("push_code"));
        // The click opens the deep link with the push code as an extra and brings an open activity
        // to the front instead of starting another.
        assertTrue((click.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        controller.newIntent(click);
        assertEquals(Arrays.asList("telsaro.localPushes.logClickEvent(\"energy_full\")"), scripts("localPushes"));
        // Delivering the same intent again posts nothing, so each click is reported once.
        controller.newIntent(click);
        assertEquals(0, scripts("localPushes").size());
    }

    @Test
    public void coldStartFromANotificationReportsItsCode() {
        // The running activity is destroyed so a new one can start from the deep-link intent, as
        // when the app is not running at the click.
        controller.pause().stop().destroy();
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("telsaro://adventure"));
        deepLink.putExtra("push_code", "comeback");
        AdventureAppActivity started = Robolectric.buildActivity(AdventureAppActivity.class, deepLink).setup().get();
        // The new activity has its own WebView and so its own page shadow, whose scripts are read
        // directly.
        PageShadow startedPage = Shadow.extract(started.findViewById(R.id.webview));
        notifications.setNotificationsEnabled(true);

        ((LocalPushesPlugin) startedPage.getJavascriptInterface("LocalPushesPlugin")).init();
        idle();
        // The permission result comes first; the code from the intent the activity started with
        // follows once init has run.
        assertEquals(Arrays.asList("telsaro.localPushes.onAskPermissionsResult(true);",
                "telsaro.localPushes.logClickEvent(\"comeback\")"),
                startedPage.scripts.stream().filter(s -> s.contains("localPushes")).collect(Collectors.toList()));
    }

    @Test
    public void sameIdReplacesItsAlarmAndCancelRemovesIt() throws Exception {
        LocalPushesPlugin pushes = plugin("LocalPushesPlugin");
        pushes.scheduleNotification("First", "one", 60000, 1, "a");
        pushes.scheduleNotification("Second", "two", 120000, 1, "b");
        pushes.scheduleNotification("Other", "three", 30000, 2, "c");
        // Id 1 was scheduled twice and its second schedule replaced the first, so three calls
        // leave two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // a mistake the page can make: cancelling an id it never scheduled changes nothing
        assertEquals("", pushes.cancelNotification(99, "x"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        assertEquals("", pushes.cancelNotification(2, "c"));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        // The one alarm left is id 1's, and firing it shows the replacing "Second", not "First".
        fire(left.get(0));
        assertEquals("Second", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications.size());
    }

    @Test
    public void eachShownNotificationOpensWithItsOwnCode() throws Exception {
        LocalPushesPlugin pushes = plugin("LocalPushesPlugin");
        pushes.scheduleNotification("Chest", "open it", 1000, 3, "chest");
        pushes.scheduleNotification("Quest", "new quest", 2000, 4, null);
        // Every scheduled alarm is fired so both notifications exist before their click intents
        // are read.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm);
        }
        assertEquals("chest", clickIntent(3).getStringExtra("push_code"));
        // no code from the page: the click reports "unknown"
        assertEquals("unknown", clickIntent(4).getStringExtra("push_code"));
    }
}
