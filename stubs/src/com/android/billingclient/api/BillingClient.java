/*
 * Stand-in for Google Play Billing's BillingClient: the served billing library needs the Play
 * Store, which is absent here, so the app builds against this plain class (written from the app's
 * callers). It answers unpaid: nothing is bought unless a test queues a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing connection. It answers unpaid, on the main looper:
 * <ul>
 * <li>{@link #startConnection} finishes with OK;</li>
 * <li>{@link #querySkuDetailsAsync} returns one {@link SkuDetails} per requested id, with no
 * price;</li>
 * <li>{@link #launchBillingFlow} returns OK (the flow launched) and then tells the purchases
 * listener USER_CANCELED, with no purchase;</li>
 * <li>{@link #queryPurchasesAsync} returns the owned purchases: none.</li>
 * </ul>
 * Only a test's own call to {@link #queuePurchaseForTest} changes this: the next purchase flow
 * for that product then ends OK with that purchase, which stays owned until it is consumed.
 * Nothing in the app calls it. Without a connection every call answers SERVICE_DISCONNECTED.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        /** One-time products. */
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** The listener that hears every purchase flow's outcome. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; the stand-in's purchases are never pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** Purchase tokens queued by tests, by product id. Guarded by itself. */
    private static final Map<String, String> QUEUED = new HashMap<>();
    /** Bought and not yet consumed purchases. Guarded by QUEUED. */
    private static final List<Purchase> OWNED = new ArrayList<>();

    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: makes the next purchase flow for {@code sku} end OK with a purchase that
     * carries {@code purchaseToken}.
     */
    public static void queuePurchaseForTest(String sku, String purchaseToken) {
        synchronized (QUEUED) {
            QUEUED.put(sku, purchaseToken);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
                                     final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * Starts a purchase flow and returns whether it launched. Its outcome goes to the purchases
     * listener: USER_CANCELED, or OK with the purchase a test queued for this product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.skuDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy");
        }
        String sku = params.skuDetails.sku;
        final Purchase purchase;
        synchronized (QUEUED) {
            String token = QUEUED.remove(sku);
            purchase = token == null ? null
                    : new Purchase("order-" + token, packageName, sku, token);
            if (purchase != null) {
                OWNED.add(purchase);
            }
        }
        post(() -> {
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "Purchase canceled"), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Consumes an owned purchase (OK); any other token answers ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        if (!ready) {
            post(() -> listener.onConsumeResponse(disconnected(), token));
            return;
        }
        boolean consumed = false;
        synchronized (QUEUED) {
            for (Purchase purchase : OWNED) {
                if (purchase.getPurchaseToken().equals(token)) {
                    OWNED.remove(purchase);
                    consumed = true;
                    break;
                }
            }
        }
        final BillingResult result = consumed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not owned");
        post(() -> listener.onConsumeResponse(result, token));
    }

    /** Returns the owned, not yet consumed purchases of this app. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> owned = new ArrayList<>();
        synchronized (QUEUED) {
            for (Purchase purchase : OWNED) {
                if (purchase.getPackageName().equals(packageName)) {
                    owned.add(purchase);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
