/*
 * Runs the Play in-app review flow for a WebView page and reports the outcome to a JavaScript
 * callback named by the page. The request and the launch are chained asynchronously: the review
 * info must be obtained first, only a successful result is passed to the launch, and the launch's
 * completion triggers the callback.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class ReviewPlugin extends AndroidWebViewPlugin {
    private static final String TAG = ReviewPlugin.class.getSimpleName();

    public ReviewPlugin(WebView webview, BaseAppActivity activity) {
        super(webview, activity);
    }

    /**
     * Reports CODE_ERROR to the callback only when a review can't be requested. Once the flow
     * launches, CODE_OK is reported whether or not a review was left.
     */
    public void requestReview(String callback) {
        Log.d(TAG, "requestReview - start");
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // This listener runs once the request task completes, so the callback fires after
        // requestReview has already returned.
        request.addOnCompleteListener(task -> {
            Log.d(TAG, "requestReview - finish");
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Log.d(TAG, "launchReviewFlow - start");
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // The finish task's own success is not inspected; any completion of the launch
                // reaches the callback as CODE_OK.
                flow.addOnCompleteListener(finish -> {
                    Log.d(TAG, "launchReviewFlow - finish");
                    callJSCallback(callback, CODE_OK);
                });
            } else {
                callJSCallback(callback, CODE_ERROR);
            }
        });
    }
}
