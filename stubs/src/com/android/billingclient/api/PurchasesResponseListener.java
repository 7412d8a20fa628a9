/*
 * Stand-in for Google Play Billing's PurchasesResponseListener: the served billing library needs
 * the Play Store, which is absent here, so the app builds against this plain class (written from
 * the app's callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** Hears the owned purchases. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
