/*
 * Mutable id and name pair that Gson writes into a request body for each tag.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class PostTagsBody {
    @SerializedName("id") public String id;
    @SerializedName("name") public String name;
}
