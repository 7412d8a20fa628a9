package com.pellevik.android.webservice;

import com.pellevik.android.AppSettings;
import com.pellevik.android.webservice.teams.Team;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A team a user is a fan of, with that user's album counts for it. Parsed from an entry of
 * "allegiances" in GET /v2/user/{uid}/allegiances/: tag_id, total_post_count, photo_post_count
 * and last_photo_url. Serializable because the album tabs get it in their arguments.
 */
public class Allegiance implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * The user whose allegiance this is; set by Profile after parsing.
     */
    public Profile profile;
    public int tagId;
    /**
     * -1 when unknown; the album then shows no counts.
     */
    public int totalPostCount = -1;
    public int photoPostCount;
    public String lastPhotoUrl;

    private transient Team team;

    public Allegiance() {
    }

    /**
     * A missing tag_id reads 0 and a missing total_post_count -1.
     */
    public void fromJSON(JSONObject json) {
        tagId = json.optInt("tag_id", 0);
        totalPostCount = json.optInt("total_post_count", -1);
        photoPostCount = json.optInt("photo_post_count", 0);
        lastPhotoUrl = json.optString("last_photo_url", null);
    }

    /**
     * The team with this tag id from the local team table (filled by AppSettings.refreshTeams),
     * or null when the table has no such team. Looked up once and then kept.
     */
    public Team getTeam() {
        if (team == null) {
            team = AppSettings.getInstance().getTeamTagDb().getTeamByTagId(tagId);
        }
        return team;
    }

    /**
     * A null array gives an empty list. The list keeps the array's order.
     */
    public static ArrayList<Allegiance> parseList(JSONArray array) {
        if (array == null) {
            return new ArrayList<Allegiance>(0);
        }
        ArrayList<Allegiance> result = new ArrayList<Allegiance>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            Allegiance allegiance = new Allegiance();
            allegiance.fromJSON(json);
            result.add(allegiance);
        }
        return result;
    }
}
