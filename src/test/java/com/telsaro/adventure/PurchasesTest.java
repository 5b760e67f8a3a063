/*
 * Checks the purchases plugin against a store that is stocked before each test with an in-app
 * "sku.gold" and a subscription "sku.vip". The page-side SETTINGS map names to store ids, so
 * results carry both the name and the productId. call() invokes a plugin method through callNative
 * and parses its one callback answer into a code and a JSON result. restore() collects what the
 * plugin posts for a restore. BillingClient.payNextBillingFlow() lets the next purchase go
 * through.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.telsaro.android.plugins.PurchasesPlugin;

import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PurchasesTest extends AppTest {

    /**
     * Each name maps to a store id; "vip" also has type subscription, while "gold" has none and is
     * loaded as an in-app product.
     */
    private static final String SETTINGS = "{\"gold\": {\"id\": \"sku.gold\"}, \"vip\": {\"id\": \"sku.vip\", \"type\": \"subscription\"}}";

    @Before
    public void openStore() {
        BillingClient.setStoreProducts(
                "{\"productId\": \"sku.gold\", \"type\": \"inapp\", \"price\": \"$0.99\", \"title\": \"Gold\"}",
                "{\"productId\": \"sku.vip\", \"type\": \"subs\", \"price\": \"$4.99\", \"title\": \"VIP\"}");
    }

    /** Calls PurchasesPlugin.method and returns the one answer to its callback: {code, result}. */
    private Object[] call(String method, String args) throws Exception {
        // Drains earlier scripts, so only the answer to this call is matched.
        scripts();
        callNative("PurchasesPlugin." + method, args);
        List<String> answers = scripts("callCallback(\"PurchasesPlugin." + method + "\"");
        assertEquals(method + " answers once", 1, answers.size());
        // The answer ends with the code and the URL-encoded JSON result; e.g. an ending of ,
        // 0,"%7B%7D") gives code 0 and an empty object.
        Matcher m = Pattern.compile(", (\\d+),\"(.*)\"\\)$").matcher(answers.get(0));
        assertTrue(answers.get(0), m.find());
        return new Object[] {Integer.parseInt(m.group(1)), new JSONObject(URLDecoder.decode(m.group(2), "UTF-8"))};
    }

    private List<String> restore() throws Exception {
        scripts();
        this.<PurchasesPlugin>plugin("PurchasesPlugin").restore();
        return scripts("telsaro.payments.onRestoreResult");
    }

    @Test
    public void buyGoldThenRestoreAndConsumeIt() throws Exception {
        assertEquals(0, call("connect", SETTINGS)[0]);
        Object[] products = call("loadProducts", "{}");
        assertEquals(0, products[0]);
        JSONArray list = ((JSONObject) products[1]).getJSONArray("products");
        // Only the in-app product is listed; the subscription comes from loadSubscriptions.
        assertEquals(1, list.length());
        assertEquals("sku.gold", list.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", list.getJSONObject(0).getString("price"));
        assertEquals("gold", list.getJSONObject(0).getString("name"));

        // Without payNextBillingFlow the purchase is answered with code 2.
        assertEquals("nobody pays", 2, call("purchase", "{\"name\": \"gold\"}")[0]);
        BillingClient.payNextBillingFlow();
        Object[] paid = call("purchase", "{\"name\": \"gold\"}");
        assertEquals(0, paid[0]);
        JSONObject product = ((JSONObject) paid[1]).getJSONObject("product");
        assertEquals("gold", product.getString("name"));
        String orderId = product.getString("orderId");
        assertTrue(orderId, orderId.startsWith("GPA."));
        assertEquals(1, product.getInt("purchaseState"));
        assertEquals("sku.gold", product.getJSONObject("receipt").getString("productId"));

        List<String> restored = restore();
        assertEquals(1, restored.size());
        // The restore script is URL-encoded, so it is decoded before the order id is searched for.
        assertTrue(restored.get(0), URLDecoder.decode(restored.get(0), "UTF-8").contains(orderId));

        this.<PurchasesPlugin>plugin("PurchasesPlugin").consumePurchase(orderId);
        idle();
        // Once consumed, the purchase no longer leads to a restore result script.
        assertTrue(restore().isEmpty());
    }

    @Test
    public void subscriptionTokensListTheBoughtSubscription() throws Exception {
        call("connect", SETTINGS);
        Object[] subs = call("loadSubscriptions", "{}");
        assertEquals(0, subs[0]);
        JSONArray list = ((JSONObject) subs[1]).getJSONArray("products");
        assertEquals(1, list.length());
        assertEquals("vip", list.getJSONObject(0).getString("name"));
        assertEquals("subs", list.getJSONObject(0).getString("type"));

        Object[] none = call("loadSubscriptionsTokens", "{}");
        assertEquals(0, none[0]);
        // Before any purchase the token list is empty, yet the call still answers code 0.
        assertEquals(0, ((JSONObject) none[1]).getJSONArray("purchases").length());

        BillingClient.payNextBillingFlow();
        assertEquals(0, call("purchase", "{\"name\": \"vip\"}")[0]);
        JSONArray tokens = ((JSONObject) call("loadSubscriptionsTokens", "{}")[1]).getJSONArray("purchases");
        assertEquals(1, tokens.length());
        assertEquals("vip", tokens.getJSONObject(0).getString("name"));
        assertEquals("sku.vip", tokens.getJSONObject(0).getString("productId"));
        assertEquals(activity.getPackageName(), tokens.getJSONObject(0).getString("packageName"));
        assertFalse(tokens.getJSONObject(0).getString("purchaseToken").isEmpty());
        assertTrue("a subscription is not restored", restore().isEmpty());
    }

    @Test
    public void purchaseErrors() throws Exception {
        Object[] notReady = call("purchase", "{\"name\": \"gold\"}");
        // A purchase before connect fails with code 1 and a not-ready error.
        assertEquals(1, notReady[0]);
        assertTrue(((JSONObject) notReady[1]).getString("error").contains("not ready"));

        // These settings name no subscription.
        call("connect", "{\"gold\": {\"id\": \"sku.gold\"}}");
        Object[] noSubs = call("loadSubscriptions", "{}");
        assertEquals(1, noSubs[0]);
        // loadSubscriptions then fails with code 1 but still returns an empty products list.
        assertEquals(0, ((JSONObject) noSubs[1]).getJSONArray("products").length());

        Object[] unknown = call("purchase", "{\"name\": \"silver\"}");
        assertEquals(1, unknown[0]);
        assertEquals("cant find product:silver", ((JSONObject) unknown[1]).getString("error"));

        // Gold is in the settings, but loadProducts has not run in this test, so its store details
        // are missing.
        Object[] noDetails = call("purchase", "{\"name\": \"gold\"}");
        assertEquals(1, noDetails[0]);
        assertEquals("cant find sku details:sku.gold", ((JSONObject) noDetails[1]).getString("error"));
    }

    @Test
    public void settingsWithoutIdAreReportedToThePage() throws Exception {
        scripts();
        // The gold entry has no id.
        callNative("PurchasesPlugin.connect", "{\"gold\": {}}");
        List<String> posted = scripts();
        assertEquals(1, posted.size());
        // The error is posted as the only script, a throwAsync that names the call, and no
        // callback answer follows it.
        assertTrue(posted.get(0), posted.get(0).startsWith("telsaro.throwAsync(\"onNativeException: Error callNative PurchasesPlugin.connect"));
    }
}
