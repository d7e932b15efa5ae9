// Stand-in for the maker's billing SDK over the Play Store, which is not served. One in-memory store a
// process lists the products that a caller registers; the connection always succeeds, and a purchase
// answers unpaid (canceled) unless a test's own call has made the store pay.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GoogleBillingUtil {

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int queryCode, List<GooglePurchase> purchases);

        void onQueryUnConsumeFail(int flag, String msg);
    }

    public interface OnQuerySubValidListener {
        void onQuerySubValidFinish(GooglePurchase purchase);

        void onQuerySubValidFail(String errorCode, int errorCount, String info);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchaseList);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchaseHistoryRecordList);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int responseCode);

        void onPurchaseError(String errorMsg);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);

        void onConsumeFail(int responseCode, String purchaseToken);

        void onRepeatConsume(String purchaseToken);
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuId, List<GoogleDetails> googleSkuDetails);

        void onQueryFail(int flag, String msg, List<GoogleDetails> googleSkuDetails);

        void onQueryError();
    }

    private static final String TAG = "GoogleBillingUtil";
    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    // The store: listed products, purchases owned and not consumed (by token, with their type), and
    // whether it pays.
    private static final Map<String, SkuDetails> storeProducts = new HashMap<>();
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();
    private static boolean paying = false;
    private static int orderCount = 0;

    private boolean debugAble;
    private VerifyPurchaseUtil verifyPurchaseUtil;
    private String[] inAppSKUS;
    private String[] subsSKUS;
    private boolean autoConsumeAsync;
    private OnStartSetupFinishedListener onStartSetupFinishedListener;
    private OnPurchaseFinishedListener onPurchaseFinishedListener;
    private OnConsumeFinishedListener onConsumeFinishedListener;
    private OnQueryPurchasesAsyncListener onQueryPurchasesAsyncListener;
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    /** Lists a product in the store. */
    public static void registerProduct(String productId, String price, String priceCurrencyCode, long priceAmountMicros) {
        storeProducts.put(productId, new SkuDetails(productId, price, priceCurrencyCode, priceAmountMicros));
    }

    /** For a test's own call only: whether the store takes payment for a purchase. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** For a test's own call only: a paid in-app purchase left owned, as one made before the game restarted. */
    public static Purchase addOwnedPurchase(String productId) {
        return own(productId, INAPP);
    }

    private static Purchase own(String productId, String type) {
        orderCount++;
        Purchase purchase = new Purchase(productId, "GPA.0000-" + orderCount, UUID.randomUUID().toString(),
                System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED);
        ownedPurchases.put(purchase.getPurchaseToken(), purchase);
        ownedTypes.put(purchase.getPurchaseToken(), type);
        return purchase;
    }

    public GoogleBillingUtil setDebugAble(boolean debugAble) {
        this.debugAble = debugAble;
        return this;
    }

    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil verifyPurchaseUtil) {
        this.verifyPurchaseUtil = verifyPurchaseUtil;
        return this;
    }

    public GoogleBillingUtil setInAppSKUS(String[] inAppSKUS) {
        this.inAppSKUS = inAppSKUS;
        return this;
    }

    public GoogleBillingUtil setSubsSKUS(String[] subsSKUS) {
        this.subsSKUS = subsSKUS;
        return this;
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsumeAsync) {
        this.autoConsumeAsync = autoConsumeAsync;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        this.onStartSetupFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        this.onPurchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        this.onConsumeFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this;
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        this.onQueryPurchasesAsyncListener = listener;
        return this;
    }

    /** Connects (always successfully here) and keeps the details of the set-up ids that the store lists. */
    public GoogleBillingUtil build(Activity activity) {
        skuDetails.clear();
        for (String[] ids : new String[][]{inAppSKUS, subsSKUS}) {
            if (ids != null) {
                for (String id : ids) {
                    if (storeProducts.containsKey(id)) {
                        skuDetails.put(id, storeProducts.get(id));
                    }
                }
            }
        }
        log("connected, product details: " + skuDetails.keySet());
        onStartSetupFinishedListener.onSetupSuccess();
        return this;
    }

    public SkuDetails getSkuDetail(String productId) {
        return skuDetails.get(productId);
    }

    public void purchaseInApp(Activity activity, String productId) {
        purchase(productId, INAPP);
    }

    public void purchaseSubs(Activity activity, String productId) {
        purchase(productId, SUBS);
    }

    private void purchase(String productId, String type) {
        log("purchase " + type + " " + productId + (paying ? ", paid" : ", unpaid"));
        if (!storeProducts.containsKey(productId)) {
            onPurchaseFinishedListener.onPurchaseFailed(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
        } else if (!paying) {
            onPurchaseFinishedListener.onPurchaseCanceled();
        } else {
            Purchase purchase = own(productId, type);
            onPurchaseFinishedListener.onPurchaseCompleted(BillingClient.BillingResponseCode.OK, purchase);
            if (autoConsumeAsync) {
                consumeAsync(purchase.getPurchaseToken());
            }
            if (verifyPurchaseUtil != null) {
                verifyPurchaseUtil.verify(new GooglePurchase(purchase, type));
            }
        }
    }

    public void queryPurchasesInApp() {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases.values()) {
            if (INAPP.equals(ownedTypes.get(purchase.getPurchaseToken()))) {
                purchases.add(purchase);
            }
        }
        onQueryPurchasesAsyncListener.onQueryPurchasesAsyncCallback(INAPP, purchases);
    }

    public void consumeAsync(String purchaseToken) {
        if (ownedPurchases.remove(purchaseToken) != null) {
            ownedTypes.remove(purchaseToken);
            onConsumeFinishedListener.onConsumeSuccess(purchaseToken);
        } else {
            onConsumeFinishedListener.onConsumeFail(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, purchaseToken);
        }
    }

    private void log(String msg) {
        if (debugAble) {
            Log.d(TAG, msg);
        }
    }
}
