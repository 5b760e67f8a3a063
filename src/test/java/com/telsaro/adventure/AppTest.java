/*
 * Each test gets the activity resumed, its WebView shadowed by PageShadow, and reads posted
 * scripts in order through one shared read position. Plugins are reached by plugin or callNative,
 * and every read idles the main looper first so posted work has run.
 */
package com.telsaro.adventure;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telsaro.base.plugins.AndroidNativePlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as the launcher does and plays the page: calls the objects the activity exposed
 * and reads the scripts it posts back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class AppTest {

    protected ActivityController<AdventureAppActivity> controller;
    protected AdventureAppActivity activity;
    protected PageShadow page;
    /**
     * Index of the first script not yet returned; scripts() moves it to the end.
     */
    private int read = 0;

    @Before
    public void startApp() {
        // The launch intent comes from the package manager, so the activity registered for
        // launching is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(AdventureAppActivity.class, launch).setup();
        activity = controller.get();
        page = Shadow.extract(activity.findViewById(R.id.webview));
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T> T plugin(String name) {
        // Unchecked: a wrong type shows only as a ClassCastException where the result is used.
        return (T) page.getJavascriptInterface(name);
    }

    protected void callNative(String method, String args) throws Exception {
        this.<AndroidNativePlugin>plugin("AndroidNative").callNative(method, args);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The scripts posted since the last call. */
    protected List<String> scripts() {
        idle();
        // Copied, because subList is only a view over a list that keeps growing.
        List<String> fresh = new ArrayList<>(page.scripts.subList(read, page.scripts.size()));
        read = page.scripts.size();
        return fresh;
    }

    /** The scripts posted since the last call that contain the text. */
    protected List<String> scripts(String containing) {
        // Scripts that don't match are still marked read.
        return scripts().stream().filter(s -> s.contains(containing)).collect(Collectors.toList());
    }
}
