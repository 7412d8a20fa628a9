/*
 * Serializable holder for one boolean, has_order, with a no-argument constructor plus getter and
 * setter, so an instance can be built empty and filled afterwards.
 */
package com.pellevik.android.premium;

import java.io.Serializable;

public class CheckResponse implements Serializable {
    private boolean has_order;

    public CheckResponse(boolean has_order) {
        this.has_order = has_order;
    }

    public CheckResponse() {
    }

    public boolean isHas_order() {
        return has_order;
    }

    public void setHas_order(boolean has_order) {
        this.has_order = has_order;
    }
}
