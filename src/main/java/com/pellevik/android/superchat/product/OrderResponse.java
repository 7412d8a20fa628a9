package com.pellevik.android.superchat.product;

/**
 * Answer of POST /api/v1/orders: {"order": {"order_no": ...}}. The order number goes into the
 * super chat's meta_data.
 */
public class OrderResponse {
    private Order order;

    public Order getOrder() {
        return order;
    }

    /**
     * A placed order.
     */
    public static class Order {
        private String order_no;

        public String getOrder_no() {
            return order_no;
        }
    }
}
