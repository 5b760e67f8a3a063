// Stand-in for the Facebook Android SDK: LoggingBehavior, the kinds of SDK logging the app can turn on
// (REQUESTS makes GraphRequest log the parameters it was given as well).
package com.facebook;

/**
 * Only REQUESTS here; the SDK enum has more values.
 */
public enum LoggingBehavior {
    REQUESTS
}
