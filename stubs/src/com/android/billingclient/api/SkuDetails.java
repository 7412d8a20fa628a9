/*
 * Stand-in for Google Play Billing's SkuDetails: the served billing library needs the Play Store,
 * which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

/** A product the store knows: only its id and type; the stand-in has no prices. */
public final class SkuDetails {

    final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + "}";
    }
}
