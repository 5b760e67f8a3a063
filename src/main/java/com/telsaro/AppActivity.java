/*
 * Creates the web view's plugin set and routes activity events to the plugins that need them.
 * initPlugins lets the base class run first, then builds each plugin around the same web view and
 * activity. Four plugins are exposed to page script with addJavascriptInterface under their simple
 * class names, and two are registered through makePluginCallable. Activity results reach the
 * Facebook and messages plugins after the base class sees them, and recorded exceptions go to
 * Crashlytics as well as to the base handler.
 */
package com.telsaro;

import android.content.Intent;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.facebook.FacebookPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppActivity extends BaseAppActivity {

    private static final String TAG = AppActivity.class.getSimpleName();

    /**
     * Created by initPlugins but exposed through neither script route; it only receives activity
     * results and the destroy call.
     */
    private IFacebookPlugin facebook;
    protected AdjustPlugin adjust;
    private FirebasePlugin firebase;
    private MessagesPlugin messages;
    private ReviewPlugin review;
    private AdverstingPlugin advertising;
    private AdMobPlugin adMob;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        facebook = new FacebookPlugin(webView, this);
        adjust = new AdjustPlugin(webView, this);
        firebase = new FirebasePlugin(webView, this);
        messages = new MessagesPlugin(webView, this);
        review = new ReviewPlugin(webView, this);
        advertising = new AdverstingPlugin(webView, this);
        adMob = new AdMobPlugin(webView, this);

        webView.addJavascriptInterface(adjust, AdjustPlugin.class.getSimpleName());
        webView.addJavascriptInterface(firebase, FirebasePlugin.class.getSimpleName());
        webView.addJavascriptInterface(messages, MessagesPlugin.class.getSimpleName());
        webView.addJavascriptInterface(advertising, AdverstingPlugin.class.getSimpleName());

        makePluginCallable(AdMobPlugin.class.getSimpleName(), adMob);
        makePluginCallable(ReviewPlugin.class.getSimpleName(), review);
    }

    @Override
    public void recordException(Throwable throwable) {
        super.recordException(throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The null checks skip plugins that initPlugins has not created yet, or that onDestroy has
        // already released.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
        }
        if (messages != null) {
            messages.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (facebook != null) {
            facebook.onDestroy();
            // Cleared after release so that a result arriving later is not passed to a destroyed
            // plugin.
            facebook = null;
        }
        super.onDestroy();
    }

}
