/*
 * Stand-in for Google Play Billing's SkuDetailsParams: the served billing library needs the Play
 * Store, which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Which products to look up: their ids and type. */
public final class SkuDetailsParams {

    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /** One of {@link BillingClient.SkuType}. */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
