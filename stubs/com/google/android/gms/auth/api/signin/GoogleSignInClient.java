// Stand-in for Google Sign-In: silent sign-in works only for an account this app signed in before
// (else status 4, sign-in required); the sign-in screen is remembered for getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private static final String TAG = "GoogleSignInClient";
    static final String SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    Context getContext() {
        return context;
    }

    GoogleSignInOptions getOptions() {
        return options;
    }

    /**
     * This stub only looks up the saved account again in AccountManager, while the real client
     * asks Google services to refresh the sign-in.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        Log.d(TAG, "silentSignIn " + options);
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(context);
        GoogleSignInAccount account = last == null ? null : GoogleSignIn.signIn(context, last.getEmail(), options);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    /**
     * This stub only clears the saved account in app prefs; the real sign-out also goes through
     * Google services.
     */
    public Task<Void> signOut() {
        Log.d(TAG, "signOut");
        GoogleSignIn.clearSignedInAccount(context);
        return Tasks.forResult(null);
    }

    /** The intent for the account chooser; its result is read by GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        Log.d(TAG, "getSignInIntent " + options);
        GoogleSignIn.startSignIn(this);
        return new Intent().setComponent(new ComponentName(context.getPackageName(), SIGN_IN_ACTIVITY));
    }
}
