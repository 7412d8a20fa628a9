package com.pellevik.android.superchat.product;

/**
 * Body of POST /api/v1/orders/verify_receipt: {"receipt": "<json>"}, where the string is a
 * RequestVerifyReceiptBody written out by Gson.
 */
public class RequestVerifyReceipt {
    private String receipt;

    public RequestVerifyReceipt(String receipt) {
        this.receipt = receipt;
    }
}
