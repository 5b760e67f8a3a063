/*
 * Drives the Facebook plugin the way the page would, then checks what it posts back to the page,
 * what it logs and which screens it starts. Most checks read a posted script through posted(),
 * which expects exactly one script with the given prefix and decodes its last, URL-encoded
 * argument as JSON. An empty JSON object there means nothing was reported. Screens the plugin
 * opens are closed with closeStartedScreen(), which delivers a cancelled result so the plugin's
 * result handling runs. The app id is "0", so token("0") belongs to this app and token("999") to
 * another.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.telsaro.facebook.FacebookPlugin;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookPluginTest extends AppTest {

    private FacebookPlugin fb() {
        return plugin("FacebookPlugin");
    }

    /**
     * Builds a token with the fixed token string "tok", user "u1" and two permissions for the
     * given app id; the tests compare against these values.
     */
    private static AccessToken token(String appId) {
        return new AccessToken("tok", appId, "u1", Arrays.asList("email", "user_friends"), null);
    }

    /** The URL-encoded JSON last argument of the one script starting with prefix. */
    private JSONObject posted(String prefix) throws Exception {
        List<String> found = scripts(prefix);
        assertEquals(found.toString(), 1, found.size());
        String s = found.get(0);
        // Cuts out the text between the last pair of single quotes, dropping the closing quote and
        // parenthesis; e.g. for "f(1, '%7B%7D')" of length 14, the search backwards from index 11
        // finds the quote at 5, so substring(6, 12) is "%7B%7D", which decodes to {}.
        return new JSONObject(URLDecoder.decode(s.substring(s.lastIndexOf('\'', s.length() - 3) + 1, s.length() - 2), "UTF-8"));
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text of the entries ShadowLog holds for the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Closes the screen the app started last, as the system delivers its result. */
    private Intent closeStartedScreen() {
        // getNextStartedActivity hands over the latest started intent and removes it, so a later
        // call sees only screens started after this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // idle() runs what the delivered result queued before the caller reads scripts or logs.
        idle();
        return started;
    }

    @Test
    public void initAndANewSessionReportTheTokenData() throws Exception {
        fb().init();
        // With no current token, init answers with an empty object.
        assertEquals(0, posted("telsaro.social.onInit(").length());

        // Setting the current token is enough for the plugin to report a login; no init or login
        // call is made first.
        AccessToken.setCurrentAccessToken(token("0"));
        // instant mode: the player id needs the Graph API, which is unreachable, so not logged in
        JSONObject login = posted("telsaro.social.onLogin(1, ");
        assertEquals("tok", login.getString("accessToken"));
        assertEquals("u1", login.getString("userID"));
        // The token is built without a graph domain, yet the plugin reports "gaming".
        assertEquals("gaming", login.getString("graphDomain"));
        assertTrue(logs("GraphRequest").stream().anyMatch(m -> m.contains("instant_game_player_id")));
        assertFalse(fb().isLoggedIn());
        assertEquals("tok", fb().getAccessToken());
        assertEquals("u1", fb().getUserID());
        // Permissions come back joined by commas, in the token's order.
        assertEquals("email,user_friends", fb().getPermissionList());

        fb().init();
        // Once a token is current, a second init answers with its data.
        assertEquals("tok", posted("telsaro.social.onInit(").getString("accessToken"));

        fb().logout();
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout the token getter answers an empty string rather than null.
        assertEquals("", fb().getAccessToken());
    }

    @Test
    public void tokenOfAnotherAppIsExpiredAndNotUsed() throws Exception {
        AccessToken.setCurrentAccessToken(token("999"));
        // Drains the scripts posted so far, so posted() below finds only the init answer.
        scripts();
        assertEquals("", fb().getAccessToken());
        // A token of another app id is not just ignored: the plugin leaves it expired.
        assertTrue(AccessToken.getCurrentAccessToken().isExpired());
        assertFalse(fb().isLoggedIn());
        fb().init();
        assertEquals(0, posted("telsaro.social.onInit(").length());
    }

    @Test
    public void loginOpensTheLoginScreenWhoseCloseIsACancel() throws Exception {
        // An empty permission string starts no login screen.
        fb().login("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        fb().login("email,public_profile");
        Intent started = closeStartedScreen();
        // The permission string is split on commas into the list the login screen receives.
        assertEquals(Arrays.asList("email", "public_profile"), started.getStringArrayListExtra("permissions"));
        assertTrue(logs("LoginManager").stream().anyMatch(m -> m.contains("onCancel")));
        // The cancel reaches the page as an onLogin with first argument 1 and an empty object.
        assertEquals(0, posted("telsaro.social.onLogin(1, ").length());
    }

    @Test
    public void apiPostsTheGraphError() throws Exception {
        fb().enableDebug(true);
        fb().api("/me", "GET", "{\"fields\":\"id\"}", "cb1");
        idle();
        JSONObject error = posted("telsaro.social.onApi('cb1', ");
        // The Graph host cannot be reached here, so the page gets code "-1" and an error text that
        // names the host.
        assertEquals("-1", error.getString("code"));
        assertTrue(error.getString("error").contains("graph.facebook.com"));
        // debug logging shows the Graph responses
        assertTrue(logs("GraphRequest").stream().anyMatch(m -> m.startsWith("Response /me")));
    }

    @Test
    public void shareAndGameRequestDialogsReportTheirClose() throws Exception {
        // A share with a link opens the share screen, and closing it posts onShared(2) as the only
        // script.
        fb().dialog("{\"link\":\"https://example.com/game\"}");
        idle();
        assertEquals("share", closeStartedScreen().getStringExtra("action"));
        assertEquals(Arrays.asList("telsaro.social.onShared(2)"), scripts("telsaro.social."));

        // a photo share needs the Facebook app: canShow is false, nothing happens
        fb().dialog("{\"link\":\"\",\"image\":\"shot.png\"}");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(scripts("telsaro.social.").isEmpty());

        // A game request to the given ids opens the apprequests screen, and closing it posts
        // onRequest(2).
        fb().inviteFriendsWithInviteIds("[\"11\",\"12\"]", "Join", "Play with me");
        idle();
        assertEquals("apprequests", closeStartedScreen().getStringExtra("action"));
        assertEquals(Arrays.asList("telsaro.social.onRequest(2)"), scripts("telsaro.social."));
    }

    @Test
    public void purchasesAndEventsReachTheEventsLogger() throws Exception {
        fb().logPurchase(2.5f, "USD");
        fb().logPurchase(1f, "dollars");
        fb().logEventsBatch("[{\"name\":\"level_up\",\"params\":{\"value\":3,\"level\":\"5\"}},{\"name\":\"tutorial\"}]");
        // Four calls give three events, because the purchase in "dollars" logs none. The batch
        // moves a numeric "value" param into valueToSum: 3 becomes 3.0 and only "level" stays in
        // params. An event without params gets 1.0 and {}.
        assertEquals(Arrays.asList(
                "event fb_mobile_purchase valueToSum=2.5 params={\"fb_currency\":\"USD\"}",
                "event level_up valueToSum=3.0 params={\"level\":\"5\"}",
                "event tutorial valueToSum=1.0 params={}"), logs("AppEventsLogger").stream()
                .filter(m -> m.startsWith("event ")).collect(Collectors.toList()));
    }

    @Test
    public void appIdFromTheManifestUntilSet() {
        // Until setAppId is called, the id is "0".
        assertEquals("0", fb().getAppId());
        fb().setAppId("42");
        assertEquals("42", fb().getAppId());
        assertFalse(fb().getSDKVersion().isEmpty());
    }

    @Test
    public void destroyStopsTheTokenTracker() {
        controller.pause().stop().destroy();
        // The log is cleared after teardown, so only messages caused by the token change below are
        // counted.
        ShadowLog.clear();
        AccessToken.setCurrentAccessToken(token("0"));
        idle();
        // Nothing logged under the plugin's tag shows the token change no longer reached it.
        assertTrue(logs("FacebookPlugin").isEmpty());
    }
}
