/*
 * Stand-in for Google Play Billing's Purchase: the served billing library needs the Play Store,
 * which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/** A bought product. Only a test's queued purchase ever makes one (see BillingClient). */
public final class Purchase {

    /** Purchase states. */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String purchaseToken;

    Purchase(String orderId, String packageName, String sku, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The bought product ids (one here). */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Always {@link PurchaseState#PURCHASED}: a queued purchase is complete. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
