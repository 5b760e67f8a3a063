// Stand-in for Play Core in-app review: requestReviewFlow succeeds with a ReviewInfo and
// launchReviewFlow completes (the real flow never says whether a review was left).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static final String TAG = "ReviewManager";

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.d(TAG, "requestReviewFlow " + context.getPackageName());
        // Always succeeds here; Play Core's request can fail.
        return new CompletedTask<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.d(TAG, "launchReviewFlow " + activity + " " + reviewInfo);
        if (reviewInfo == null) {
            throw new IllegalArgumentException("ReviewInfo must not be null");
        }
        // No review dialog appears; the task just completes.
        return new CompletedTask<>(null);
    }

    /** A task that has already succeeded; its listeners are called later on the main looper. */
    private static final class CompletedTask<T> extends Task<T> {
        private final T result;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        CompletedTask(T result) {
            this.result = result;
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            mainHandler.post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public T getResult() {
            return result;
        }
    }
}
