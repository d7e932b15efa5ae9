/*
 * Bridges Unity to Google Play billing through GoogleBillingUtil. Setup parses a parameter string
 * into in-app and subscription SKU lists, registers one listener for every billing callback and
 * builds the billing client. buyProduct, subProduct and getAllSkuDetails then use the static
 * billingUtil, activity and productIds that Setup stored, so Setup must run first. Setup failures
 * are reported through the listener's onSetupError.
 */
package com.zenbevio.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.zenbevio.utils.Utils;
import com.yifants.sdk.purchase.GoogleBillingUtil;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseAgent {
    private static final String LogTag = "InAppPurchaseAgent";
    private static final String gameObjectName = "InAppPurchase";
    private static Activity currentActivity;
    private static GoogleBillingUtil billingUtil;
    private static String[] inAppSKUs;
    private static String[] subsSKUs;
    private static List<String> productIds;

    public static void Setup(Activity activity, String parm){
        LogInfo("setup start..." + parm);
        currentActivity = activity;

        //创建Billing工具类对象
        billingUtil = GoogleBillingUtil.getInstance();

        //创建UnityMessage监听器并配置Listener
        YifanIAPUnityMessageListener eventListener = new YifanIAPUnityMessageListener(billingUtil,gameObjectName);
        // When Utils.isHarmony is true for the activity, setup stops here: the listener gets
        // onSetupError and neither the SKU fields nor the billing builder are set.
        if (Utils.isHarmony(activity)) {
            LogInfo("harmony系统，内购初始化失败");
            eventListener.onSetupError();
            return;
        }
        try{
            // The parameter has up to three '@'-separated parts: a debug flag, then '#'-separated
            // in-app SKUs, then '#'-separated subscription SKUs. For example
            // "true@gems_1#gems_2@vip_month" gives debug true, in-app [gems_1, gems_2] and subs
            // [vip_month]. A null parm throws here and is handled by the catch below.
            String[] parms = parm.split("@");

            boolean debug = false;       //去掉debug模式
            // The length check matters because a string made only of '@' splits to an empty array;
            // any first part other than exactly "true" leaves debug off.
            if(parms.length > 0 && "true".equals(parms[0])){
                debug = true;
            }

            //1.第一步获取传入的商品id
            if(parms.length > 1){
                String skuStr = parms[1];
                if(skuStr != null){
                    inAppSKUs = skuStr.split("#");
                    for (int i = 0;i < inAppSKUs.length;i++){
                        LogInfo("sku:"+inAppSKUs[i]);
                    }
                }
            }
            if(parms.length > 2) {
                String subsstr = parms[2];
                if(subsstr != null){
                    subsSKUs = subsstr.split("#");
                    for(int i = 0; i < subsSKUs.length; i++){
                        LogInfo("subsku:"+subsSKUs[i]);
                    }
                }
            }

            // In-app SKUs go first, then subscriptions; this order is the order of
            // getAllSkuDetails' result.
            productIds = new ArrayList<>();
            if(inAppSKUs != null){
                for(int i = 0; i < inAppSKUs.length;i++){
                    productIds.add(inAppSKUs[i]);
                }
            }
            if(subsSKUs != null) {
                for(int i = 0; i < subsSKUs.length; i++){
                    productIds.add(subsSKUs[i]);
                }
            }

            billingUtil
                    .setDebugAble(debug)    //开启Log，默认不开启
                    .setAutoVerifyPurchase(eventListener.CreateVerifyPurchaseUtil(activity))     //设置购买验证工具，可以不设置，但是不设置就没法自动验证购买
                    .setInAppSKUS(inAppSKUs)       //传入的商品id
                    .setSubsSKUS(subsSKUs)
                    .setAutoConsumeAsync(false)     //设置自动消耗已购买商品，不设置或者false，就需要手动去消耗
                    .setOnStartSetupFinishedListener(eventListener)
                    .setOnQueryUnConsumeOrderListener(eventListener)
                    .setOnQueryFinishedListener(eventListener)
                    .setOnPurchaseFinishedListener(eventListener)
                    .setOnConsumeFinishedListener(eventListener)
                    .setOnQueryHistoryQurchaseListener(eventListener)
                    .setOnQueryPurchasesAsyncListener(eventListener)
                    .build(currentActivity);
        }catch (Exception e){
            eventListener.onSetupError();
            e.printStackTrace();
        }
    }

    public static void buyProduct(String productId){
        LogInfo("buyProduct");
        billingUtil.purchaseInApp(currentActivity, productId);
    }

    public static void subProduct(String productId){
        LogInfo("subProduct");
        billingUtil.purchaseSubs(currentActivity,productId);
    }

    public static SkuDetails[] getAllSkuDetails(){
        // Returns one entry per product id in the same order, each from billingUtil.getSkuDetail;
        // productIds is only assigned inside Setup's try block, after the Harmony check.
        SkuDetails[] result = new SkuDetails[productIds.size()];
        for(int i = 0; i < result.length; i++){
            result[i] = billingUtil.getSkuDetail(productIds.get(i));
        }
        return result;
    }

    private static void LogInfo(String msg){
       Log.i(LogTag,msg);
    }
}
