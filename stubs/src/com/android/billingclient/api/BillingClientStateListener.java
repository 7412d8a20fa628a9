/*
 * Stand-in for Google Play Billing's BillingClientStateListener: the served billing library needs
 * the Play Store, which is absent here, so the app builds against this plain class (written from
 * the app's callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

/** Hears the billing connection being set up and lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
