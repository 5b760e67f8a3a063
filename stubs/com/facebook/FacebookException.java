// Stand-in for the Facebook Android SDK: FacebookException, the error the SDK reports to callbacks.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }

    /**
     * Package-private here; public in the SDK.
     */
    FacebookException(Throwable cause) {
        super(cause);
    }
}
