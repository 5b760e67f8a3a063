// Stand-in for the Facebook Android SDK: FacebookCallback, the result callback of login, share and dialogs.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
