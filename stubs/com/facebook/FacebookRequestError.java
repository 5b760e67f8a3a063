// Stand-in for the Facebook Android SDK: FacebookRequestError. The Graph API is not reachable here, so the only
// error made is the SDK's network error: error code -1 and the message of the connection failure.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: -1, errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
