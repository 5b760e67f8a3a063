// Stand-in for Google Mobile Ads (AdMob): an error code and message with the domain it came from.
package com.google.android.gms.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Unlike the SDK's JSON, this one has no Cause key, and the stub has no getDomain().
     */
    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("Code", code)
                    .put("Message", message)
                    .put("Domain", domain)
                    .toString(2);
        } catch (JSONException e) {
            return "AdError " + code + ": " + message;
        }
    }
}
