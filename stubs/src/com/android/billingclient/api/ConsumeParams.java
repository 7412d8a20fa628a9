/*
 * Stand-in for Google Play Billing's ConsumeParams: the served billing library needs the Play
 * Store, which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

/** Which purchase to consume, by its token. */
public final class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
