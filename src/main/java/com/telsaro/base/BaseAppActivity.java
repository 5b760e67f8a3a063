/*
 * Hosts a game page in a WebView and wires native plugins into it. onCreate sets up the theme, a
 * process-wide crash handler, WebView settings and clients, and the plugins, then loads either an
 * external index file or the bundled asset. Lifecycle callbacks pause and resume the WebView,
 * audio and the game scripts. A shared paused flag is checked by delayed script posts and decides
 * whether scripts run now or wait in a queue for onResume. Plugins reach the page and the main
 * thread through postJavascript, runOnMainThread and the static instance.
 */
package com.telsaro.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.DeviceInfoPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseAppActivity extends AppCompatActivity {

    private static final String TAG = BaseAppActivity.class.getSimpleName();

    protected IAppConfig appConfig;

    /**
     * Set in onCreate and not cleared in onDestroy, so getInstance returns the most recently
     * created activity.
     */
    private static BaseAppActivity instance;

    protected WebView webView;
    private LocalStoragePlugin localStorage;
    private DeviceInfoPlugin deviceInfo;
    private LocalPushesPlugin localPushes;
    private AppActivityPlugin appActivity;
    private AndroidNativePlugin nativePlugin;
    private AudioPlugin audio;

    /**
     * Written only in onPause and onResume. volatile makes the latest value visible to isPaused
     * callers on other threads.
     */
    private volatile boolean paused = false;

    /**
     * Holds the log message of the last URL handed to another app. The next uncaught exception
     * appends it to its name and clears it.
     */
    private String lastShouldOverrideUrlLoading = null;

    private SoftInputAssist softInputAssist;

    /**
     * Scripts deferred while paused. onResume runs them in order and then replaces the list.
     */
    private ArrayList<String> postJSActiveQueue = new ArrayList<>();
    private LinkedList<String> consoleMessages = new LinkedList<>();
    private static final int CONSOLE_MESSAGES_LIMIT = 15;

    public abstract IAppConfig getAppConfig();

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        instance = this;

        appConfig = getAppConfig();
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        setTheme(appConfig.getAppTheme());

        super.onCreate(savedInstanceState);
        setContentView(appConfig.getContentView());

        // Installed before the WebView is configured, so crashes during setup are reported with
        // context.
        initExceptionHandler();

        // Created before initPlugins because plugin constructors or early calls may use
        // runOnMainThread.
        mainLoopHandler = new Handler(Looper.getMainLooper());

        webView = findViewById(appConfig.getWebViewId());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleMessages.addLast(consoleMessage.message());
                // Keeps the newest 15 messages. The 16th message pushes out the oldest one.
                while (consoleMessages.size() > CONSOLE_MESSAGES_LIMIT) {
                    consoleMessages.removeFirst();
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String msg = "shouldOverrideUrlLoading " + url + " " + new Date();
                Log.d(TAG, msg);

                // Only URLs containing both "publish/html5" and "?source=" stay in this WebView,
                // and they switch caching to prefer stored copies.
                boolean returnAsIs = url.contains("publish/html5") && url.contains("?source=");
                if (returnAsIs) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                // Any other URL except the index goes to an ACTION_VIEW intent. If no app can
                // handle it, the exception is recorded and the navigation is still cancelled.
                if (!INDEX_HTML.equals(url) && !returnAsIs) {
                    lastShouldOverrideUrlLoading = msg;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        startActivity(intent);
                        return true;
                    } catch (Exception ex) {
                        Log.d(TAG, msg, ex);
                        RuntimeException wrapped = new RuntimeException(msg, ex);
                        recordException(wrapped);
                        return true;
                    }
                }
                Log.d(TAG, "location.reload " + url);
                // Allowed URLs are loaded explicitly and true is still returned, so every
                // navigation goes through loadUrl and never through the WebView's default
                // handling.
                webView.loadUrl(url);
                return true;
            }
        });

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Make some plugins available
        initPlugins();

        // INDEX_HTML is static, so an external path found here persists for later activities in
        // the process. It is also the value shouldOverrideUrlLoading compares against.
        String indexHtml = Utils.getExternalIndexHtml(this);
        if (indexHtml != null) {
            INDEX_HTML = indexHtml;
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Log.d(TAG, "indexHtml " + INDEX_HTML);
        }
        webView.loadUrl(INDEX_HTML);

        appConfig.getCompatUtils().hideSystemUI(this);
        softInputAssist = new SoftInputAssist(this);
    }

    protected void initPlugins() {
        // nativePlugin must exist before makePluginCallable, which adds plugins to it.
        // localStorage is the only plugin here not registered as a JavaScript global.
        localStorage = new LocalStoragePlugin(webView, this);
        deviceInfo = new DeviceInfoPlugin(webView, this);
        localPushes = new LocalPushesPlugin(webView, this);
        appActivity = new AppActivityPlugin(webView, this);
        nativePlugin = new AndroidNativePlugin(webView, this);

        webView.addJavascriptInterface(deviceInfo, "DeviceInfoPlugin");
        webView.addJavascriptInterface(localPushes, "LocalPushesPlugin");
        webView.addJavascriptInterface(appActivity, "AppActivityPlugin");
        webView.addJavascriptInterface(nativePlugin, "AndroidNative");
        audio = new AudioPlugin(webView, this);
        webView.addJavascriptInterface(audio, "AudioPlugin");

        // Reachable through the AndroidNative plugin
        makePluginCallable("LocalStoragePlugin", localStorage);
    }

    // Allow plugins to call JS
    public void _callJsCallback(String callbackId, int status, Object message) {
        // Delegates to nativePlugin, so it works only after initPlugins has run.
        nativePlugin._callJsCallback(callbackId, status, message);
    }

    // Expose plugin to Javascript
    public void makePluginCallable(String name, AndroidWebViewPlugin plugin) {
        nativePlugin.addPlugin(name, plugin);
    }

    public void recordException(Throwable th) {
        Log.e(TAG, "recordException", th);
    }

    private Thread.UncaughtExceptionHandler systemHandler;
    private Thread.UncaughtExceptionHandler exceptionHandler;

    private void initExceptionHandler() {
        // Define engine-wide exception handler.
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                String name = "uncaughtException";
                if (null != lastShouldOverrideUrlLoading) {
                    // Consuming the message attaches a given URL to at most one crash report.
                    name += lastShouldOverrideUrlLoading;
                    lastShouldOverrideUrlLoading = null;
                }
                RuntimeException wrapped = new RuntimeException(name, ex);
                recordException(wrapped);
                if (null != systemHandler) {
                    systemHandler.uncaughtException(t, ex);
                } else {
                    System.exit(1);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    /**
     * The bundled asset page is used unless onCreate finds an external index.
     */
    private static String INDEX_HTML = "file:///android_asset/index.html";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (localStorage != null) {
            // localStorage is torn down before the WebView it was built with, and the WebView
            // field is nulled so posted scripts skip evaluation.
            localStorage.destroy();
            localStorage = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (audio != null) {
            audio.onDestroy();
            audio = null;
        }
        if (softInputAssist != null) {
            softInputAssist.onDestroy();
        }
        // A recreated activity wraps the handler it finds, so this one steps aside
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        webView.onPause();

        if (audio != null) {
            audio.onPause();
        }
        super.onPause();
        // The flag is set after super.onPause. gamePause's delayed runnables read it when they
        // fire, not when they are scheduled.
        paused = true;
        gamePause();

        if (softInputAssist != null) {
            softInputAssist.onPause();
        }
    }

    private void gamePause() {
        if (webView == null) {
            return;
        }
        // The pause script is retried at 1, 2, 3, 5 and 10 seconds. Each run re-checks paused, so
        // a resume in between stops the rest. The script checks cc.game.isPaused itself, so the
        // repeats are harmless.
        Integer[] DELAYS = {1, 2, 3, 5, 10};
        for (int i : Arrays.asList(DELAYS)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        postJavascript("if (!cc.game.isPaused()) { console.log('AppActivity pause game'); cc.game.pause();}");
                    }
                }
            }, i * 1000);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // WebView.resumeTimers and pauseTimers act on all WebViews in the process, not just this
        // one.
        webView.resumeTimers();

        if (audio != null) {
            audio.onStart();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        webView.pauseTimers();

        if (audio != null) {
            audio.onStop();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        webView.onResume();
        paused = false;

        if (audio != null) {
            audio.onResume();
        }

        gameResume();

        if (softInputAssist != null) {
            softInputAssist.onResume();
        }
        // Run js codes that were queued while app was inactive
        for (String js : postJSActiveQueue) {
            postJavascript(js);
        }
        postJSActiveQueue = new ArrayList<>();
    }

    private void gameResume() {
        if (webView == null) {
            return;
        }
        // Resume attempts fire at 1, 2, 3, 5 and 10 seconds. Each fires only if the activity is
        // still not paused.
        Integer[] DELAYS = {1, 2, 3, 5, 10};
        for (int i : Arrays.asList(DELAYS)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("if (cc.game.isPaused()) { console.log('AppActivity resume game'); cc.game.resume();}");
                    }
                }
            }, i * 1000);
        }

        // A second schedule forces a resize event each second for 5 seconds, presumably to
        // re-layout after returning.
        DELAYS = new Integer[] {1, 2, 3, 4, 5};
        for (int i : Arrays.asList(DELAYS)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("cc.view && cc.view._resizeEvent();");
                    }
                }
            }, i * 1000);
        }
    }

    public void postJavascriptActive(final String js) {
        // Scripts run immediately unless the activity is paused. Otherwise they wait for onResume,
        // and their order is kept.
        if (!paused) {
            postJavascript(js);
            return;
        }
        postJSActiveQueue.add(js);
    }

    public void postJavascript(final String js) {
        // webView is checked both here and inside the runnable, because onDestroy can null it
        // after the post but before the script runs.
        if (webView == null) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                // Check if webView is not being disposed
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Only dispatch the back key event to Cocos2d
        String code = "cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))";
        // The activity never finishes on back here. The key is only forwarded to the page, which
        // decides what to do.
        postJavascript(code);
    }

    public boolean isPaused() {
        return paused;
    }

    private Handler mainLoopHandler;

    public void runOnMainThread(Runnable runnable) {
        // The runnable is always posted, even from the main thread, so it runs later and never
        // inline.
        mainLoopHandler.post(runnable);
    }

    public static BaseAppActivity getInstance() {
        return instance;
    }

    public AssetFileDescriptor openAssetFile(String path) {
        try {
            // Returns null when the asset can't be opened, so callers must check for it.
            return getAssets().openFd(path);
        } catch (IOException ex) {
            Log.e(TAG, "open asset file error - " + path, ex);
            return null;
        }
    }

    public List<String> getLastConsoleMessages() {
        // Returns the live list that the console callback keeps changing, not a snapshot.
        return consoleMessages;
    }

    public String getMetaData(String key) {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields "". A failed package lookup is recorded and also yields "".
            return appInfo.metaData.getString(key, "");
        } catch (PackageManager.NameNotFoundException ex) {
            recordException(ex);
            Log.e(TAG, "getMetaData " + key + " error", ex);
            return "";
        }
    }

    public String getStringResourceByName(String name) {
        int resourceId = getResources().getIdentifier(name, "string", getPackageName());
        // getIdentifier returns 0 when no string resource has that name, which maps to "".
        return (resourceId == 0) ? "" : getString(resourceId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwarded only after initPlugins has created the local pushes plugin.
        if (localPushes != null){
            localPushes.onNewIntent(intent);
        }
    }
}
