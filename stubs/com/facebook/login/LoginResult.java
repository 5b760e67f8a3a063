// Stand-in for the Facebook Android SDK: LoginResult. No Facebook account can log in here, so none is ever made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
