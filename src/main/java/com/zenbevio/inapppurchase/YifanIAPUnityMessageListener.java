/*
 * Bridges Google Play billing callbacks from the GoogleBillingUtil wrapper to a Unity scene
 * object, turning each setup, purchase, consume, query and verification result into a JSON or
 * plain string sent with UnityPlayer.UnitySendMessage. Setup success pushes the product catalogue
 * to Unity and then requests owned in-app purchases. Completed purchases are reported to Unity at
 * once and consumed afterwards. Owned purchases found by a query are first staged in OOAPPurchase
 * keyed by purchase token and only sent to Unity when their consumption succeeds. Every callback
 * also logs through the LogInfo overloads under one tag.
 */
package com.zenbevio.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fineboost.utils.StringUtils;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.text.DecimalFormat;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single object serves as the listener for all eight GoogleBillingUtil callback interfaces, so
 * every event path shares the same billingUtil, target object name and staging map.
 */
public class YifanIAPUnityMessageListener implements
        GoogleBillingUtil.OnStartSetupFinishedListener,
        GoogleBillingUtil.OnQueryUnConsumeOrderListener,
        GoogleBillingUtil.OnQuerySubValidListener,
        GoogleBillingUtil.OnQueryPurchasesAsyncListener,
        GoogleBillingUtil.OnQueryHistoryQurchaseListener,
        GoogleBillingUtil.OnPurchaseFinishedListener,
        GoogleBillingUtil.OnConsumeFinishedListener,
        GoogleBillingUtil.OnQueryFinishedListener
{
    /**
     * Used to consume purchases and to look up cached SkuDetails for price fields; the constructor
     * sets it and nothing reassigns it.
     */
    private GoogleBillingUtil billingUtil;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made here.
     */
    private String gameObjectName;
    private boolean debugMode = false;
    /**
     * Maps purchase token to the JSON payload built for a queried purchase. Entries are added just
     * before consumeAsync, so onConsumeSuccess can find the payload by token.
     */
    Dictionary<String, String> OOAPPurchase = new Hashtable<>();

    public YifanIAPUnityMessageListener(GoogleBillingUtil billingUtil, String gameObjectName) {
        this.billingUtil = billingUtil;
        this.gameObjectName = gameObjectName;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /*************************************
     *       success/fail/error listener       *
     *************************************/

    @Override
    public void onConsumeSuccess(String purchaseToken) {
        LogInfo("onConsumeSuccess.", purchaseToken);
        // Only tokens staged by UnitySendMessageonQueryPurchasesAsyncCallback have an entry. A
        // token consumed after a normal purchase flow finds nothing, so Unity is not told twice
        // about the same purchase.
        if (OOAPPurchase.get(purchaseToken) != null) {
            LogInfo("onConsumeSuccess. -> OOAP 消耗 ---- ", OOAPPurchase.get(purchaseToken));
            UnityPlayer.UnitySendMessage(gameObjectName, "OnQueryPurchasesAsyncCallbackEvent", OOAPPurchase.get(purchaseToken));
        }
    }

    @Override
    public void onConsumeFail(int responseCode, String purchaseToken) {
        LogInfo("onConsumeFail.", purchaseToken, responseCodeToMessage(responseCode));
    }

    @Override
    public void onRepeatConsume(String purchaseToken) {
        LogInfo("onRepeatConsume.", purchaseToken);
    }

    @Override
    public void onPurchaseCompleted(int responseCode, Purchase purchase) {
        // A pending purchase is only logged and the method returns. It is neither consumed nor
        // reported to Unity here.
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            onPurchasePending(responseCode, purchase);
            return;
        }
        // An empty error string means success to Unity; any other response code is turned into
        // readable text.
        String error = "";
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            error = "";
        } else {
            error = responseCodeToMessage(responseCode);
        }
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Consumption is started only on OK. It runs asynchronously, so the Unity message
            // below goes out before the consume result is known.
            billingUtil.consumeAsync(purchase.getPurchaseToken());
        }
        // Unity gets OnPurchaseCompletedEvent whatever the response code; the error field tells
        // success from failure.
        UnitySendMessageOnPurchaseFinished(error, purchase);

        LogInfo("onPurchaseCompleted.", error, "", purchase);
    }

    @Override
    public void onPurchasePending(int responseCode, Purchase purchase) {
        LogInfo("onPurchasePending.", "", responseCodeToMessage(responseCode), purchase);
    }

    @Override
    public void onPurchaseCanceled() {
        // Cancellation uses its own event with an empty payload rather than the completed event.
        UnitySendMessageOnPurchaseCanceled();
        LogInfo("onPurchaseCanceled");
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        // The purchase is null here, so the JSON Unity receives carries only the error field.
        UnitySendMessageOnPurchaseFinished(responseCodeToMessage(responseCode), null);
        LogInfo("onPurchaseFailed", "", responseCodeToMessage(responseCode));
    }

    @Override
    public void onPurchaseError(String errorMsg) {
        UnitySendMessageOnPurchaseFinished(errorMsg, null);
        LogInfo("onPurchaseError", "", errorMsg);
    }

    @Override
    public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchaseHistoryRecordList) {
        // Builds {skuType, purchaseDetail:[{productId, purchaseToken, purchaseTime}]} from the
        // history records and logs it. Each record contributes only its first sku.
        LogInfo("onPurchaseHistoryResponse", "", responseCodeToMessage(responseCode));

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonObject.put("skuType", skuType);
            LogInfo("onPurchaseHistoryResponse1->" + skuType);
            if (purchaseHistoryRecordList != null) {
                LogInfo("onPurchaseHistoryResponse2->" + purchaseHistoryRecordList.size());
                for (int i = 0; i < purchaseHistoryRecordList.size(); i++) {
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("productId", purchaseHistoryRecordList.get(i).getSkus().get(0));
                    jsonResult.put("purchaseToken ", purchaseHistoryRecordList.get(i).getPurchaseToken());
                    jsonResult.put("purchaseTime ", purchaseHistoryRecordList.get(i).getPurchaseTime());
                    jsonArray.put(jsonResult);
                }
            }
            jsonObject.put("purchaseDetail", jsonArray);
            LogInfo("onPurchaseHistoryResponse3->" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchaseList) {
        LogInfo("onQueryPurchasesAsyncCallback");
        // Filtering, staging and consumption of the returned purchases happen in the helper below.
        UnitySendMessageonQueryPurchasesAsyncCallback(skuType, purchaseList);
    }

    @Override
    public void onQuerySubValidFinish(GooglePurchase purchase) {
        LogInfo("onQuerySubValidFinish");
    }

    @Override
    public void onQuerySubValidFail(String errorCode, int errorCount, String info) {
        LogInfo("onQuerySubValidFail", "", responseCodeToMessage(errorCount));
    }

    @Override
    public void onQueryUnConsumeSuccess(int queryCode, List<GooglePurchase> purchases) {
        LogInfo("onQueryUnConsumeSuccess", "", responseCodeToMessage(queryCode));
    }

    @Override
    public void onQueryUnConsumeFail(int flag, String msg) {
        LogInfo("onQueryUnConsumeFail", "", msg);
    }

    @Override
    public void onSetupSuccess() {
        // The steps run in order: Unity first gets an empty setup error, meaning success, then the
        // product detail map, and only then the query for owned in-app purchases begins.
        UnitySendMessageOnSetupFinished("");
        UnitySendMessageOnUpdateProductDetail();
        LogInfo("onSetupSuccess");
        billingUtil.queryPurchasesInApp();
        LogInfo("queryPurchasesInApp");
    }

    @Override
    public void onSetupFail(int responseCode) {
        UnitySendMessageOnSetupFinished(responseCodeToMessage(responseCode));
        LogInfo("onSetupFail", "", responseCodeToMessage(responseCode));
    }

    @Override
    public void onSetupError() {
        // A literal non-empty string is sent so Unity treats this case as a setup failure.
        UnitySendMessageOnSetupFinished("onSetupError");
        LogInfo("onSetupError");
    }

    /**
     * Unity reads an empty error as success; any other text is a failure message.
     */
    private void UnitySendMessageOnSetupFinished(String error) {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnSetupFinishedEvent", error);
    }

    private void UnitySendMessageOnUpdateProductDetail() {
        // When the array is null, no OnUpdateProductDetailEvent is sent at all.
        SkuDetails[] skuDetailsArrays = InAppPurchaseAgent.getAllSkuDetails();
        if (skuDetailsArrays != null) {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < skuDetailsArrays.length; i++) {
                SkuDetails skuDetails = skuDetailsArrays[i];
                if (skuDetails != null) {
                    try {
                        // Keys are sku ids. Each value is the string from SkuDetails2Json, so
                        // Unity receives it as an escaped JSON string, not a nested object. A null
                        // entry or a JSONException skips only that sku.
                        jsonObject.put(skuDetails.getSku(), SkuDetails2Json(skuDetails));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            UnityPlayer.UnitySendMessage(gameObjectName, "OnUpdateProductDetailEvent", jsonObject.toString());
        }
    }


    /**
     * Configures the VerifyPurchaseUtil instance with a maximum verify time of 15 and a listener
     * that reports results to Unity, then builds it against the given Activity.
     */
    public VerifyPurchaseUtil CreateVerifyPurchaseUtil(Activity actResume) {
        return VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(15)
                .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                    @Override
                    public void onVerifyFinish(GooglePurchase purchase) {
                        LogInfo("内购验证成功" + (purchase != null ? purchase.getProductId() : null));
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("error", "");
                            if (purchase != null) {
                                String sku = purchase.getProductId();
                                jsonObject.put("productId", sku);
                                jsonObject.put("orderId", purchase.getOrderId());
                                jsonObject.put("purchaseType", purchase.getPurchaseType());

                                // A GooglePurchase state of 0 is reported as valid 1; any other
                                // state is reported as valid 0.
                                if (purchase.getPurchaseState() == 0) {
                                    jsonObject.put("valid", 1);
                                } else {
                                    jsonObject.put("valid", 0);
                                }

                                // Price fields are added only when billingUtil has SkuDetails for
                                // this product id; otherwise the JSON has just error, productId,
                                // orderId, purchaseType and valid.
                                SkuDetails skuDetails = billingUtil.getSkuDetail(sku);
                                if (skuDetails != null) {
                                    jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                                    jsonObject.put("priceDisplay", skuDetails.getPrice());
                                    // Micros are divided by one million and formatted with at
                                    // least two decimals. For example, 1990000 becomes 1.99 and
                                    // gives "1.99", while 990000 gives ".99" because the pattern
                                    // requires no integer digit.
                                    jsonObject.put("price", new DecimalFormat(".00").format(skuDetails.getPriceAmountMicros() / 1000000.00F));
                                }
                            }
                            String json = jsonObject.toString();
                            LogInfo("OnVerifyPurchaseCompletedEvent->" + json);
                            UnityPlayer.UnitySendMessage(gameObjectName, "OnVerifyPurchaseCompletedEvent", json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onVerifyError(int errorCode, GooglePurchase purchasesInfo) {
                        // A verification error is only logged; Unity receives no event for it.
                        LogInfo("内购验证失败, 错误码->" + errorCode + ", " + purchasesInfo.getProductId());
                    }
                }).build(actResume);
    }


    private void UnitySendMessageOnPurchaseCanceled() {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseCanceledEvent", "");
    }

    /**
     * Builds the OnPurchaseCompletedEvent payload: error always, and productId, orderId and price
     * fields only when a purchase is given.
     */
    private void UnitySendMessageOnPurchaseFinished(String error, Purchase purchase) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", error);
            if (purchase != null) {
                // Only the first sku of the purchase is reported, both here and in the SkuDetails
                // lookup below.
                jsonObject.put("productId", purchase.getSkus().get(0));
                jsonObject.put("orderId", purchase.getOrderId());

                SkuDetails skuDetails = billingUtil.getSkuDetail(purchase.getSkus().get(0));
                if (skuDetails != null) {
                    jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                    jsonObject.put("priceDisplay", skuDetails.getPrice());
                    jsonObject.put("price", new DecimalFormat(".00").format(skuDetails.getPriceAmountMicros() / 1000000.00F));
                }
            }
            String json = jsonObject.toString();
            LogInfo("OnPurchaseCompletedEvent->" + json);
            UnityPlayer.UnitySendMessage(gameObjectName, "OnPurchaseCompletedEvent", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the same JSON shape as the verify listener above, except that error holds the
     * numeric code as a string and there is no valid field.
     */
    private void UnitySendMessageOnVerifyPurchaseFinished(int error, GooglePurchase purchase) {
        LogInfo("内购验证成功" + purchase.getProductId());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", "" + error);
            if (purchase != null) {
                String sku = purchase.getProductId();
                jsonObject.put("productId", sku);
                jsonObject.put("orderId", purchase.getOrderId());
                jsonObject.put("purchaseType", purchase.getPurchaseType());

                SkuDetails skuDetails = billingUtil.getSkuDetail(sku);
                if (skuDetails != null) {
                    jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                    jsonObject.put("priceDisplay", skuDetails.getPrice());
                    jsonObject.put("price", new DecimalFormat(".00").format(skuDetails.getPriceAmountMicros() / 1000000.00F));
                }
            }
            String json = jsonObject.toString();
            LogInfo("OnVerifyPurchaseCompletedEvent->" + json);
            UnityPlayer.UnitySendMessage(gameObjectName, "OnVerifyPurchaseCompletedEvent", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each purchase in PURCHASED state gets its own JSON object holding a one-element
     * purchaseDetail array, rather than one combined message for the whole list.
     */
    private void UnitySendMessageonQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchaseList) {
        try {
            LogInfo("UnitySendMessageonQueryPurchasesAsyncCallback2->" + skuType);
            if (purchaseList != null) {
                LogInfo("UnitySendMessageonQueryPurchasesAsyncCallback1->" + purchaseList.size());
                for (int i = 0; i < purchaseList.size(); i++) {
                    // Purchases in any other state, such as pending, are skipped. They are neither
                    // staged nor consumed.
                    if (purchaseList.get(i).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        LogInfo("UnitySendMessageonQueryPurchasesAsyncCallback skip state->" + purchaseList.get(i).getPurchaseState());
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("skuType", skuType);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("productId", purchaseList.get(i).getSkus().get(0));
                    jsonResult.put("orderId", purchaseList.get(i).getOrderId());

                    SkuDetails skuDetails = billingUtil.getSkuDetail(purchaseList.get(i).getSkus().get(0));
                    if (skuDetails != null) {
                        jsonResult.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                        jsonResult.put("priceDisplay", skuDetails.getPrice());
                        jsonResult.put("price", new DecimalFormat(".00").format(skuDetails.getPriceAmountMicros() / 1000000.00F));
                    }

                    jsonArray.put(jsonResult);
                    jsonObject.put("purchaseDetail", jsonArray);

                    // Kept until consumption succeeds, then sent to Unity from onConsumeSuccess
                    String json = jsonObject.toString();
                    // The payload must be stored before consumeAsync is called, so that the
                    // success callback can already find it by token.
                    OOAPPurchase.put(purchaseList.get(i).getPurchaseToken(), json);
                    billingUtil.consumeAsync(purchaseList.get(i).getPurchaseToken());
                    LogInfo("UnitySendMessageonQueryPurchasesAsyncCallback->" + json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for null input. If put throws, the fields added before the failure
     * are still returned.
     */
    private String SkuDetails2Json(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return "";
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", skuDetails.getSku());
            jsonObject.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
            jsonObject.put("priceDisplay", skuDetails.getPrice());
            jsonObject.put("price", new DecimalFormat(".00").format(skuDetails.getPriceAmountMicros() / 1000000.00F));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The shorter LogInfo overloads fill the missing arguments with empty strings and null, which
     * the four-argument form then omits.
     */
    private void LogInfo(String info) {
        LogInfo(info, "", "", null);
    }

    private void LogInfo(String info, String purchaseToken) {
        LogInfo(info, purchaseToken, "", null);
    }

    private void LogInfo(String info, String purchaseToken, String error) {
        LogInfo(info, purchaseToken, error, null);
    }

    /**
     * Each part is appended only when present. For example, LogInfo("onConsumeFail.", "tok",
     * "Success") logs "onConsumeFail. purchaseToken:tok responseMsg:Success". Each sku is followed
     * by ", ", including the last one.
     */
    private void LogInfo(String info, String purchaseToken, String error, Purchase purchase) {

        if (!StringUtils.isEmpty(purchaseToken)) {
            info += " purchaseToken:" + purchaseToken;
        }
        if (!StringUtils.isEmpty(error)) {
            info += " responseMsg:" + error;
        }
        if (purchase != null && purchase.getSkus() != null)
        {
            info += " skuId:";
            for (String sku : purchase.getSkus()) {
                info += (sku + ", ");
            }
        }
        // All output uses the tag "InAppPurchaseAgent", whatever the callback.
        Log.i("InAppPurchaseAgent", info);
    }

    @Override
    public void onQuerySuccess(String skuId, List<GoogleDetails> googleSkuDetails) {
        // Product query results are only logged; Unity gets product details from the setup path
        // instead.
        LogInfo("onQuerySuccess");
    }

    @Override
    public void onQueryFail(int flag, String msg, List<GoogleDetails> googleSkuDetails) {
        LogInfo("onQueryFail", "", responseCodeToMessage(flag));
    }

    @Override
    public void onQueryError() {
        LogInfo("onQueryError");
    }

    /**
     * Turns a BillingClient.BillingResponseCode into readable text for logs and Unity error
     * fields. Any integer that matches no case, including values passed from non-billing
     * callbacks, yields "unknown error".
     */
    private static String responseCodeToMessage(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "Success";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "User pressed back or canceled a dialog";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Network connection is down";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "Requested product is not available for purchase ";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest error during the API action";
            case BillingClient.BillingResponseCode.ERROR:
                return "Fatal error during the API action";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "Play Store service is not connected now - potentially transient state";
            default:
                return "unknown error";
        }
    }
}
