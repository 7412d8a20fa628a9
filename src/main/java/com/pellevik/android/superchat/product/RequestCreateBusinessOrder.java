package com.pellevik.android.superchat.product;

import java.util.List;

/**
 * Body of POST /api/v1/orders. business_type is "super_chat" (product_ids hold business product
 * ids, use_external_id false) or "event_fanline" (product_ids hold the event id, use_external_id
 * true).
 */
public class RequestCreateBusinessOrder {
    private boolean use_external_id;
    private String business_type;
    private List<String> product_ids;

    public void setUse_external_id(boolean use_external_id) {
        this.use_external_id = use_external_id;
    }

    public void setBusiness_type(String business_type) {
        this.business_type = business_type;
    }

    public void setProduct_ids(List<String> product_ids) {
        this.product_ids = product_ids;
    }
}
