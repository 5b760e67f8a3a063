/*
 * Connects a web page in a WebView to the Play Billing library, so the page can configure
 * products, load their store details, buy them, list subscription tokens, and restore or consume
 * earlier purchases. connect builds the product maps from the page's settings and opens the
 * billing connection. loadProducts or loadSubscriptions must run next, so that SkuDetails are
 * cached; purchase, restore and the consumable/subscription checks read only that cache. A
 * purchase stores its SKU and callback in fields, and the asynchronous onPurchasesUpdated answers
 * that callback and clears the SKU. Consumption and acknowledgement are tracked by order id in two
 * maps, which restore checks so it does not offer a purchase that is being or has been consumed.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own PurchasesUpdatedListener, so every purchase update from the client built in
 * connect arrives at onPurchasesUpdated; all tracking state is per plugin instance.
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

    final private static String TAG = PurchasesPlugin.class.getSimpleName();

    /**
     * Built on the UI thread by the first connect and reused afterwards; null until then.
     */
    private BillingClient client = null;
    /**
     * Holds the last setup failure or disconnect reason; purchase and loadSubscriptionsTokens
     * append it to their not-ready error. Only failures assign it, so a later successful setup
     * leaves the old text in place.
     */
    private String clientError = "";

    /**
     * Holds the callback name of the purchase in flight; onPurchasesUpdated reports to it, and
     * each new purchase call overwrites it.
     */
    private String onPurchaseResultCallback = "";

    /**
     * Describes one product from the connect settings: its page-side name, its store SKU, and one
     * of the type constants below, which getSkuList filters on.
     */
    private class IAPProduct {

        public static final int CONSUMABLE = 0;
        public static final int NON_CONSUMABLE = 1;

        public static final int SUBSCRIPTION = 2;

        public final String name;
        public final String sku;
        public final int type;

        private IAPProduct(String name, String sku, int type) {
            this.name = name;
            this.sku = sku;
            this.type = type;
        }
    }

    /**
     * Maps page-side names to products; it is rebuilt on each connect, and purchase uses it to
     * turn a name into a SKU.
     */
    private Map<String, IAPProduct> productMap = new ConcurrentHashMap<>();
    /**
     * Maps SKUs to products for getProductName; initIAP adds to it but does not clear it, so
     * entries from earlier connect calls stay.
     */
    private Map<String, IAPProduct> skuProductMap = new ConcurrentHashMap<>();
    /**
     * Holds store details by SKU, filled by successful detail queries. purchase needs an entry to
     * launch the flow, and isConsumable and isSubscription return false for a SKU without one.
     */
    private Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();
    /**
     * Holds the SKU of the purchase in flight, or is empty when there is none. restore does
     * nothing while it is set, and onPurchasesUpdated matches incoming purchases against it.
     */
    private String purchaseSku = "";
    /**
     * Holds order ids with a consume or acknowledge request outstanding. An id is added before the
     * request and removed in its listener whatever the result, so a second request for the same
     * order is not sent meanwhile.
     */
    private Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    /**
     * Holds order ids consumed with an OK response by this instance, so restore skips them if the
     * purchase query still returns them.
     */
    private Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();

    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Must run before the other entry points. It rebuilds the product maps from settings, then on
     * the UI thread creates the client if needed and calls back at once when it is already ready;
     * otherwise the callback fires from onBillingSetupFinished.
     */
    public void connect(JSONObject settings, String callback) {
        Log.d(TAG, "Connect method...");
        try {
            initIAP(settings);
        } catch (JSONException e) {
            // A malformed settings object, such as a product without "id", aborts connect with an
            // unchecked exception before any connection is attempted.
            throw new RuntimeException(e);
        }

        activity.runOnUiThread(() -> {
            if (client == null) {
                // enablePendingPurchases lets the flow return purchases in a non-final state,
                // which onPurchasesUpdated passes to the page with CODE_PENDING.
                client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            }
            // A client that is already connected is reused without a new startConnection, so a
            // repeated connect only refreshes the product maps.
            if (client.isReady()) {
                callJSCallback(callback);
                return;
            }
            Log.d(TAG, "BillingClient: Start connection...");
            client.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int response = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.d(TAG, "onBillingSetupFinished: code=" + response + "; message=" + debugMessage);
                    if (response == BillingClient.BillingResponseCode.OK) {
                        callJSCallback(callback);
                    } else {
                        // Stored so later "not ready" errors from purchase and
                        // loadSubscriptionsTokens carry the setup failure.
                        clientError = "onBillingSetupFinished: code=" + response + "; message=" + debugMessage;
                        callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", clientError));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconected");
                    // Nothing here reconnects. The page is told through a native event with status
                    // false, and a later connect call is the shown path that calls startConnection
                    // again.
                    clientError = "onBillingServiceDisconected";
                    onNativeEvent("WebViewPayments.setConnectSuccess", Utils.jsonOf("status", false));
                }
            });
        });
    }

    /**
     * Sends each SkuDetails' original JSON under "products", with an added "name" from
     * skuProductMap (empty for an unconfigured SKU). If any details JSON fails to parse, the error
     * is logged and recorded, and the callback is not called at all.
     */
    private void notifyLoadProductsResult(int status, String type, List<SkuDetails> skuDetailsList, String callback) {
        try {
            JSONArray products = new JSONArray();
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject jsonObject = new JSONObject(skuDetails.getOriginalJson());
                jsonObject.put("name", getProductName(skuDetails.getSku()));
                products.put(jsonObject);
                Log.d(TAG, "details = " + jsonObject.toString());
            }
            Log.d(TAG, "notifyLoadProductsResult - " + status + " - " +type);
            callJSCallback(callback, status, Utils.jsonOf("products", products));
        } catch (JSONException e) {
            Log.e(TAG,"notifyLoadProductsResult " + type + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Loads details for the products configured without type "subscription".
     */
    public void loadProducts(String callback) {
        _loadProducts("consumable", callback);
    }

    /**
     * Loads details for the products configured with type "subscription", and also acknowledges
     * any unacknowledged subscriptions.
     */
    public void loadSubscriptions(String callback) {
        _loadProducts("subscription", callback);
    }

    /**
     * Only the exact type string "subscription" selects SUBS; any other value queries in-app
     * products of CONSUMABLE type. Successful results are cached in skuDetailsMap before the page
     * is answered. Any exception, for example from a client that connect has not built yet, is
     * recorded and the callback is not called.
     */
    private void _loadProducts(String type, String callback) {
        Log.d(TAG, "_loadProducts - " + type);
        try {
            List<String> productIdList = getSkuList(TextUtils.equals("subscription", type) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE);

            // With no configured SKUs of that type, the page gets CODE_ERROR with an empty list
            // and no query is made.
            if (productIdList.isEmpty()) {
                notifyLoadProductsResult(CODE_ERROR, type, new ArrayList<>(), callback);
                return;
            }

            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                    .setSkusList(productIdList)
                    .setType(TextUtils.equals("subscription", type) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            client.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                    (billingResult, skuDetailsList) -> {
                        Log.d(TAG, "querySkuDetailsAsync " + type + "response code = " + billingResult.getResponseCode() + "; " +
                                "message = " + billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (SkuDetails details : skuDetailsList) {
                                // Cached entries are only added or replaced, never removed, so
                                // details from an earlier load stay usable by purchase.
                                skuDetailsMap.put(details.getSku(), details);
                            }
                            notifyLoadProductsResult(CODE_OK, type, skuDetailsList, callback);
                        } else {
                            Log.d(TAG, "loadProducts failure - " + getDescriptionOfError(billingResult) + " - " + billingResult.getDebugMessage());
                            notifyLoadProductsResult(CODE_ERROR, type, new ArrayList<>(), callback);
                        }
                    });
            // Runs right after the query is started and does not wait for it. The consumable check
            // inside consumePurchase therefore sees skuDetailsMap as it stands at that moment.
            if (TextUtils.equals("subscription", type)) {
                consumeSubscriptions();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Lists owned subscriptions with the synchronous queryPurchases, giving the page name,
     * purchaseToken, productId and packageName for each. It needs a ready client; when the client
     * is not ready, or the query fails or returns no list, the callback gets CODE_ERROR. Purchases
     * without a SKU are skipped, and only the first SKU of each is reported.
     */
    public void loadSubscriptionsTokens(String callback) throws JSONException {
        Log.d(TAG, "loadSubscriptionsTokens start");
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, "loadSubscriptionsTokens " + error);
            callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
        } else {
            Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                    purchasesResult.getPurchasesList() == null) {
                String error = encode(getDescriptionOfError(purchasesResult.getBillingResult()));
                callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
                return;
            }
            Log.d(TAG, "loadSubscriptionsTokens length " + purchasesResult.getPurchasesList().size());

            JSONArray purchases = new JSONArray();
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                Log.d(TAG, "loadSubscriptionsTokens purchase " + purchase.getOriginalJson());
                String sku = getSku(purchase);
                if (TextUtils.isEmpty(sku)) {
                    continue;
                }

                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("name", getProductName(sku));
                purchaseJson.put("purchaseToken", purchase.getPurchaseToken());
                purchaseJson.put("productId", sku);
                purchaseJson.put("packageName", purchase.getPackageName());
                purchases.put(purchaseJson);
            }
            callJSCallback(callback, CODE_OK, Utils.jsonOf("purchases", purchases));
        }
    }

    /**
     * Returns the first SKU of the purchase, or null when it lists none, so a multi-SKU purchase
     * is handled by its first SKU alone. Callers test the result with TextUtils.isEmpty, which
     * treats null as empty.
     */
    private String getSku(Purchase purchase) {
        List<String> skuList = purchase.getSkus();
        Log.d(TAG, "getSku - " + skuList.toString());
        return !skuList.isEmpty() ? skuList.get(0) : null;
    }

    /**
     * Checks, in order, for a ready client, a product configured by connect under the settings
     * "name", and cached details for its SKU from an earlier load; the first failure goes to the
     * callback as CODE_ERROR. On success the final result arrives later through
     * onPurchasesUpdated, not here. A missing "name" throws JSONException to the caller.
     */
    public void purchase(JSONObject settings, String callback) throws JSONException {
        String productName = settings.getString("name");
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, error);
            callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
            return;
        }

        IAPProduct iapProduct = productMap.get(productName);
        if (iapProduct == null) {
            String error = "cant find product:" + productName;
            Log.e(TAG, error);
            callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
            return;
        }

        String productId = iapProduct.sku;
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if (skuDetails == null) {
            String error = "cant find sku details:" + productId;
            Log.e(TAG, error);
            callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
            return;
        }

        // Set before launching so onPurchasesUpdated can match the returned purchase and answer
        // this callback.
        purchaseSku = productId;
        onPurchaseResultCallback = callback;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = client.launchBillingFlow(activity, billingFlowParams);
        Log.d(TAG, "launchBillingFlow result code:" + billingResult.getResponseCode() + "; message=" + billingResult.getDebugMessage());
        // When an already owned subscription is reported, unacknowledged subscriptions are
        // acknowledged first. The code still falls through to the error report below, since
        // ITEM_ALREADY_OWNED is not OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (isSubscription(productId)) {
                consumeSubscriptions();
            }
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Clearing the SKU ends the in-flight state, so restore is no longer blocked.
            purchaseSku = "";
            String error = getDescriptionOfError(billingResult);
            callJSCallback(callback, CODE_ERROR, Utils.jsonOf("error", error));
            return;
        }
    }

    /**
     * Called from the page. Finds at most one consumable purchase and posts it as JSON to the
     * page's onRestoreResult handler. It does nothing while the client is not ready, a purchase is
     * in flight, or any consume or acknowledge is outstanding, and it reports failures only to the
     * log. It is synchronized with the consume methods on this instance.
     */
    @JavascriptInterface
    synchronized public void restore() throws JSONException {
        Log.d(TAG, "restore start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "restore error - client is null or not ready");
            return;
        }
        if (!TextUtils.isEmpty(purchaseSku)) {
            Log.d(TAG, "restore error - purchasing now");
            return;
        }

        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "restore error - consume now");
            return;
        }
        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errorDescription = getDescriptionOfError(purchasesResult.getBillingResult());
            Log.d(TAG, "restore error - get purchases list error " + errorDescription);
            return;
        }
        Log.d(TAG, "restore purchases list length - " + purchasesResult.getPurchasesList().size());

        String objectJsonStr = "";
        Purchase objectNotNull = null;
        // Takes the first purchase that is PURCHASED, has a SKU whose cached details are of in-app
        // type, is neither being nor already consumed, and has a token. A purchase whose JSON
        // conversion fails is skipped and the search goes on. For example, with order A pending
        // and order B purchased and consumable, only B is returned.
        for (Purchase object : purchasesResult.getPurchasesList()) {
            if (object.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "restore " + object.getOrderId() + " purchaseState - " + object.getPurchaseState());
                continue;
            }
            String sku = getSku(object);
            if (TextUtils.isEmpty(sku)) {
                continue;
            }
            boolean isPurchaseConsumeProcessing = consumePurchaseProcessing.containsKey(object.getOrderId());
            boolean isConsumed = consumedPurchases.containsKey(object.getOrderId());
            if (TextUtils.isEmpty("") && isConsumable(sku) && !isPurchaseConsumeProcessing && !isConsumed) {
                if (TextUtils.isEmpty(object.getPurchaseToken())) {
                    continue;
                }
                try {
                    objectJsonStr = convertPurchaseToJson(object).toString();
                    objectNotNull = object;
                    break;
                } catch (JSONException e) {
                    Log.e(TAG, "restore json error", e);
                }
            }
        }

        // With no match nothing is posted, so the page gets no reply.
        if (objectNotNull == null) {
            Log.d(TAG, "restore result - '" + objectJsonStr + "'");
            return;
        }
        Log.d(TAG, "restore result - '" + objectJsonStr + "'");
        // Only the first match is posted; any others wait for a later restore call.
        postJavascript("telsaro.payments.onRestoreResult('" + encode(objectJsonStr) + "')");
    }

    /**
     * True only for SKUs with cached details of type INAPP. An unloaded SKU counts as not
     * consumable, which sends it to the acknowledge branch of consumePurchase.
     */
    private boolean isConsumable(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails != null) {
            return (BillingClient.SkuType.INAPP.equals(skuDetails.getType()));
        }
        return false;
    }

    /**
     * True only for SKUs whose cached details have type SUBS; false when details were never
     * loaded.
     */
    private boolean isSubscription(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails != null) {
            return (BillingClient.SkuType.SUBS.equals(skuDetails.getType()));
        }
        return false;
    }

    /**
     * Turns a response code into the short text sent to the page. OK gives an empty string, and
     * any unlisted code gives its number, so a code 99 becomes "error code 99".
     */
    private String getDescriptionOfError(BillingResult billingResult) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: {
                return "";
            }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                return "item not owned";
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                return "item already owned";
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                return "developer error";
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                return "item unavailable";
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                return "billing unavailable";
            }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                return "service unavailable";
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                return "user canceled";
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                return "feature not support";
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                return "service disconnected";
            }
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: {
                return "service timeout";
            }
            default:
                return "error code " + billingResult.getResponseCode();
        }
    }

    /**
     * Each settings key is a page-side name whose value needs an "id" (the SKU) and may have a
     * "type"; only "subscription" makes a SUBSCRIPTION, and any other type or none makes a
     * CONSUMABLE. For {"gems":{"id":"gems_100"},"vip":{"id":"vip_m","type":"subscription"}},
     * getSkuList(CONSUMABLE) later yields ["gems_100"] and getSkuList(SUBSCRIPTION) yields
     * ["vip_m"]. A value without "id" throws and stops the loop, keeping the entries already
     * added.
     */
    private void initIAP(JSONObject settings) throws JSONException {
        productMap.clear();
        // names() is null for an empty object, which leaves productMap empty.
        if (settings.names() != null) {
            for (int i = 0; i < settings.names().length(); i++) {
                String productName = settings.names().getString(i);
                JSONObject skuSettings = settings.getJSONObject(productName);
                String sku = skuSettings.getString("id");
                int skuType = skuSettings.has("type") && "subscription".equals(skuSettings.getString("type")) ?
                        IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE;
                IAPProduct product = new IAPProduct(productName, sku, skuType);
                productMap.put(productName, product);
                skuProductMap.put(sku, product);
            }
        }
    }

    /**
     * Answers the callback stored by purchase. A cancel gives CODE_CANCEL, and a non-OK code or a
     * null list gives CODE_ERROR. Otherwise the first PURCHASED purchase containing purchaseSku
     * gives CODE_OK, or failing that the first one in another state gives CODE_PENDING. Every
     * reported case clears purchaseSku.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int response = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + response + "; message=" + billingResult.getDebugMessage());
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated purchase - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            }
        }
        if (BillingClient.BillingResponseCode.USER_CANCELED == response) {
            Log.d(TAG, "User canceled the purchase");
            callJSCallback(onPurchaseResultCallback, CODE_CANCEL);
            purchaseSku = "";
            return;
        } else if (response != BillingClient.BillingResponseCode.OK) {
            String errorDescription = getDescriptionOfError(billingResult);
            callJSCallback(onPurchaseResultCallback, CODE_ERROR, Utils.jsonOf("error", errorDescription));
            purchaseSku = "";
            return;
        } else if (purchases == null) {
            callJSCallback(onPurchaseResultCallback, CODE_ERROR, Utils.jsonOf("error", "purchase failed"));
            purchaseSku = "";
            return;
        }

        for (Purchase purchase : purchases) {
            Log.d(TAG, "onPurchasesUpdated - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            // The PURCHASED pass runs first, so a completed purchase wins over a pending one for
            // the same SKU in one update.
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && purchase.getSkus().contains(purchaseSku)) {
                Log.d(TAG, "purchase success");
                notifyPurchaseSuccess(purchase);
                purchaseSku = "";
                return;
            }
        }

        for (Purchase purchase : purchases) {
            // A purchase in any non-PURCHASED state is reported as pending. If its JSON fails, the
            // failure is logged and the loop tries the next purchase.
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState() && purchase.getSkus().contains(purchaseSku)) {
                Log.d(TAG, "onPurchasesUpdated pending - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                try {
                    JSONObject jsonObject = convertPurchaseToJson(purchase);
                    callJSCallback(onPurchaseResultCallback, CODE_PENDING, Utils.jsonOf("product", jsonObject));
                    purchaseSku = "";
                    return;
                } catch (JSONException e) {
                    Log.e(TAG, "onPurchasePending error", e);
                }
            }
        }

        // Actually we are not interested in all purchases, just consumable
        if (TextUtils.isEmpty(purchaseSku)) {
            // Only reached when purchaseSku is empty. If it was set and nothing matched, no
            // callback is made and purchaseSku stays set. A single PURCHASED consumable is enough
            // to make the page run its throttled restore.
            for (Purchase purchase : purchases) {
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() &&
                        isConsumable(getSku(purchase))) {
                    Log.d(TAG, "found purchased - " + purchase.getOrderId() + ", start restore");
                    postJavascript("telsaro.payments.restoreThrottled()");
                    break;
                }
            }
        }
    }

    /**
     * Collects the SKUs of configured products of the given type, in map iteration order; two
     * names sharing an id give that SKU twice.
     */
    private List<String> getSkuList(int type) {
        List<String> list = new ArrayList<>();
        for (IAPProduct product : productMap.values()) {
            if (product.type == type) {
                list.add(product.sku);
            }
        }
        return list;
    }

    /**
     * Builds the page's purchase object. It starts from the cached details JSON for the purchase's
     * first SKU (an empty object when not loaded), then adds "name" when the SKU is configured,
     * "orderId", "purchaseState", and the purchase's own JSON under "receipt". It throws if either
     * JSON string fails to parse.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) throws JSONException {
        String productId = getSku(purchase);
        SkuDetails details = skuDetailsMap.get(productId);
        String productName = getProductName(productId);

        JSONObject jsonObject = details != null ? new JSONObject(details.getOriginalJson()) : new JSONObject();
        if (!TextUtils.isEmpty(productName)) {
            jsonObject.put("name", productName);
        }
        jsonObject.put("orderId", purchase.getOrderId());
        jsonObject.put("purchaseState", purchase.getPurchaseState());
        jsonObject.put("receipt", new JSONObject(purchase.getOriginalJson()));
        return jsonObject;
    }

    /**
     * Sends CODE_OK with the converted purchase under "product". A conversion failure is only
     * logged, so the page then gets no reply.
     */
    private void notifyPurchaseSuccess(Purchase purchase) {
        try {
            JSONObject jsonObject = convertPurchaseToJson(purchase);
            callJSCallback(onPurchaseResultCallback, CODE_OK, Utils.jsonOf("product", jsonObject));
            Log.d(TAG, "notifyPurchaseSuccess " + jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "notifyPurchaseSuccess error", e);
        }
    }

    /**
     * Returns the page-side name for a SKU, or an empty string if that SKU was never configured.
     */
    private String getProductName(String sku) {
        IAPProduct product = skuProductMap.get(sku);
        return product != null ? product.name : "";
    }

    /**
     * Runs a synchronous subscription query and hands every PURCHASED, not yet acknowledged
     * subscription to consumePurchase, which acknowledges it unless its SKU has in-app details. A
     * failed query is only logged.
     */
    synchronized private void consumeSubscriptions() {
        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                purchasesResult.getPurchasesList() == null) {
            Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(purchasesResult.getBillingResult()));
            return;
        }
        Log.d(TAG, "consumeSubscriptions " + purchasesResult.getPurchasesList().size());

        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                consumePurchase(purchase);
            }
        }
    }

    /**
     * Called from the page with an order id. It re-queries owned in-app purchases and passes each
     * one with that order id to the Purchase overload, which applies its own guards; an unknown
     * order id does nothing.
     */
    @JavascriptInterface
    public void consumePurchase(String orderId) {
        Log.d(TAG, "consumePurchase - " + orderId);
        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errorDescription = getDescriptionOfError(purchasesResult.getBillingResult());
            Log.d(TAG, "consumePurchase - get purchases list error " + errorDescription);
            return;
        }
        Log.d(TAG, "consumePurchase purchases list length - " + purchasesResult.getPurchasesList().size() );

        for (Purchase object : purchasesResult.getPurchasesList()) {
            if (TextUtils.equals(object.getOrderId(), orderId)) {
                consumePurchase(object);
            }
        }
    }

    /**
     * Starts at most one request per order id at a time. It returns early when there is no SKU or
     * token, when the order is already in consumePurchaseProcessing, or when the purchase is not
     * PURCHASED. SKUs with cached in-app details are consumed; everything else is acknowledged if
     * not yet acknowledged.
     */
    synchronized private void consumePurchase(Purchase purchase) {
        String sku = getSku(purchase);
        String token = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        if (TextUtils.isEmpty(sku) || TextUtils.isEmpty(token) ||
                consumePurchaseProcessing.containsKey(orderId) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (isConsumable(sku)) {
            // Marked before the async call so restore and repeated calls see the order as busy
            // until the response arrives.
            consumePurchaseProcessing.put(orderId, true);
            Log.d(TAG, "consumePurchase to consume product " + orderId);
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

            client.consumeAsync(consumeParams,
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            consumePurchaseProcessing.remove(orderId);
                            Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() +
                                    ";message=" + billingResult.getDebugMessage());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Only a successful consume is remembered; after a failure,
                                // restore can offer the order again and it can be consumed again.
                                consumedPurchases.put(orderId, true);
                            }
                        }
                    });
        } else {
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);
                Log.d(TAG, "to consume subscription " + orderId);
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Cleared on any response. Acknowledged orders are not recorded; the
                        // isAcknowledged checks here and in consumeSubscriptions stop repeats once
                        // the purchase reports itself acknowledged.
                        consumePurchaseProcessing.remove(orderId);
                        Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() +
                                ";message=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }
}
