/*
 * Stand-in for Google Play Billing's BillingResult: the served billing library needs the Play
 * Store, which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

/** The outcome of a billing call: a {@link BillingClient.BillingResponseCode} and a message. */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage
                + "}";
    }
}
