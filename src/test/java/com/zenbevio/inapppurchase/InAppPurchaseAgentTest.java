/*
 * Drives InAppPurchaseAgent under Robolectric against the in-memory billing store and reads
 * results as Unity would see them. Each UnitySendMessage arrives as a log line tagged Unity, in
 * the form "InAppPurchase.Method: message", and the helpers split these lines by method. The tests
 * cover setup success and failure, canceled, unknown and paid purchases with their verify reports,
 * an owned purchase restored once, and pending or failed callbacks that must only log. Because the
 * store's products and paying switch are static, setUp registers the products again and turns
 * paying off before each test.
 */
package com.zenbevio.inapppurchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yifants.sdk.purchase.GoogleBillingUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseAgentTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleBillingUtil.registerProduct("coins", "$1.99", "USD", 1990000);
        GoogleBillingUtil.registerProduct("gems", "$4.99", "USD", 4990000);
        GoogleBillingUtil.registerProduct("vip", "$9.99", "USD", 9990000);
        // Paying is static, so resetting it keeps one paying test from leaking into the next.
        GoogleBillingUtil.setPaying(false);
    }

    @Test
    public void setupReportsSuccessThenListedProductDetails() throws Exception {
        // Coins and ghost sit in the second @-field and vip in the third; ghost is not registered
        // with the store, so it has no details.
        InAppPurchaseAgent.Setup(activity, "true@coins#ghost@vip");

        // Setup success comes first, with an empty message, and only then the product details.
        assertEquals("OnSetupFinishedEvent: ", unityMessages().get(0));
        assertTrue(unityMessages().get(1).startsWith("OnUpdateProductDetailEvent: "));
        JSONObject details = new JSONObject(messages("OnUpdateProductDetailEvent").get(0));
        // Only the two products with store details appear, so ghost is missing from the JSON.
        assertEquals(2, details.length());
        JSONObject coins = new JSONObject(details.getString("coins"));
        assertEquals("USD", coins.getString("priceCurrencyCode"));
        assertEquals("$1.99", coins.getString("priceDisplay"));
        // Price is the bare number, while priceDisplay keeps the store's string with its currency
        // sign.
        assertEquals("1.99", coins.getString("price"));
        assertTrue(details.has("vip"));

        SkuDetails[] all = InAppPurchaseAgent.getAllSkuDetails();
        assertEquals(3, all.length);
        // GetAllSkuDetails follows the order of the set-up ids and holds null in ghost's slot, so
        // it has three entries rather than two.
        assertArrayEquals(new Object[]{"coins", null, "vip"},
                new Object[]{all[0].getSku(), all[1], all[2].getSku()});
    }

    @Test
    public void setupErrorsReachUnity() {
        // A null setup string is reported as onSetupError, and no product details are sent.
        InAppPurchaseAgent.Setup(activity, null);
        assertEquals(List.of("onSetupError"), messages("OnSetupFinishedEvent"));
        assertTrue(messages("OnUpdateProductDetailEvent").isEmpty());

        // The store always connects on build, so this failure path is reached by calling the
        // listener directly with BILLING_UNAVAILABLE (3).
        new YifanIAPUnityMessageListener(GoogleBillingUtil.getInstance(), "InAppPurchase")
                .onSetupFail(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        assertEquals("Billing API version is not supported for the type requested",
                messages("OnSetupFinishedEvent").get(1));
    }

    @Test
    public void unpaidAndUnknownPurchasesReachUnity() throws Exception {
        InAppPurchaseAgent.Setup(activity, "false@coins@vip");

        InAppPurchaseAgent.buyProduct("coins");
        InAppPurchaseAgent.subProduct("vip");
        // Each unpaid purchase, in-app or subscription, reports one cancellation with an empty
        // message.
        assertEquals(List.of("", ""), messages("OnPurchaseCanceledEvent"));

        // The store lists no product called nothing, so it answers ITEM_UNAVAILABLE. That reaches
        // Unity as an OnPurchaseCompletedEvent carrying this error text, and no verification
        // follows.
        InAppPurchaseAgent.buyProduct("nothing");
        JSONObject failed = new JSONObject(messages("OnPurchaseCompletedEvent").get(0));
        assertEquals("Requested product is not available for purchase ", failed.getString("error"));
        assertTrue(messages("OnVerifyPurchaseCompletedEvent").isEmpty());
    }

    @Test
    public void paidPurchasesAreReportedConsumedAndVerified() throws Exception {
        InAppPurchaseAgent.Setup(activity, "false@coins@vip");
        // From here on, the store creates an owned purchase for each buy and passes it on to be
        // consumed and verified.
        GoogleBillingUtil.setPaying(true);

        InAppPurchaseAgent.buyProduct("coins");
        InAppPurchaseAgent.subProduct("vip");

        JSONObject bought = new JSONObject(messages("OnPurchaseCompletedEvent").get(0));
        // A successful purchase carries an empty error field.
        assertEquals("", bought.getString("error"));
        assertEquals("coins", bought.getString("productId"));
        // The store makes order ids from GPA. followed by a running counter.
        assertTrue(bought.getString("orderId").startsWith("GPA."));
        assertEquals("$1.99", bought.getString("priceDisplay"));
        assertEquals("1.99", bought.getString("price"));
        assertEquals("vip", new JSONObject(messages("OnPurchaseCompletedEvent").get(1)).getString("productId"));

        JSONObject verified = new JSONObject(messages("OnVerifyPurchaseCompletedEvent").get(0));
        // Valid is 1 for a purchase the verifier accepted, and purchaseType tells in-app purchases
        // from subscriptions.
        assertEquals(1, verified.getInt("valid"));
        assertEquals("inapp", verified.getString("purchaseType"));
        assertEquals(bought.getString("orderId"), verified.getString("orderId"));
        assertEquals("USD", verified.getString("priceCurrencyCode"));
        assertEquals("subs", new JSONObject(messages("OnVerifyPurchaseCompletedEvent").get(1)).getString("purchaseType"));

        // Both were consumed: a restart finds nothing left to restore.
        InAppPurchaseAgent.Setup(activity, "false@coins@vip");
        assertTrue(messages("OnQueryPurchasesAsyncCallbackEvent").isEmpty());
    }

    @Test
    public void ownedPurchaseIsConsumedAndRestoredOnce() throws Exception {
        // Gems is already owned before the agent starts, like a purchase left over from an earlier
        // session.
        Purchase owned = GoogleBillingUtil.addOwnedPurchase("gems");

        InAppPurchaseAgent.Setup(activity, "false@coins#gems@vip");
        // Setup runs twice, but gems must reach Unity only once.
        InAppPurchaseAgent.Setup(activity, "false@coins#gems@vip");

        assertEquals(1, messages("OnQueryPurchasesAsyncCallbackEvent").size());
        JSONObject restored = new JSONObject(messages("OnQueryPurchasesAsyncCallbackEvent").get(0));
        assertEquals("inapp", restored.getString("skuType"));
        JSONObject detail = restored.getJSONArray("purchaseDetail").getJSONObject(0);
        assertEquals("gems", detail.getString("productId"));
        assertEquals(owned.getOrderId(), detail.getString("orderId"));
        // The price comes from the store details registered for gems, because a Purchase holds no
        // price.
        assertEquals("4.99", detail.getString("price"));
    }

    @Test
    public void pendingAndFailedCallbacksOnlyLog() {
        InAppPurchaseAgent.Setup(activity, "false@coins@vip");
        YifanIAPUnityMessageListener listener = new YifanIAPUnityMessageListener(GoogleBillingUtil.getInstance(), "InAppPurchase");
        // State 2 is PENDING, a purchase these callbacks must not pass on to Unity.
        Purchase pending = new Purchase("coins", "GPA.pending", "token-p", 0L, Purchase.PurchaseState.PENDING);
        // The message count is taken here so the checks below can show that nothing new reached
        // Unity.
        int before = unityMessages().size();

        listener.onPurchaseCompleted(BillingClient.BillingResponseCode.OK, pending);
        listener.onQueryPurchasesAsyncCallback("inapp", Collections.singletonList(pending));
        // The store never issued this token, so consumeAsync reports ITEM_NOT_OWNED to the agent's
        // consume listener.
        GoogleBillingUtil.getInstance().consumeAsync("token-unknown");

        assertEquals(before, unityMessages().size());
        List<String> logs = logLines();
        assertTrue(logs.contains("onPurchasePending. responseMsg:Success skuId:coins, "));
        // State->2 is the PENDING value of Purchase.PurchaseState.
        assertTrue(logs.contains("UnitySendMessageonQueryPurchasesAsyncCallback skip state->2"));
        assertTrue(logs.contains("onConsumeFail. purchaseToken:token-unknown responseMsg:Failure to consume since item is not owned"));
    }

    private static List<String> unityMessages() {
        List<String> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Every Unity message must target the InAppPurchase game object; any other target
            // fails the test here.
            assertTrue(item.msg, item.msg.startsWith("InAppPurchase."));
            result.add(item.msg.substring("InAppPurchase.".length()));
        }
        return result;
    }

    private static List<String> messages(String method) {
        List<String> result = new ArrayList<>();
        for (String message : unityMessages()) {
            if (message.startsWith(method + ": ")) {
                // The +2 skips the colon and space after the method name.
                result.add(message.substring(method.length() + 2));
            }
        }
        return result;
    }

    private static List<String> logLines() {
        List<String> result = new ArrayList<>();
        // The agent's own log lines, kept apart from the messages sent to Unity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppPurchaseAgent")) {
            result.add(item.msg);
        }
        return result;
    }
}
