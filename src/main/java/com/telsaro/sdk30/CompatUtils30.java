/*
 * Overrides the base compatibility helpers with API 30 window calls and falls back to the
 * superclass on older releases. Display size comes from the current window metrics, and system
 * bars are hidden through the window insets controller, with the hiding re-applied whenever system
 * UI visibility changes. A single shared instance is exposed as INSTANCE.
 */
package com.telsaro.sdk30;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.telsaro.base.compat.CompatUtils;

public class CompatUtils30 extends CompatUtils {
    private static final String TAG = CompatUtils30.class.getSimpleName();

    public static final CompatUtils30 INSTANCE = new CompatUtils30();

    @Override
    public Size getDisplaySize(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return super.getDisplaySize(activity);
        }
        // These bounds describe the app's current window, which can be smaller than the physical
        // screen, for example in split-screen mode.
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        Size size = new Size(bounds.width(), bounds.height());
        Log.d(TAG, "getDisplaySize " + size.getWidth() + " - " + size.getHeight());
        return size;
    }

    @Override
    public void hideSystemUI(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            super.hideSystemUI(activity);
            return;
        }
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        activity.getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController insetsController = activity.getWindow().getInsetsController();
        if (insetsController != null) {
            insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            // An edge swipe shows the bars only temporarily, and they hide again without the app
            // doing anything.
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Every visibility change re-runs the whole hiding sequence, and each run sets
                // this listener again, replacing the previous one.
                hideSystemUI(activity);
            }
        });
    }
}
