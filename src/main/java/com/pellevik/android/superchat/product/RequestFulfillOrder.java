package com.pellevik.android.superchat.product;

/**
 * Body of POST /api/v1/orders/fulfill_product_order: marks the user's order of the product as
 * used. For a fan line the product is the event id, so use_external_id is true, as in the
 * has_order_product query.
 */
public class RequestFulfillOrder {
    private boolean use_external_id;
    private String product_id;

    public RequestFulfillOrder(boolean use_external_id, String product_id) {
        this.use_external_id = use_external_id;
        this.product_id = product_id;
    }
}
