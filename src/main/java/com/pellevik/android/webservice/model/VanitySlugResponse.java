/*
 * Immutable AutoValue model for a server reply holding one slug string; typeAdapter gives Gson the
 * generated adapter that reads the JSON "slug" field into it.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * Server response containing a slug.
 */
@AutoValue
public abstract class VanitySlugResponse {


    @SerializedName("slug") public abstract String slug();

    public static TypeAdapter<VanitySlugResponse> typeAdapter(Gson gson)
    {
        return new AutoValue_VanitySlugResponse.GsonTypeAdapter(gson);
    }

}
