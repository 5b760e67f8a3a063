/*
 * Tests the store-facing plugins on the activity that AppTest provides: a YooKassa checkout page
 * opened as a Custom Tab and its close reported on return, the advertising id matching the
 * device's, the install referrer read from a Play Store service registered in Robolectric's
 * package manager, and a review request answered through the platform callback. Each test drives a
 * plugin or native call, then compares the JavaScript call strings that scripts returns for a
 * keyword.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;

import java.util.Arrays;

import org.junit.Test;

/** YooKassa widget, advertising id and install referrer, in-app review. */
public class StoreServicesTest extends AppTest {

    /**
     * Package name of the Play Store; the referrer test installs a package under this name and
     * registers its referrer service.
     */
    private static final String PLAY_STORE = "com.android.vending";
    private static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    @Test
    public void yooKassaWidgetOpensInACustomTabAndReportsItsClose() {
        this.<YooKassaPlugin>plugin("YooKassaPlugin").openWidget("https://yoomoney.ru/checkout/payments/v2/contract?orderId=42");
        // getNextStartedActivity hands back the oldest started intent not yet read, so this must
        // be the one the widget started.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://yoomoney.ru/checkout/payments/v2/contract?orderId=42"), tab.getData());
        // The Custom Tabs session extra is what makes this VIEW intent open as a Custom Tab rather
        // than a plain browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // Stopping and resuming the activity acts as the user leaving the tab and coming back;
        // exactly one close call must follow.
        controller.pause().stop();
        controller.start().resume();
        assertEquals(Arrays.asList("telsaro.payments.onWidgetClosed()"), scripts("onWidgetClosed"));
        // A second round trip with no widget opened must give no close call, so a close is
        // reported once per opened widget.
        controller.pause().stop();
        controller.start().resume();
        assertEquals("no widget open", 0, scripts("onWidgetClosed").size());
    }

    @Test
    public void advertisingIdIsTheDevicesOnceLookedUp() throws Exception {
        AdverstingPlugin plugin = plugin("AdverstingPlugin");
        String expected = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The plugin's id stays empty until its lookup finishes, so this waits up to 200 × 50 ms =
        // 10 s; an id still empty then fails the assertion.
        for (int i = 0; i < 200 && plugin.getIdfa().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, plugin.getIdfa());
    }

    @Test
    public void installReferrerComesFromThePlayStore() {
        AdverstingPlugin plugin = plugin("AdverstingPlugin");
        plugin.getInstallReferrer();
        // With no Play Store installed, the request must produce no callback at all.
        assertEquals("no Play Store: nothing to report", 0, scripts("onInstallReferrerReceived").size());

        // Install the Play Store with its referrer service resolvable by the bind action, so the
        // second request can connect.
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.setLongVersionCode(84021600);
        shadowOf(activity.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(PLAY_STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(REFERRER_ACTION));
        // Play Store side of the referrer service: c answers with a referrer and zero timestamps.
        IGetInstallReferrerService.Stub binder = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=google-play&utm_medium=organic");
                details.putLong("referrer_click_timestamp_seconds", 0);
                details.putLong("install_begin_timestamp_seconds", 0);
                return details;
            }
        };
        // Robolectric hands this binder to whoever binds that component.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, binder);

        plugin.getInstallReferrer();
        // The referrer reaches the script percent-encoded: '=' becomes %3D and '&' becomes %26.
        assertEquals(Arrays.asList("telsaro.Adversting.onInstallReferrerReceived('utm_source%3Dgoogle-play%26utm_medium%3Dorganic');"),
                scripts("onInstallReferrerReceived"));
    }

    @Test
    public void reviewAnswersOnceTheFlowCompletes() throws Exception {
        // No waiting here: once callNative returns, the callback must carry code 0 and the payload
        // "{}" percent-encoded as %7B%7D.
        callNative("ReviewPlugin.requestReview", "{}");
        assertEquals(Arrays.asList("telsaro.platform.callCallback(\"ReviewPlugin.requestReview\", 0,\"%7B%7D\")"),
                scripts("ReviewPlugin.requestReview"));
    }
}
