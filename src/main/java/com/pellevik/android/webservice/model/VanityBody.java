package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body carrying a vanity slug.
 */
public class VanityBody {

    /**
     * Sent under the JSON key "slug" when this object is the request body.
     */
    @SerializedName("slug") public final String slug;

    public VanityBody(String slug) {
        this.slug = slug;
    }

}
