// Stand-in for the Facebook Android SDK: HttpMethod of a Graph API request.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
