package com.pellevik.android.superchat.product;

import java.util.List;

/**
 * Answer of GET /api/v1/charge_products: {"products": [ChargeProduct]}, laid out three to a row.
 */
public class ChargeProductsCollection {
    private List<ChargeProduct> products;

    public List<ChargeProduct> getProducts() {
        return products;
    }
}
