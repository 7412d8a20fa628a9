package com.pellevik.android.superchat.product;

/**
 * A consumed Play purchase for the server to check with the store: app package, in-app product id
 * and purchase token, under the names the store gives them. Sent as a JSON string inside
 * RequestVerifyReceipt.
 */
public class RequestVerifyReceiptBody {
    private String packageName;
    private String productId;
    private String purchaseToken;

    public RequestVerifyReceiptBody(String packageName, String productId, String purchaseToken) {
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
