// Stand-in for Firebase Crashlytics: records and logs the exceptions it is given; nothing is sent.
// Tests read the record with getRecordedExceptions() (process-wide, it grows across tests).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<Throwable> recorded = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.d(TAG, "recordException", throwable);
        synchronized (this) {
            // Only kept here; Crashlytics queues it as a non-fatal report.
            recorded.add(throwable);
        }
    }

    /** Test-only read of the recorded exceptions, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recorded);
    }
}
