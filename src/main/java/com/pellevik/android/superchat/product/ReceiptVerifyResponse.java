package com.pellevik.android.superchat.product;

/**
 * Answer of POST /api/v1/orders/verify_receipt: {"user": {"balance": ...}}, the user with the
 * balance after the bought coins were added.
 */
public class ReceiptVerifyResponse {
    private BalanceResponse user;

    public BalanceResponse getUser() {
        return user;
    }
}
