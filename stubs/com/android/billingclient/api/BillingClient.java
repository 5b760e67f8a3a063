// Stand-in for Google Play Billing: a client of a Play Store that lives in this process; the
// catalogue and the owned purchases are kept once (static), so every client sees the same store.
// Test-only state setup: setStoreProducts(String...) (what the store sells; owns nothing) and
// payNextBillingFlow() (the user pays in the next billing flow).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every call from process-wide static state on the main looper instead of the Play
 * service, so the connection never drops and onBillingServiceDisconnected is never called, unlike
 * the library, whose service connection can be lost.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    // The store on this device: catalogue by SKU, owned purchases by token (with their SKU type).
    private static final Object STORE = new Object();
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;
    private static final Random random = new SecureRandom();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /**
     * Test-only state setup: the store now sells exactly these products, each given as the store's
     * JSON for a SKU ({"productId", "type": "inapp"|"subs", "price", "title", ...}), and, as on a
     * fresh install, the device owns no purchases and no billing flow is paid. Call with no
     * arguments to reset the store to empty.
     */
    public static void setStoreProducts(String... skuDetailsJson) {
        synchronized (STORE) {
            catalogue.clear();
            owned.clear();
            nextFlowPaid = false;
            for (String json : skuDetailsJson) {
                try {
                    SkuDetails details = new SkuDetails(json);
                    catalogue.put(details.getSku(), details);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("not SKU JSON: " + json, e);
                }
            }
        }
    }

    /** Test-only state setup: the user pays in the next billing flow. */
    public static void payNextBillingFlow() {
        synchronized (STORE) {
            nextFlowPaid = true;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.d(TAG, "startConnection");
        if (state == CONNECTED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (state == CONNECTING) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already in the process of connecting to billing service.")));
            return;
        }
        state = CONNECTING;
        mainHandler.post(() -> {
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        Log.d(TAG, "querySkuDetailsAsync " + params.getSkuType() + " " + params.getSkusList());
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        if (params.getSkuType().isEmpty()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    result(BillingResponseCode.DEVELOPER_ERROR, "SKU type cannot be empty."), null));
            return;
        }
        mainHandler.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            synchronized (STORE) {
                for (String sku : params.getSkusList()) {
                    SkuDetails details = catalogue.get(sku);
                    if (details != null && details.getType().equals(params.getSkuType())) {
                        found.add(details);
                    }
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /** Answers at once; the purchase (or the cancellation) reaches the listener later. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails requested = params.getSkuDetails();
        Log.d(TAG, "launchBillingFlow " + requested.getOriginalJson());
        if (!isReady()) {
            return disconnected();
        }
        // The activity argument is never used: no purchase screen opens, and the outcome comes
        // from payNextBillingFlow on the next main-looper turn.
        String sku = requested.getSku();
        String type = requested.getType();
        boolean paid;
        synchronized (STORE) {
            SkuDetails details = catalogue.get(sku);
            if (details == null || !details.getType().equals(type)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
            }
            for (Owned o : owned.values()) {
                if (o.purchase.getSkus().contains(sku)) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                }
            }
            paid = nextFlowPaid;
            nextFlowPaid = false;
        }
        mainHandler.post(() -> {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
                return;
            }
            Purchase purchase = newPurchase(sku, type);
            synchronized (STORE) {
                owned.put(purchase.getPurchaseToken(), new Owned(purchase, type));
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        Log.d(TAG, "queryPurchases " + skuType);
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        if (skuType == null || skuType.isEmpty()) {
            return new Purchase.PurchasesResult(
                    result(BillingResponseCode.DEVELOPER_ERROR, "SKU type cannot be empty."), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (STORE) {
            for (Owned o : owned.values()) {
                if (o.type.equals(skuType)) {
                    list.add(o.purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        Log.d(TAG, "consumeAsync " + token);
        if (!isReady()) {
            mainHandler.post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        mainHandler.post(() -> {
            BillingResult result;
            synchronized (STORE) {
                Owned o = owned.get(token);
                if (o != null && o.type.equals(SkuType.INAPP)) {
                    owned.remove(token);
                    result = result(BillingResponseCode.OK, "");
                } else {
                    result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
                }
            }
            listener.onConsumeResponse(result, token);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        Log.d(TAG, "acknowledgePurchase " + token);
        if (!isReady()) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        mainHandler.post(() -> {
            BillingResult result;
            synchronized (STORE) {
                Owned o = owned.get(token);
                if (o == null) {
                    result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
                } else {
                    // Purchases stay owned here whether acknowledged or not, unlike Play, which
                    // refunds and revokes purchases left unacknowledged for three days.
                    if (!o.purchase.isAcknowledged()) {
                        owned.put(token, new Owned(acknowledged(o.purchase), o.type));
                    }
                    result = result(BillingResponseCode.OK, "");
                }
            }
            listener.onAcknowledgePurchaseResponse(result);
        });
    }

    private Purchase newPurchase(String sku, String type) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            // Every purchase is recorded as purchased (state 0); this client never produces a
            // pending purchase, unlike Play, where pending payments give state 4.
            json.put("purchaseState", 0);
            json.put("purchaseToken", randomToken());
            json.put("quantity", 1);
            if (SkuType.SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
            json.put("acknowledged", false);
            return new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            return new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        String letters = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            token.append(letters.charAt(random.nextInt(letters.length())));
        }
        token.append(".AO-J1O");
        for (int i = 0; i < 40; i++) {
            int r = random.nextInt(62);
            token.append((char) (r < 10 ? '0' + r : r < 36 ? 'a' + r - 10 : 'A' + r - 36));
        }
        return token.toString();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static final class Owned {
        final Purchase purchase;
        final String type;

        Owned(Purchase purchase, String type) {
            this.purchase = purchase;
            this.type = type;
        }
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(context, listener);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
