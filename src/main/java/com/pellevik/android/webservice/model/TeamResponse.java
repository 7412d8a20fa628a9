/*
 * Immutable AutoValue model of a full team read from JSON: name, organization, sport, image,
 * nickname, cheer and four colour strings. Colours stay as the strings the server sends.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class TeamResponse {
    public static TypeAdapter<TeamResponse> typeAdapter(Gson gson) {
        return new AutoValue_TeamResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("name") public abstract String name();
    @SerializedName("organization") public abstract String organization();
    @SerializedName("sport") public abstract String sport();
    @SerializedName("image_url") public abstract String imageUrl();
    @SerializedName("primary_color") public abstract String primaryColor();
    @SerializedName("secondary_color") public abstract String secondaryColor();
    @SerializedName("nickname") public abstract String nickName();
    @SerializedName("cheer") public abstract String cheer();
    /**
     * The tag id comes from its own key, separate from id. TagResponse.convert, by contrast, uses
     * one id for both.
     */
    @SerializedName("tag_id") public abstract int tagId();
    @SerializedName("accent1_color") public abstract String accentColor1();
    @SerializedName("accent2_color") public abstract String accentColor2();
}
