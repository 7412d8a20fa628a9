package com.pellevik.android.superchat.product;

import java.util.List;

/**
 * Answer of GET /api/v1/business_products?business_type=...: {"products": [BusinessProduct]}, in
 * the order the range bar shows them.
 */
public class BusinessProductsResponse {
    private List<BusinessProduct> products;

    public List<BusinessProduct> getProducts() {
        return products;
    }
}
