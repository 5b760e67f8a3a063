/*
 * Bridges a WebView page to the Play Billing client: the page calls the @JavascriptInterface
 * methods, and most results come back later as script strings posted to telsaro.payments handlers.
 * Product names, SKUs, types and a signature key come from the SDK config loaded at construction.
 * refresh then caches SKU details, which purchase, compensate, convertPurchaseToJson and the
 * consume helpers look up by SKU. A billing flow started by purchase ends in onPurchasesUpdated,
 * which checks each purchase's signature, consumes or acknowledges it through consumePurchase and
 * reports success. compensate recovers one verified, still-owned consumable, using purchaseSku and
 * the shared order-id maps to avoid overlapping a running purchase or consume.
 */
package com.telsaro.purchases;

import android.text.TextUtils;
import android.util.Base64;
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

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

    static final String TAG = "PurchasesPlugin";

    /**
     * Created lazily on the UI thread by init; methods that reach it before init has run see null.
     */
    private BillingClient client = null;
    /**
     * Text of the last setup failure or disconnect, cleared on a successful setup and appended to
     * "not ready" error messages.
     */
    String clientError = "";
    /**
     * Base64 X.509 RSA public key read from the config's "key" entry, used by isVerified.
     */
    private String publicKey = null;
    /**
     * Both product maps hold the same IAPProduct objects, one keyed by config name and one by
     * store SKU, so names and SKUs can be translated either way.
     */
    private Map<String/*name*/, IAPProduct> productMap = new ConcurrentHashMap<>();
    private Map<String/*sku*/, IAPProduct> skuProductMap = new ConcurrentHashMap<>();
    /**
     * Filled only by successful refresh queries; isConsumable, isSubscription and purchase treat a
     * SKU without an entry here as unknown.
     */
    private Map<String/*sku*/, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();

    /**
     * Non-empty while a billing flow is open; set in purchase, cleared on launch failure and at
     * the start of onPurchasesUpdated, and checked by compensate.
     */
    private String purchaseSku = "";
    /**
     * Order ids with a consume or acknowledge request sent; consumePurchase skips any order
     * already present.
     */
    private Map<String/*orderId*/, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    /**
     * Order ids whose consume returned OK, so compensate will not offer them again.
     */
    private Map<String/*orderId*/, Boolean> consumedPurchases = new ConcurrentHashMap<>();

    /**
     * Loads the product config immediately; a malformed config turns the JSONException into a
     * RuntimeException, so construction fails.
     */
    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        try {
            initIAP();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void init() {
        // Client creation and connection run on the UI thread, so init returns before setup
        // finishes and the page learns the outcome through onInitialized.
        activity.runOnUiThread(() -> {
            // The client is built once and reused; later calls only reconnect it if it is not
            // ready.
            if (client == null) {
                client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(PurchasesPlugin.this).build();
            }

            if (!client.isReady()) {
                Log.d(TAG, "BillingClient: Start connection...");
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int code = billingResult.getResponseCode();
                        String message = billingResult.getDebugMessage();
                        Log.d(TAG, "onBillingSetupFinished: code=" + code + "; message=" + message);
                        // On success clientError is reset so later "not ready" messages do not
                        // show a stale failure.
                        if (code == BillingClient.BillingResponseCode.OK) {
                            clientError = "";
                            postJavascript("telsaro.payments.onInitialized(true)");
                        } else {
                            // The page gets the short description from getDescriptionOfError,
                            // while clientError keeps the raw code and debug message for log-style
                            // errors.
                            String description = getDescriptionOfError(billingResult);
                            clientError = "onBillingSetupFinished: code=" + code + "; message=" + message;
                            postJavascript("telsaro.payments.onInitialized(false, '" + description + "')");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // This only reports the loss to the page; another init call is the path
                        // that starts a new connection.
                        Log.d(TAG, "onBillingServiceDisconected");
                        clientError = "onBillingServiceDisconected";
                        postJavascript("telsaro.payments.onInitialized(false)");
                    }
                });
            }
        });
    }

    /**
     * "subscription" selects subscriptions; any other value, null included, selects consumable
     * products.
     */
    @JavascriptInterface
    public void refresh(String type) {
        try {
            List<String> skuList = getSkuList(TextUtils.equals("subscription", type) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE);
            // With no configured SKUs of this type the page gets an immediate empty success and
            // the store is not queried.
            if (skuList.isEmpty()) {
                notifyProductRequestSuccess(type, new ArrayList<>());
                return;
            }

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(skuList)
                    .setType(TextUtils.equals("subscription", type) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                    ;

            // Each returned SkuDetails is cached by SKU before the page is notified, so purchase
            // can run right after onProductRequestSuccess arrives.
            client.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                Log.d(TAG, "querySkuDetailsAsync " + type + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails details : skuDetailsList) {
                        skuDetailsMap.put(details.getSku(), details);
                    }
                    notifyProductRequestSuccess(type, skuDetailsList);
                } else {
                    postJavascript("telsaro.payments.onProductRequestFailure(" + JSONObject.quote(type) + ", '" + getDescriptionOfError(billingResult) + "', '" + encode(billingResult.getDebugMessage()) + "')");
                }
            });

            // Runs right after the query is sent, without waiting for its result, to acknowledge
            // any owned subscriptions still unacknowledged.
            if (TextUtils.equals("subscription", type)) {
                consumeSubscriptions();
            }
        } catch (Exception ex) {
            // Any exception thrown while setting up the query is recorded in Crashlytics and the
            // page gets no callback for it.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Synchronous call returning the encoded JSON array of owned subscriptions, each with config
     * name, token, product id and package name; on failure it returns an unencoded {error: '...'}
     * string instead.
     */
    @JavascriptInterface
    public String getSubscriptionsTokens() throws JSONException {
        Log.d(TAG, "getSubscriptionsTokens start");
        if (client != null && client.isReady()) {
            Purchase.PurchasesResult queryAlreadyPurchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
            if (queryAlreadyPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryAlreadyPurchasesResult.getPurchasesList() != null) {
                Log.d(TAG, "getSubscriptionsTokens length " + queryAlreadyPurchasesResult.getPurchasesList().size());
                JSONArray subscriptions = new JSONArray();
                for (Purchase purchase : queryAlreadyPurchasesResult.getPurchasesList()) {
                    Log.d(TAG, "getSubscriptionsTokens purchase " + purchase.getOriginalJson());
                    JSONObject subscription = new JSONObject();
                    // A SKU missing from the config gets an empty name here.
                    subscription.put("name", getProductName(purchase.getSku()));
                    subscription.put("purchaseToken", purchase.getPurchaseToken());
                    subscription.put("productId", purchase.getSku());
                    subscription.put("packageName", purchase.getPackageName());
                    subscriptions.put(subscription);
                }
                return encode(subscriptions.toString());
            } else {
                return "{error: '" + getDescriptionOfError(queryAlreadyPurchasesResult.getBillingResult()) + "'}";
            }
        } else {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, "getSubscriptionsTokens " + error);
            return "{error: '" + error + "'}";
        }
    }

    /**
     * Checks only the config names; it says nothing about whether refresh has loaded details for
     * that product.
     */
    @JavascriptInterface
    public boolean hasProductByName(String name) {
        return productMap.containsKey(name);
    }

    /**
     * Each entry is the store's original details JSON with the config "name" added, then the whole
     * array is passed through encode; a JSON error is logged and recorded and the page gets no
     * callback.
     */
    private void notifyProductRequestSuccess(String type, List<SkuDetails> skuDetailsList) {
        try {
            JSONArray result = new JSONArray();
            for (SkuDetails details : skuDetailsList) {
                JSONObject jsonDetails = new JSONObject(details.getOriginalJson());
                String name = getProductName(details.getSku());
                jsonDetails.put("name", name);
                result.put(jsonDetails);
                Log.d(TAG, "details = " + jsonDetails.toString());
            }
            postJavascript("telsaro.payments.onProductRequestSuccess(" + JSONObject.quote(type) + ", '" + encode(result.toString()) + "')");
        } catch (JSONException e) {
            Log.e(TAG, "notifyProductRequestSuccess " + type + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts a billing flow for a config product name; launch failures are reported at once, while
     * the purchase outcome arrives later in onPurchasesUpdated.
     */
    @JavascriptInterface
    public void purchase(String name) {
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            return;
        }

        IAPProduct product = productMap.get(name);
        if (product == null) {
            String error = "cant find product:" + name;
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure(" + JSONObject.quote(error) + ")");
            return;
        }

        // Requires refresh to have cached details for this SKU, otherwise the flow cannot be
        // built.
        String sku = product.sku;
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            String error = "cant find sku details:" + sku;
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            return;
        }

        // Set before launching so compensate refuses to run while the flow is open.
        purchaseSku = sku;

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        BillingResult billingResult = client.launchBillingFlow(activity, billingFlowParams);

        Log.d(TAG, "launchBillingFlow result code:" + billingResult.getResponseCode() + "; message=" + billingResult.getDebugMessage());
        // When a subscription is already owned, outstanding unacknowledged subscriptions are
        // acknowledged; the failure is still reported below because the code is not OK.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && isSubscription(sku)) {
            consumeSubscriptions();
        }
        // A failed launch clears purchaseSku here, since onPurchasesUpdated is not relied on to
        // run for it.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            purchaseSku = "";
            postJavascript("telsaro.payments.onPurchaseFailure('" + getDescriptionOfError(billingResult) + "')");
        }
    }

    /**
     * Takes a JSON object whose keys are order ids the page already knows; those purchases are
     * consumed, and the first other verified consumable is consumed and returned through
     * onCompensateResult. Every early exit reports result 0.
     */
    @JavascriptInterface
    public synchronized void compensate(String orderIdsJson) throws JSONException {
        HashMap<String, String> orderIds = Utils.convertJsonToMap(orderIdsJson);
        Log.d(TAG, "compensate start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "compensate error - client is null or not ready");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        if (!TextUtils.isEmpty(purchaseSku)) {
            Log.d(TAG, "compensate error - purchasing now");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        // A consume or acknowledge still present in consumePurchaseProcessing blocks compensation,
        // so an order is not offered while its state may still change.
        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "compensate error - consume now");
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }

        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "compensate error - get purchases list error " + getDescriptionOfError(result.getBillingResult()));
            postJavascript("telsaro.payments.onCompensateResult(0)");
            return;
        }
        Log.d(TAG, "compensate purchases list length - " + result.getPurchasesList().size());

        // Only the first unconsumed consumable purchase is compensated
        String purchaseJson = "";
        Purchase purchase = null;
        for (Purchase p : result.getPurchasesList()) {
            // Orders the page already lists are only consumed here; they are never returned as the
            // compensated purchase.
            if (orderIds.containsKey(p.getOrderId())) {
                consumePurchase(p, null);
            } else if (!consumePurchaseProcessing.containsKey(p.getOrderId())
                    && !consumedPurchases.containsKey(p.getOrderId())
                    && TextUtils.isEmpty(purchaseJson)
                    && isConsumable(p.getSku())
                    && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && isVerified(p)) {

                // A purchase without a token is skipped and the loop continues; one whose JSON
                // cannot be built also continues to the next candidate.
                if (!TextUtils.isEmpty(p.getPurchaseToken())) {
                    try {
                        purchaseJson = convertPurchaseToJson(p).toString();
                    } catch (JSONException e) {
                        Log.e(TAG, "compensate json error", e);
                        continue;
                    }
                    purchase = p;
                    break;
                }
            }
        }
        // No eligible purchase means result 0 with no payload.
        if (purchase == null) {
            Log.d(TAG, "compensate result - '" + purchaseJson + "'");
            postJavascript("telsaro.payments.onCompensateResult(0)");
        } else {
            final String finalPurchaseJson = purchaseJson;
            // The payload is posted only after the consume call answers, with that response code,
            // so the page can tell whether the item was actually consumed.
            consumePurchase(purchase, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    Log.d(TAG, "compensate result - " + billingResult.getResponseCode() + " - '" + finalPurchaseJson + "'");
                    postJavascript("telsaro.payments.onCompensateResult(" + billingResult.getResponseCode() + ", '" + encode(finalPurchaseJson) + "')");
                }
            });
        }
    }

    /**
     * Both type checks depend on cached SkuDetails, so a SKU not yet loaded by refresh is neither
     * consumable nor a subscription.
     */
    private boolean isConsumable(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        return skuDetails != null && BillingClient.SkuType.INAPP.equals(skuDetails.getType());
    }

    private boolean isSubscription(String sku) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        return skuDetails != null && BillingClient.SkuType.SUBS.equals(skuDetails.getType());
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of the purchase's original JSON with the
     * config key; any exception, such as a null key or bad Base64, counts as not verified.
     */
    private boolean isVerified(Purchase purchase) {
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "purchase signature check error", e);
            return false;
        }
    }

    // BillingResponseCode
    final String getDescriptionOfError(BillingResult billingResult) {
        // OK maps to an empty string and any unlisted code falls back to its number, so a code of
        // 99 gives "error code 99".
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "billing unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer error";
            case BillingClient.BillingResponseCode.OK:
                return "";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "feature not support";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item not owned";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item unavailable";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "service disconnected";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service timeout";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service unavailable";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user canceled";
            default:
                return "error code " + billingResult.getResponseCode();
        }
    }

    /**
     * Reads android.iap.items from the SDK config: each key becomes a product name, its "id" the
     * SKU, and "type": "subscription" marks a subscription while anything else is consumable. For
     * example "coins": {"id": "sku_coins"} becomes a consumable named coins with SKU sku_coins.
     */
    private void initIAP() throws JSONException {
        String config = Utils.loadSDKBoxConfig();
        JSONObject json = new JSONObject(config);
        // Only the name map is cleared before reloading; the SKU map is added to.
        productMap.clear();

        JSONObject iap = json.getJSONObject("android").getJSONObject("iap");
        JSONObject items = iap.getJSONObject("items");

        for (int i = 0; i < items.names().length(); i++) {
            String id = items.names().getString(i);
            JSONObject item = items.getJSONObject(id);
            String sku = item.getString("id");
            int type = item.has("type") && "subscription".equals(item.getString("type")) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE;
            IAPProduct product = new IAPProduct(id, sku, type);
            productMap.put(id, product);
            skuProductMap.put(sku, product);
        }
        publicKey = iap.getString("key");
    }

    /**
     * Immutable record of one configured product linking its config name, store SKU and type
     * constant.
     */
    private class IAPProduct {
        public final static int CONSUMABLE = 0;
        public final static int NON_CONSUMABLE = 1;
        public final static int SUBSCRIPTION = 2;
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
     * Called by the billing client for flows started by purchase and for other purchase updates.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + code + "; message=" + billingResult.getDebugMessage());

        // Cleared first so compensate is unblocked whatever the outcome.
        purchaseSku = "";

        // A disconnect is reported to ReportStream and then also reaches the failure branch below,
        // because its code is not OK.
        if (BillingClient.BillingResponseCode.SERVICE_DISCONNECTED == code) {
            postJavascript("telsaro.ReportStream.send('SERVICE_DISCONNECTED', 'service disconnected in onPurchasesUpdated')");
        }

        if (BillingClient.BillingResponseCode.USER_CANCELED == code) {
            Log.d(TAG, "User canceled the purchase");
            postJavascript("telsaro.payments.onPurchaseCancelled()");
        }

        else if (code != BillingClient.BillingResponseCode.OK) {
            postJavascript("telsaro.payments.onPurchaseFailure('" + getDescriptionOfError(billingResult) + "')");
        }

        else if (purchases == null) {
            postJavascript("telsaro.payments.onPurchaseFailure('purchase failed')");
        } else {
            // Each purchase is judged on its own, so one update can produce several success and
            // failure callbacks.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isVerified(purchase)) {
                    notifyPurchaseSuccess(purchase);
                } else {
                    Log.e(TAG, "onPurchasesUpdated purchase not accepted, state - " + purchase.getPurchaseState());
                    postJavascript("telsaro.payments.onPurchaseFailure('purchase failed')");
                }
            }
        }
    }

    /**
     * Lists SKUs of configured products whose type matches the constant, in map iteration order.
     */
    private List<String> getSkuList(int type) {
        List<String> skuList = new ArrayList<>();
        for (IAPProduct product : productMap.values()) {
            if (product.type == type) {
                skuList.add(product.sku);
            }
        }
        return skuList;
    }

    /**
     * Merges the cached details JSON for the SKU with the config name and the purchase JSON under
     * "receipt"; it expects refresh to have cached details for that SKU.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) throws JSONException {
        String sku = purchase.getSku();
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        String originSkuDetailJson = skuDetails.getOriginalJson();
        String name = getProductName(sku);

        JSONObject skuDetailObj = new JSONObject(originSkuDetailJson);
        skuDetailObj.put("name", name);
        skuDetailObj.put("receipt", new JSONObject(purchase.getOriginalJson()));

        return skuDetailObj;
    }

    /**
     * The consume or acknowledge is only started here; its result comes later through setConsumed,
     * independent of the success message posted below.
     */
    private void notifyPurchaseSuccess(Purchase purchase) {
        consumePurchase(purchase, null);
        try {
            JSONObject result = convertPurchaseToJson(purchase);
            postJavascript("telsaro.payments.onPurchaseSuccess('" + encode(result.toString()) + "')");
            Log.d(TAG, "notifyPurchaseSuccess " + result.toString());
        } catch (JSONException e) {
            Log.e(TAG, "notifyPurchaseSuccess error", e);
        }
    }

    /**
     * Returns an empty string for a SKU not found in the config.
     */
    private String getProductName(String sku) {
        IAPProduct product = skuProductMap.get(sku);
        return product != null ? product.name : "";
    }

    /**
     * Sends an acknowledge for each purchased but unacknowledged subscription; consumePurchase
     * skips orders already in progress.
     */
    private synchronized void consumeSubscriptions() {
        Purchase.PurchasesResult queryAlreadyPurchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (queryAlreadyPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && queryAlreadyPurchasesResult.getPurchasesList() != null) {
            Log.d(TAG, "consumeSubscriptions " + queryAlreadyPurchasesResult.getPurchasesList().size());
            for (Purchase purchase : queryAlreadyPurchasesResult.getPurchasesList()) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    consumePurchase(purchase, null);
                }
            }
        } else {
            Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(queryAlreadyPurchasesResult.getBillingResult()));
        }
    }

    /**
     * Consumable SKUs are consumed; any other SKU, including one without cached details, is
     * acknowledged if purchased and not yet acknowledged. The listener is called only from the
     * consume branch.
     */
    private synchronized void consumePurchase(Purchase purchase, ConsumeResponseListener listener) {

        String sku = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();

        // Returns without calling the listener when there is no token or the order is already in
        // consumePurchaseProcessing.
        if (TextUtils.isEmpty(purchaseToken) || consumePurchaseProcessing.containsKey(orderId)) {
            return;
        }

        if (isConsumable(sku)) {
            consumePurchaseProcessing.put(orderId, true);
            Log.d(TAG, "consumePurchase to consume product " + orderId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    // The order leaves the in-progress map on every consume response, so a failed
                    // consume can be retried later.
                    consumePurchaseProcessing.remove(orderId);
                    Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Only an OK consume marks the order consumed and tells the page through
                        // setConsumed.
                        consumedPurchases.put(orderId, true);
                        postJavascript("telsaro.payments.setConsumed('" + orderId + "')");
                    }
                    if (listener != null) {
                        listener.onConsumeResponse(billingResult, s);
                    }
                }
            });
        } else {
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);
                Log.d(TAG, "to consume subscription " + orderId);

                AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                client.acknowledgePurchase(consumeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The order is marked false rather than removed, so containsKey still
                        // matches it and later consumePurchase calls for this order return at the
                        // early check.
                        consumePurchaseProcessing.put(orderId, false);
                        Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }
}
