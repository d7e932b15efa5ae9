// Stand-in for the maker's billing SDK, which is not served: a purchase as its verification hands it on.
package com.yifants.sdk.purchase;

import com.android.billingclient.api.Purchase;

public class GooglePurchase {

    private final String productId;
    private final String orderId;
    private final String purchaseType;
    private final int purchaseState;

    public GooglePurchase(Purchase purchase, String purchaseType) {
        this.productId = purchase.getSkus().get(0);
        this.orderId = purchase.getOrderId();
        this.purchaseType = purchaseType;
        // As in the Play Store's purchase data: 0 purchased, 4 pending.
        this.purchaseState = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? 0 : 4;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
