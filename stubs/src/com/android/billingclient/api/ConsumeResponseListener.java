/*
 * Stand-in for Google Play Billing's ConsumeResponseListener: the served billing library needs the
 * Play Store, which is absent here, so the app builds against this plain class (written from the
 * app's callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

/** Hears the outcome of a consume, with the purchase token. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
