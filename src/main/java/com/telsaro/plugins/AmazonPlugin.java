/*
 * Supplies AdventureAppActivity as the activity class that the inherited local-push receiver asks
 * for.
 */
package com.telsaro.plugins;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AmazonPlugin.class.getSimpleName();

    /**
     * Pairs an item's config name with its store SKU; the same instance goes into both lookup
     * maps, so either key reaches the same name and productId.
     */
    private class AmazonIapItem {
        String name;
        String productId;
    }

    private PurchasingObserver purchasingObserver;
    private HashMap<String, AmazonIapItem> items = new HashMap<String, AmazonIapItem>(); // key - sku,  value - AmazonIapItem
    private HashMap<String, AmazonIapItem> namedItems = new HashMap<String, AmazonIapItem>(); // key - name,  value - AmazonIapItem
    /**
     * Set only by a successful user-data response and copied into each receipt as "userid"; it
     * stays null until init() has succeeded.
     */
    private String currentUserId = null;
    private String currentMarketplace = null; // might be null
    /**
     * Starts false and follows the latest user-data response, which can turn it off again;
     * refresh() and purchase() refuse to call the store while it is false.
     */
    private boolean initialized = false;
    /**
     * Assigned only in purchase(), just before the request is posted; the purchase runnable and
     * the failure messages in onPurchaseResponse both read this field.
     */
    private AmazonIapItem currentItem; // the item we're currently purchasing

    public AmazonPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        // A malformed or incomplete config makes construction fail with a RuntimeException, so no
        // plugin exists with empty item maps.
        try {
            initIAP();
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @JavascriptInterface
    public void init() {
        // Only asks for user data; the answer arrives asynchronously in
        // PurchasingObserver.onUserDataResponse, which sets initialized through onInitialized.
        PurchasingService.getUserData();
    }

    private void initIAP() throws JSONException {
        Log.d(TAG, "init Amazon IAP ");

        purchasingObserver = new PurchasingObserver();
        // The listener is registered in the constructor, before the page can call init(),
        // refresh() or purchase(), so every store response reaches purchasingObserver.
        PurchasingService.registerListener(activity, purchasingObserver);

        Log.d(TAG, "IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);

        // The config must hold amazon.iap.items, mapping each item name to an object with an "id";
        // getJSONObject and getString throw JSONException when a key is missing.
        String config = Utils.loadSDKBoxConfig();

        // load items
        JSONObject appJson = new JSONObject(config);
        JSONObject amazonJson = appJson.getJSONObject("amazon");
        JSONObject iapJson = amazonJson.getJSONObject("iap");
        JSONObject itemsJson = iapJson.getJSONObject("items");

        for (int i = 0; i < itemsJson.names().length(); ++i) {
            AmazonIapItem item = new AmazonIapItem();
            // For an entry such as "gems": {"id": "sku.gems"}, name becomes "gems" and productId
            // "sku.gems".
            item.name = itemsJson.names().getString(i);
            item.productId = itemsJson.getJSONObject(item.name).getString("id");

            // If two names share one id, the later entry replaces the earlier in items, while both
            // names stay in namedItems.
            items.put(item.productId, item);
            namedItems.put(item.name, item);
        }
    }

    @JavascriptInterface
    public void refresh(String type) {
        // Any exception here is recorded to Crashlytics instead of reaching the JavaScript caller.
        try {
            // Subscriptions are not sold through this plugin, so the page gets an immediate
            // success with an empty product list.
            if (type.equals("subscription")) {
                postJavascript("telsaro.payments.onProductRequestSuccess('subscription', '[]')");
            } else {
                Log.d(TAG, "Requesting Products: '" + items.keySet() + "'");
                String error = null;
                // The checks run in order and only the first problem is reported: not initialized
                // wins over no network.
                if (!initialized) {
                    error = "Amazon IAB hasnt been initilized.";
                } else if (!networkReachable()) {
                    error = "network unreachable";
                }

                if (null != error) {
                    postJavascript("telsaro.payments.onProductRequestFailure('consumable', '" + error + "')");
                } else {
                    // @JavascriptInterface methods run on a WebView background thread, so the
                    // store request is handed to the main thread; its result comes back in
                    // onProductDataResponse.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The SKU set requested here is every configured productId, which is
                            // why productToJsonObject can map each returned SKU back to a name.
                            PurchasingService.getProductData(items.keySet());
                        }
                    });
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @JavascriptInterface
    public void purchase(String name) {
        Log.d(TAG, "purchase invoked " + name);
        // Items are bought by their config name, not by SKU; an unknown name gives null and the
        // "unavailable" error below.
        AmazonIapItem item = namedItems.get(name);

        String error = null;
        if (!initialized) {
            error = "Amazon IAB hasnt been initilized.";
        } else if (!networkReachable()) {
            error = "network unreachable";
        } else if (null == item) {
            error = "Item " + name + " unavailable";
        }

        if (null != error) {
            postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
        }
        else {
            currentItem = item;
            // The runnable reads the currentItem field when it runs; the outcome comes back in
            // onPurchaseResponse.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PurchasingService.purchase(currentItem.productId);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean hasProductByName(String name) {
        // Checks only the config, not whether the store returned data for that product.
        return namedItems.containsKey(name);
    }

    private void onInitialized(boolean success) {
        initialized = success;
        // The page receives true or false as a JavaScript boolean literal.
        postJavascript("telsaro.payments.onInitialized(" + success + ")");
    }

    /**
     * This method checks the network status of the device.
     *
     * @return A boolean indicating the current network status
     */
    private boolean networkReachable() {
        boolean reachable;

        try {
            final ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE );
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // Reachable only when there is an active network that reports itself available; no
            // active network gives false.
            reachable = (activeNetwork != null && activeNetwork.isAvailable());
        } catch (Exception e) {
            Log.d(TAG, "Fail to check network status", e);
            // Any failure while querying connectivity is treated as unreachable.
            reachable = false;
        }

        Log.d(TAG, "NetWork reachable : " + reachable);
        return reachable;
    }

    /**
     * Returns a JSON array string with one object per product, built by productToJsonObject.
     */
    private String productsToJson(Collection<Product> products) throws JSONException {
        JSONArray list = new JSONArray();
        for (Product p : products) {
            list.put(productToJsonObject(p));
        }

        return list.toString();
    }

    private JSONObject productToJsonObject(Product p) throws JSONException {
        JSONObject product = new JSONObject();
        // The SKU is written under both "id" and "productId" so the page can read either key.
        product.put("id", p.getSku());
        product.put("productId", p.getSku());
        // The name is looked up from the SKU through items, the map that supplied the SKUs for the
        // request.
        product.put("name", items.get(p.getSku()).name);
        product.put("title", p.getTitle());
        product.put("desc", p.getDescription());
        product.put("price", p.getPrice());

        // The currency comes from the user's marketplace, not from the product, so every product
        // in one response carries the same code.
        product.put("price_currency_code", getCurrencyCode(currentMarketplace));

        product.put("icon", p.getSmallIconUrl());
        return product;
    }

    /**
     * Treats the marketplace as an ISO 3166 country code: for example "US" gives Locale("", "US")
     * and Currency code "USD".
     */
    private static String getCurrencyCode(final String marketplace) {
        // currentMarketplace is null until user data has arrived, so products fetched before that
        // get "NO_CODE".
        if ((null == marketplace) || marketplace.isEmpty()) {
            Log.d(TAG, "(getCurrencyCode) Market place string is null or empty.");
            return "NO_CODE";
        }

        try {
            Locale marketPlaceLocale = new Locale("", marketplace);
            return Currency.getInstance(marketPlaceLocale).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "locale's country: " + marketplace + " is not a supported ISO 3166 country. ");
            return "NO_CODE";
        }
    }

    /**
     * Receives every PurchasingService response for this plugin and turns each one into a call on
     * telsaro.payments or telsaro.ReportStream.
     */
    private class PurchasingObserver implements PurchasingListener {
        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            Log.d(TAG, "onGetUserDataResponse: requestId ("
                    + response.getRequestId()
                    + ") userIdRequestStatus: "
                    + response.getRequestStatus() + ")");

            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                            + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                    // Both values are kept for later: the user id goes into receipts and the
                    // marketplace decides the currency code.
                    currentUserId = response.getUserData().getUserId();
                    currentMarketplace = response.getUserData().getMarketplace();
                    onInitialized(true);
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                    onInitialized(false);
                    break;
            }
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");
            switch (status) {
                case SUCCESSFUL:
                    Log.d(TAG, "onProductDataResponse: successful. The item data map in this response includes the valid SKUs");

                    // Unavailable SKUs are only logged; they are simply absent from the product
                    // list sent to the page.
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    Log.d(TAG, "onProductDataResponse: The following skus were unavailable: " + unavailableSkus);

                    // put product details into json object and update to gui

                    Map<String, Product> products = response.getProductData();

                    // for debugging
                    for (Product p : products.values()) {
                        Log.d(TAG, "Product: " + p.toString());
                    }

                    try {
                        String json = productsToJson(products.values());
                        Log.d(TAG, "Got product details: " + json);
                        // The JSON is passed through encode before being placed inside the
                        // single-quoted JavaScript argument.
                        postJavascript("telsaro.payments.onProductRequestSuccess('consumable', '" + encode(json) + "')");
                    } catch (JSONException e) {
                        Log.e(TAG, "Error convert products info", e);
                        Log.d(TAG, "onProductDataResponse: failed, should retry request");
                        postJavascript("telsaro.payments.onProductRequestFailure('consumable', '"
                                + "Couldn\\'t complete refresh operation." + "')");
                    }
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    Log.d(TAG, "onProductDataResponse: failed, should retry request");
                    postJavascript("telsaro.payments.onProductRequestFailure('consumable', '"
                            + "Couldn\\'t complete refresh operation." + "')");
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            // Only a FAILED status reaches the page, as a SERVICE_DISCONNECTED report; other
            // statuses are only logged.
            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.FAILED) {
                postJavascript("telsaro.ReportStream.send('SERVICE_DISCONNECTED', 'service disconnected in onPurchasesUpdated')");
            }
            Log.d(TAG, "onPurchaseUpdatesResponse: requestId ("
                    + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus ("
                    + response.getRequestStatus()
                    + ") userId ("
                    + response.getUserData().getUserId()
                    + ")");
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            String requestId = response.getRequestId().toString();
            String userId = response.getUserData().getUserId();
            PurchaseResponse.RequestStatus status = response.getRequestStatus();

            Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                    + ") userId (" + userId
                    + ") purchaseRequestStatus (" + status + ")");

            String error = null;

            switch (status) {
                case SUCCESSFUL:
                    // Tracks whether fulfillment was already sent, so the catch block sends it
                    // only when the failure came before that point.
                    boolean fulfilled = false;
                    try {
                        Receipt receipt = response.getReceipt();
                        String sku = receipt.getSku();

                        // Fulfillment is reported before the receipt is built, so the store counts
                        // the purchase as delivered even if the page is never told of success.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        fulfilled = true;

                        // The marketplace is refreshed from the purchase response, which affects
                        // the currency code of later product lists.
                        currentMarketplace = response.getUserData().getMarketplace();
                        JSONObject receiptJson = receipt.toJSON();
                        receiptJson.put("userid", currentUserId);
                        // Adds userid, the config name found through the SKU, and orderId, which
                        // repeats the receipt id.
                        receiptJson.put("name", items.get(sku).name);
                        receiptJson.put("orderId", receipt.getReceiptId());
                        Log.d(TAG, "onPurchaseResponse: receipt json:" + receiptJson);
                        String e = encode(receiptJson.toString());
                        postJavascript("telsaro.payments.onPurchaseSuccess('" + e + "')");
                    } catch (Exception e) {
                        // Example: if the receipt's SKU is missing from items, items.get returns
                        // null and throws after fulfillment, so fulfilled is true and no second
                        // notification is sent.
                        if (!fulfilled) {
                            PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                        // The exception message becomes the failure text sent to the page.
                        error = e.getMessage();
                    }
                    break;

                case ALREADY_PURCHASED:
                    // This message and the FAILED and NOT_SUPPORTED messages name the item through
                    // currentItem, so they rely on purchase() having set it.
                    error = String.format("onPurchaseResponse: already purchased, should never get here for a consumable '%s'.", currentItem.name);
                    break;

                case INVALID_SKU:
                    error = "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.";
                    break;

                case FAILED:
                    error = String.format("onPurchaseResponse: FAILED to purchase %s", currentItem.name);
                    break;

                case NOT_SUPPORTED:
                    error = String.format("onPurchaseResponse: NOT_SUPPORTED to purchase %s", currentItem.name);
                    break;
            }

            // Every non-successful status, and a successful one whose receipt handling threw, ends
            // in a single onPurchaseFailure call.
            if (null != error) {
                postJavascript("telsaro.payments.onPurchaseFailure('" + error + "')");
            }
        }
    }
}
