package com.pellevik.android.superchat.comment;

/**
 * meta_data sent with a new comment. A plain comment sends it empty ({}); a super chat carries the
 * bought business product's id and the order number of its paid order.
 */
public class SimpleMetaData {
    private String product_id;
    private String order_no;

    public SimpleMetaData() {}

    public SimpleMetaData(String product_id, String order_no) {
        this.product_id = product_id;
        this.order_no = order_no;
    }
}
