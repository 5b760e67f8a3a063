/*
 * Provides display helpers through a shared INSTANCE. One reads the full physical screen size of
 * an activity's display. The other puts the activity into sticky immersive full screen and
 * reapplies it whenever the system bars come back.
 */
package com.telsaro.base.compat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;

import androidx.annotation.NonNull;

public class CompatUtils {
    private static final String TAG = CompatUtils.class.getSimpleName();
    public static final CompatUtils INSTANCE = new CompatUtils();

    public Size getDisplaySize(@NonNull Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the areas taken by the system bars, so the size is the whole
        // screen and not only the app window.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        Size size = new Size(metrics.widthPixels, metrics.heightPixels);
        Log.d(TAG, "getDisplaySize " + size.getWidth() + " - " + size.getHeight());
        return size;
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUI(@NonNull Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                        // lay the content out under the system bars so that it
                        // doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        // The listener calls hideSystemUI again on every visibility change, so the bars are hidden
        // again as soon as they show. Each call installs a fresh listener, which replaces the
        // previous one on the decor view.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideSystemUI(activity);
            }
        });
    }
}
