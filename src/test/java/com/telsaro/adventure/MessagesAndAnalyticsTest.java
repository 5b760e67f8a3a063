/*
 * Checks the messaging, Firebase and Adjust plugins: which intent each messaging call starts, and
 * what each analytics call records. The Firebase and Adjust records are lists that can hold
 * entries from before the test. Each check therefore takes the size first and reads only the
 * entries added after it.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.MessagesPlugin;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MessagesAndAnalyticsTest extends AppTest {

    private MessagesPlugin messages() {
        return plugin("MessagesPlugin");
    }

    private List<Pair<String, Bundle>> firebaseRecord() {
        // The record holds each logged event name with its parameter bundle.
        return FirebaseAnalytics.getInstance(activity).getRecorded();
    }

    private static List<Bundle> adjustSince(int count) {
        List<Bundle> tracked = Adjust.getTracked();
        // subList is a view from index count on; e.g. with 4 entries before and 7 now,
        // adjustSince(4) holds the 3 new ones.
        return tracked.subList(count, tracked.size());
    }

    @Test
    public void sendSmsOpensMessagingWithTheBody() {
        messages().sendSMS("Come play");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The mms-sms type and the sms_body extra open messaging with the text filled in.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Come play", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareScreenResultReportsTheInvite() throws Exception {
        messages().sendMessageAllVariants("{\"title\":\"Adventure\",\"message\":\"Join me\",\"link\":\"https://example.com\"}");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Title, message and link are joined by newlines.
        assertEquals("Adventure\nJoin me\nhttps://example.com", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, null);
        // A cancelled share screen is reported as onInviteFriends(0).
        assertEquals(Collections.singletonList("telsaro.platform.onInviteFriends(0)"), scripts("onInviteFriends"));

        // a missing key is left out
        messages().sendMessageAllVariants("{\"message\":\"Hi\",\"link\":\"x\"}");
        assertEquals("Hi\nx", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firebaseBatchLogsEventsScreensAndUserId() throws Exception {
        int before = firebaseRecord().size();
        // Four batch entries: logEvent with its data as a JSON string, an unknown method,
        // setScreenName and setUserID.
        this.<FirebasePlugin>plugin("FirebasePlugin").sendBatch("["
                + "{\"method\":\"logEvent\",\"name\":\"spend\",\"data\":\"{\\\"value\\\":5,\\\"virtual_currency_name\\\":\\\"gems\\\",\\\"method\\\":\\\"shop\\\",\\\"currency\\\":\\\"EUR\\\",\\\"level\\\":3}\"},"
                + "{\"method\":\"trackSomething\",\"name\":\"x\"},"
                + "{\"method\":\"setScreenName\",\"screen\":\"map\",\"scene\":\"MapScene\"},"
                + "{\"method\":\"setUserID\",\"id\":\"p-7\"}]");
        idle();
        List<Pair<String, Bundle>> got = firebaseRecord().subList(before, firebaseRecord().size());
        // The unknown method records nothing, so four entries give three records.
        assertEquals(3, got.size());
        Bundle spend = got.get(0).second;
        assertEquals("spend", got.get(0).first);
        // Five keys are sent in the event data but four are kept: "level" is not among them, and
        // "value" arrives as the double 5.0.
        assertEquals(4, spend.size());
        assertEquals(5.0, spend.getDouble("value"), 0);
        assertEquals("gems", spend.getString("virtual_currency_name"));
        assertEquals("shop", spend.getString("method"));
        assertEquals("EUR", spend.getString("currency"));
        // setScreenName is recorded as a screen_view event, with the screen as screen_name and the
        // scene as screen_class.
        assertEquals("screen_view", got.get(1).first);
        assertEquals("map", got.get(1).second.getString("screen_name"));
        assertEquals("MapScene", got.get(1).second.getString("screen_class"));
        assertEquals("p-7", got.get(2).second.getString("user_id"));
    }

    @Test
    public void adjustTracksPurchasesEventsAndAdRevenue() {
        int before = Adjust.getTracked().size();
        AdjustPlugin adjust = plugin("AdjustPlugin");
        adjust.logPurchase("tok1", "order-9", 2.5f, "EUR");
        adjust.logEvent("tok2");
        adjust.logAdRevenue(0.25);
        List<Bundle> got = adjustSince(before);
        assertEquals(3, got.size());
        assertEquals("tok1", got.get(0).getString("event_token"));
        assertEquals(2.5, got.get(0).getDouble("revenue"), 0);
        assertEquals("EUR", got.get(0).getString("currency"));
        assertEquals("order-9", got.get(0).getString("order_id"));
        assertEquals("tok2", got.get(1).getString("event_token"));
        // A plain event carries only its token, with no revenue.
        assertFalse(got.get(1).containsKey("revenue"));
        assertEquals("admob_sdk", got.get(2).getString("source"));
        assertEquals(0.25, got.get(2).getDouble("revenue"), 0);
        // logAdRevenue takes only the amount; the source and the USD currency come from the
        // plugin.
        assertEquals("USD", got.get(2).getString("currency"));
    }

    @Test
    public void installReferrerBroadcastReachesAdjust() {
        int before = Adjust.getTracked().size();
        // The referrer broadcast is addressed to the app's own package.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName());
        activity.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=ads&utm_medium=cpc"));
        activity.sendBroadcast(referrer);
        idle();
        List<Bundle> got = adjustSince(before);
        // Two broadcasts give one record: the copy without a referrer extra is not passed on.
        assertEquals(1, got.size());
        assertEquals("referrer", got.get(0).getString("kind"));
        assertEquals("utm_source=ads&utm_medium=cpc", got.get(0).getString("referrer"));
    }
}
