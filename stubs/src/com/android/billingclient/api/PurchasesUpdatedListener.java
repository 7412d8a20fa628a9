/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener: the served billing library needs
 * the Play Store, which is absent here, so the app builds against this plain class (written from
 * the app's callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** Hears the outcome of a purchase flow; the list is null unless the result is OK. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
