/*
 * Checks Google sign-in through the page's social interface: init and refresh answer with the
 * guarded onInit script, login opens the sign-in screen and reports a code through onLogin, and
 * the interface then exposes the account's id, id token and profile. signIn plays the screen's
 * result back as the system would, so a test sets the outcome by whether an account is on the
 * device.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.telsaro.android.plugins.AndroidSocialPlugin;

import java.net.URLDecoder;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class AndroidSocialPluginTest extends AppTest {

    /**
     * onInit runs only while the page is initializing the Android social code, so the page decides
     * whether a repeated notice still applies.
     */
    private static final String ON_INIT =
            "if (telsaro.social.socialInitializing === telsaro.AndroidSocial.CODE) {    telsaro.social.onInit();}";

    private AndroidSocialPlugin social() {
        return plugin("AndroidSocialPlugin");
    }

    /** Opens the sign-in screen from the page and delivers its result as the system does. */
    private void signIn() {
        social().login();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().endsWith("SignInHubActivity"));
        // An OK result with an empty intent: the outcome rests on the device's account, and idle
        // lets the posted scripts land.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        idle();
    }

    @Test
    public void loginThroughTheSignInScreenReportsTheAccount() throws Exception {
        social().init();
        assertEquals(Collections.singletonList(ON_INIT), scripts());

        GoogleSignIn.putAccountOnDevice(activity, "g-1", "ann@example.com", "Ann Lee", "https://example.com/ann.png");
        signIn();
        // Code 0 marks a successful login.
        assertEquals(Collections.singletonList("telsaro.social.onLogin(0)"), scripts("telsaro.social."));
        assertTrue(social().isLoggedIn());
        assertEquals("g-1", social().getUserID());
        // the id token is issued for the app's auth_web_client_id
        String claims = new String(Base64.decode(social().getAccessToken().split("\\.")[1], Base64.URL_SAFE));
        assertEquals("adventure-web-client-id", new JSONObject(claims).getString("aud"));

        // aboutMe is URL-encoded JSON; the display name fills both first_name and name, and the
        // picture url is encoded once more inside it.
        JSONObject me = new JSONObject(URLDecoder.decode(social().aboutMe(), "UTF-8"));
        assertEquals("g-1", me.getString("id"));
        assertEquals("ann@example.com", me.getString("email"));
        assertEquals("Ann Lee", me.getString("first_name"));
        assertEquals("Ann Lee", me.getString("name"));
        assertEquals("https://example.com/ann.png",
                URLDecoder.decode(me.getJSONObject("picture").getJSONObject("data").getString("url"), "UTF-8"));

        // a refresh with the signed-in account signs it in silently
        social().refresh();
        assertEquals(Collections.singletonList(ON_INIT), scripts());
        assertTrue(social().isLoggedIn());

        // After sign-out, refresh still posts onInit and the profile becomes an empty object.
        social().signOut();
        social().refresh();
        assertEquals(Collections.singletonList(ON_INIT), scripts());
        assertEquals("{}", URLDecoder.decode(social().aboutMe(), "UTF-8"));
    }

    @Test
    public void closingTheSignInScreenWithoutAnAccountIsAFailure() {
        signIn();
        // Code 1 reports the failure, and the user id reads as an empty string, not null.
        assertEquals(Collections.singletonList("telsaro.social.onLogin(1)"), scripts("telsaro.social."));
        assertFalse(social().isLoggedIn());
        assertEquals("", social().getUserID());
    }

    @Test
    public void refreshAfterTheAccountLeftTheDeviceLogsOut() {
        GoogleSignIn.putAccountOnDevice(activity, "g-1", "ann@example.com", "Ann Lee", "https://example.com/ann.png");
        signIn();
        // The account behind the sign-in is removed and the scripts drained, so refresh finds it
        // gone: onInit is posted, the user is logged out and no last signed-in account remains.
        AccountManager.get(activity).removeAccountExplicitly(new Account("ann@example.com", "com.google"));
        scripts();

        social().refresh();
        assertEquals(Collections.singletonList(ON_INIT), scripts());
        assertFalse(social().isLoggedIn());
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(activity));
    }
}
