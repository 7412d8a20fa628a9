package com.pellevik.android.superchat.product;

/**
 * The payment service's user (GET /api/v1/users/me, and "user" in ReceiptVerifyResponse): its
 * coin balance.
 */
public class BalanceResponse {
    private int balance;

    public int getBalance() {
        return balance;
    }
}
