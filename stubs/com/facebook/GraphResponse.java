// Stand-in for the Facebook Android SDK: GraphResponse, the answer to a GraphRequest (here always an error:
// the Graph API cannot be reached, so there is no JSON body and no raw response).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, String rawResponse, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: -1, graphObject: " + jsonObject + ", error: " + error + "}";
    }
}
