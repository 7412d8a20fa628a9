package com.pellevik.android.superchat.product;

/**
 * Something bought with coins, such as a super chat tier: its id (sent in product_ids of
 * RequestCreateBusinessOrder), its price in coins and its look.
 */
public class BusinessProduct {
    private String id;
    private int coins;
    private MetaData4Product meta_data;

    public String getId() {
        return id;
    }

    public int getCoins() {
        return coins;
    }

    public MetaData4Product getMeta_data() {
        return meta_data;
    }
}
