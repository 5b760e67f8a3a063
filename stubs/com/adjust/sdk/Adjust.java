// Stand-in for the Adjust SDK: records and logs the events, ad revenue and referrers it is given;
// nothing is sent. Tests read the record with getTracked().
package com.adjust.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";

    private static final List<Bundle> tracked = new ArrayList<>();

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent " + event.eventToken + " revenue " + event.revenue + " " + event.currency
                + " orderId " + event.orderId);
        Bundle b = new Bundle();
        b.putString("kind", "event");
        b.putString("event_token", event.eventToken);
        if (event.revenue != null) {
            b.putDouble("revenue", event.revenue);
            b.putString("currency", event.currency);
        }
        if (event.orderId != null) {
            b.putString("order_id", event.orderId);
        }
        record(b);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.d(TAG, "trackAdRevenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency);
        Bundle b = new Bundle();
        b.putString("kind", "ad_revenue");
        b.putString("source", adRevenue.source);
        if (adRevenue.revenue != null) {
            b.putDouble("revenue", adRevenue.revenue);
            b.putString("currency", adRevenue.currency);
        }
        record(b);
    }

    static void referrer(String referrer) {
        Log.d(TAG, "referrer " + referrer);
        Bundle b = new Bundle();
        b.putString("kind", "referrer");
        b.putString("referrer", referrer);
        record(b);
    }

    /**
     * Test-only read of what was tracked, oldest first, one Bundle each: "kind" ("event",
     * "ad_revenue" or "referrer") and its values ("event_token", "revenue", "currency",
     * "order_id" / "source", "revenue", "currency" / "referrer"). Process-wide.
     */
    public static synchronized List<Bundle> getTracked() {
        return new ArrayList<>(tracked);
    }

    private static synchronized void record(Bundle b) {
        tracked.add(b);
    }
}
