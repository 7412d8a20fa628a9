package com.pellevik.android.superchat.product;

/**
 * A coin pack on sale: product_id is the Play in-app product id, coins what it adds to the
 * balance, price the text shown on its card.
 */
public class ChargeProduct {
    private String product_id;
    private int coins;
    private String price;

    public String getProduct_id() {
        return product_id;
    }

    public int getCoins() {
        return coins;
    }

    public String getPrice() {
        return price;
    }
}
