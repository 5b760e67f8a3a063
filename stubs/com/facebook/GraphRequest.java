// Stand-in for the Facebook Android SDK: GraphRequest. graph.facebook.com is not reachable from here, so
// executeAsync answers (later, on the main looper) with a network error response (error code -1).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.UnknownHostException;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /**
     * Unlike the SDK, this opens no connection and returns nothing instead of a
     * GraphRequestAsyncTask; each call gets the same network error, posted to the main looper.
     */
    public void executeAsync() {
        Log.d(TAG, "executeAsync " + httpMethod + " " + graphPath + " parameters " + parameters
                + " token " + accessToken);
        FacebookException failure = new FacebookException(new UnknownHostException(
                "Unable to resolve host \"graph.facebook.com\": No address associated with hostname"));
        final GraphResponse response = new GraphResponse(null, null,
                new FacebookRequestError(-1, failure.getMessage()));
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS)) {
            Log.d(TAG, "Response " + graphPath + ": " + response);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }
}
