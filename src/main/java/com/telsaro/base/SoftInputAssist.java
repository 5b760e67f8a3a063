package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the page usable while the soft keyboard is shown in the full-screen activity: the content
 * is sized to the visible part of the window on every global layout.
 */
public class SoftInputAssist {

    private ViewGroup contentContainer;
    private View rootView;
    private ViewGroup.LayoutParams rootViewLayout;
    private final Rect contentAreaOfWindowBounds = new Rect();
    /**
     * Starts at 0, so the first global layout always sets the height to the visible frame.
     */
    private int usableHeightPrevious = 0;
    private final ViewTreeObserver.OnGlobalLayoutListener listener = this::possiblyResizeChildOfContent;

    /**
     * Must run after the content view is set: the first child of the content container is the view
     * resized, and without one getLayoutParams throws here.
     */
    public SoftInputAssist(Activity activity) {
        contentContainer = activity.findViewById(android.R.id.content);
        rootView = contentContainer.getChildAt(0);
        rootViewLayout = rootView.getLayoutParams();
    }

    /**
     * Called by onDestroy too, so the listener never stays registered on a view this helper has
     * let go.
     */
    public void onPause() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void onResume() {
        if (rootView == null) {
            return;
        }
        // The observer taken before the view is attached is merged into the window's one and dies,
        // so the current observer is asked each time.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void onDestroy() {
        onPause();
        contentContainer = null;
        rootView = null;
        rootViewLayout = null;
    }

    private void possiblyResizeChildOfContent() {
        // The visible frame leaves out what covers the window, such as the soft keyboard.
        contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
        int usableHeightNow = contentAreaOfWindowBounds.height();
        // requestLayout brings another global layout; it sees the same height and does nothing, so
        // the resizing cannot loop.
        if (usableHeightNow != usableHeightPrevious) {
            rootViewLayout.height = usableHeightNow;
            rootView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
