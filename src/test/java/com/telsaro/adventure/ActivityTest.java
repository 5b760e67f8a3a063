/*
 * Drives the launched activity through pause, resume, the back key, link taps, window setup, crash
 * reports and keyboard resizing, and checks what the page receives or the activity records. Each
 * test drains the scripts already posted with scripts(), acts, and reads only the new ones, using
 * count to tally those that contain a piece of text. Links go straight to the page's WebViewClient
 * as requests built by request, and crash reports are read back from FirebaseCrashlytics.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPhoneWindow;

/** Lifecycle, links, immersive mode, crash reports and the soft-keyboard helper of the activity. */
public class ActivityTest extends AppTest {

    /**
     * The bundled start page; like the game link it loads in the WebView itself, and later asserts
     * use it as the page that stays loaded.
     */
    private static final String INDEX = "file:///android_asset/index.html";

    @Test
    public void pauseResumeAndBackReachThePage() {
        // Drains the startup scripts, so the counts below cover only the paused span.
        scripts();
        controller.pause();
        // Posted while paused, this script is held back: ten paused seconds show none of it, yet
        // it arrives exactly once after resume.
        activity.postJavascriptActive("telsaro.platform.nativeEvent(\"queued\", \"{}\")");
        idleFor(10_000);
        List<String> paused = scripts();
        // The pause call is repeated five times in ten seconds, not sent once.
        assertEquals(5, count(paused, "cc.game.pause()"));
        assertEquals(0, count(paused, "queued"));

        controller.resume();
        idleFor(10_000);
        List<String> resumed = scripts();
        assertEquals(1, count(resumed, "queued"));
        // Resume likewise repeats the resume and resize calls five times, and no pause call
        // follows it.
        assertEquals(5, count(resumed, "cc.game.resume()"));
        assertEquals(5, count(resumed, "cc.view._resizeEvent()"));
        assertEquals(0, count(resumed, "cc.game.pause()"));

        // Down and up give one back event to the page, and the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Collections.singletonList("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))"), scripts());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checksStopOnceTheStateChangesBack() {
        // Ten seconds first, so the repeated calls left from startup have run out before the
        // drain.
        idleFor(10_000);
        scripts();
        controller.pause();
        idleFor(1_000);
        assertEquals(1, count(scripts(), "cc.game.pause()"));
        controller.resume();
        idleFor(1_000);
        List<String> resumed = scripts();
        assertEquals(0, count(resumed, "cc.game.pause()"));
        assertEquals(1, count(resumed, "cc.game.resume()"));
        assertEquals(1, count(resumed, "cc.view._resizeEvent()"));
        // Pausing again stops the repeated resume and resize calls: ten seconds later none of
        // either has been posted.
        controller.pause();
        idleFor(10_000);
        List<String> later = scripts();
        assertEquals(0, count(later, "cc.game.resume()") + count(later, "cc.view._resizeEvent()"));
    }

    @Test
    public void linksOpenInABrowserUnlessTheyAreTheGame() {
        WebView view = activity.findViewById(R.id.webview);
        WebViewClient client = page.getWebViewClient();
        // A foreign link and the game address without its query both open a browser with that
        // exact address, and true keeps the WebView from loading them.
        for (String url : Arrays.asList("https://example.com/rules", "https://games.example.com/publish/html5/index.html")) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url)));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(url), browser.getData());
        }

        // The game address with this query loads in place with the cache preferred over the
        // network, as does the bundled page; no activity is started for either.
        String game = "https://games.example.com/publish/html5/index.html?source=android";
        assertTrue(client.shouldOverrideUrlLoading(view, request(game)));
        assertEquals(game, page.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
        assertTrue(client.shouldOverrideUrlLoading(view, request(INDEX)));
        assertEquals(INDEX, page.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a link no installed app can open is recorded and ignored
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities makes starting an unresolved intent throw; the link is still reported as
        // handled, an exception caused by ActivityNotFoundException is recorded, and the page
        // stays on the index.
        assertTrue(client.shouldOverrideUrlLoading(view, request("unknown-app://open")));
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        assertTrue(recorded.get(recorded.size() - 1).getCause() instanceof ActivityNotFoundException);
        assertEquals(INDEX, page.getLastLoadedUrl());
    }

    @Test
    public void systemBarsAreHidden() {
        // The window draws behind the system bars, both bars start hidden, and a swipe shows them
        // only briefly.
        assertFalse(((ShadowPhoneWindow) Shadow.extract(activity.getWindow())).getDecorFitsSystemWindows());
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        WindowInsets shown = activity.getWindow().getDecorView().getRootWindowInsets();
        assertFalse(shown.isVisible(WindowInsets.Type.statusBars()));
        assertFalse(shown.isVisible(WindowInsets.Type.navigationBars()));
    }

    @Test
    public void recordedExceptionIsLoggedThenSentToCrashlytics() {
        ShadowLog.clear();
        RuntimeException failure = new RuntimeException("page failed");
        // The exception is recorded as given, not wrapped, and logged first under the activity's
        // tag and then by Crashlytics.
        activity.recordException(failure);
        List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        assertSame(failure, recorded.get(recorded.size() - 1));
        List<String> tags = ShadowLog.getLogs().stream().filter(log -> log.throwable == failure)
                .map(log -> log.tag).collect(Collectors.toList());
        assertEquals(Arrays.asList("BaseAppActivity", "FirebaseCrashlytics"), tags);
    }

    @Test
    public void uncaughtExceptionIsRecordedOnceWithTheLastLink() {
        // The default handler is swapped for one that collects what it is passed, and restored in
        // finally for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            // the activity is recreated, e.g. after the system language changed
            Robolectric.buildActivity(AdventureAppActivity.class).setup().pause().stop().destroy();
            WebView view = Robolectric.buildActivity(AdventureAppActivity.class).setup().get().findViewById(R.id.webview);
            // Read after the second setup, this is the handler that activity installed, and the
            // link tapped next is the last action it reports.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.com/rules"));

            int known = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
            Error crash = new OutOfMemoryError();
            // Two calls give two reports: the first joins uncaughtException with the last link and
            // wraps the error as cause, the second is plain uncaughtException, so the link is
            // reported once; each call hands the error on to the previous handler.
            handler.uncaughtException(Thread.currentThread(), crash);
            handler.uncaughtException(Thread.currentThread(), crash);
            List<Throwable> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
            assertEquals(known + 2, recorded.size());
            assertTrue(recorded.get(known).getMessage().startsWith("uncaughtExceptionshouldOverrideUrlLoading https://example.com/rules "));
            assertSame(crash, recorded.get(known).getCause());
            assertEquals("uncaughtException", recorded.get(known + 1).getMessage());
            assertEquals(Arrays.asList(crash, crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void contentFollowsTheVisibleFrameOnlyWhileResumed() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Starts at 470; with a 600 high screen, a layout pass while paused changes nothing
        // because pausing removed the listener, and after resume the same pass sets 600.
        assertEquals(470, content.getLayoutParams().height);
        controller.pause();
        RuntimeEnvironment.setQualifiers("h600dp");
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(470, content.getLayoutParams().height);
        controller.resume();
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(600, content.getLayoutParams().height);
    }

    /**
     * A script holding the text twice still counts once.
     */
    private static int count(List<String> scripts, String part) {
        return (int) scripts.stream().filter(s -> s.contains(part)).count();
    }

    /**
     * A main-frame GET with a gesture, no redirect and no headers, like a plain link tap.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
