/*
 * Immutable model of a tag read by Gson. The static convert turns it into the app's mutable Team.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.webservice.teams.Team;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class TagResponse {
    public static TypeAdapter<TagResponse> typeAdapter(Gson gson) {
        return new AutoValue_TagResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("img_url") public abstract String imageUrl();
    @SerializedName("name") public abstract String name();

    /**
     * Copies the single tag id into both teamId and tagId, so a tag with id 42 yields a Team whose
     * teamId and tagId are both 42.
     */
    public static Team convert(TagResponse tagResponse) {
        Team team = new Team();

        team.teamId = tagResponse.id();
        team.tagId = tagResponse.id();
        team.name = tagResponse.name();
        team.imageUrl = tagResponse.imageUrl();

        return team;
    }
}
