// Stand-in for the maker's billing SDK, which is not served: the purchase verifier. Its server is not
// to be had here, so it hands each purchase that the billing stand-in gives it to its listener.
package com.yifants.sdk.purchase;

import android.app.Activity;

public class VerifyPurchaseUtil {

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int errorCode, GooglePurchase purchasesInfo);
    }

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private OnVerifyPurchaseListener listener;

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int maxVerifyTime) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        return this;
    }

    void verify(GooglePurchase purchase) {
        if (listener != null) {
            listener.onVerifyFinish(purchase);
        }
    }
}
