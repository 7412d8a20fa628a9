/*
 * Holds one team: its ids, names, colors and a pending flag. It is filled from server JSON, a
 * database row or a Parcel, and written back to JSON or a Parcel. follow and unfollow send the tag
 * id to the web service and keep isPending true while the request runs. On success they update and
 * save the current user's allegiances, and in every case they report to the caller's handler.
 * Colors travel as bare hex strings and are made opaque when parsed; the contrast color comes from
 * the primary color's brightness and is cached.
 */
package com.pellevik.android.webservice.teams;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.pellevik.android.AppSettings;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team extends CoreObject implements Comparable<Team>, Parcelable {

    /**
     * Fallbacks when JSON gives no parseable color, and the starting values of the color fields
     * below.
     */
    public static final int DEFAULT_PRIMARY_COLOR = 0xFF333333;
    public static final int DEFAULT_SECONDARY_COLOR = 0xFFFFFFFF;

    

    // parcelling part
    protected Team(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; a new field needs
        // the same position in both methods, or every later value is read from the wrong slot.
        name = in.readString();
        nickName = in.readString();
        cheer = in.readString();
        teamId = in.readInt();
        // The boolean travels as a byte because writeToParcel writes it with writeByte.
        isPending = in.readByte() != 0;
        imageUrl = in.readString();
        tagId = in.readInt();
        sport = in.readString();
        group = in.readString();
        primaryColor = in.readInt();
        secondaryColor = in.readInt();
        // The cached contrast color is carried too, so -1 (not yet computed) survives the trip.
        contrastColor = in.readInt();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Teams from a Parcel.
     */
    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(cheer);
        dest.writeInt(teamId);
        dest.writeByte((byte) (isPending ? 1 : 0));
        dest.writeString(imageUrl);
        dest.writeInt(tagId);
        dest.writeString(sport);
        dest.writeString(group);
        dest.writeInt(primaryColor);
        dest.writeInt(secondaryColor);
        dest.writeInt(contrastColor);
    }



    /**
     * Leaves the fields at their declared defaults: default colors and no contrast color computed
     * yet.
     */
    public Team() {

    }


    @Override
    public void fromJSON(JSONObject json) {
        // A missing id becomes 0, which equals treats as having no team id; org.json's optString
        // turns a missing text key into "" rather than null.
        teamId = json.optInt("id", 0);
        name = json.optString("name");
        nickName = json.optString("nickname");
        cheer = json.optString("cheer");
        imageUrl = json.optString("image_url");
        tagId = json.optInt("tag_id", 0);

        // A missing color arrives as "", which fails hex parsing and falls back to the default.
        primaryColor = colorFromString(json.optString("primary_color"), DEFAULT_PRIMARY_COLOR);
        secondaryColor = colorFromString(json.optString("secondary_color"), DEFAULT_SECONDARY_COLOR);
    }


    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", teamId);
            json.put("name", name);
            json.put("nickname", nickName);
            json.put("cheer", cheer);
            json.put("image_url", imageUrl);
            json.put("tag_id", tagId);
            // Colors are written as bare hex, so 0xFF333333 becomes "ff333333", which
            // colorFromString reads back to the same value.
            json.put("primary_color", stringFromColor(primaryColor));
            json.put("secondary_color", stringFromColor(secondaryColor));

        } catch (JSONException e) {
            // A failed put is logged, and the partly filled object is still returned.
            DebugUtil.logError(e);
        }

        return json;
    }


    /**
     * Parses bare hex RGB or ARGB and forces full alpha. For example, "ff0000" and "ffff0000" give
     * 0xFFFF0000. Null, "", a leading '#', or non-hex text all return defaultValue.
     */
    public static int colorFromString(String string, int defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            // Parsed as a long because an 8-digit ARGB value such as "ffff0000" is above
            // Integer.MAX_VALUE; the cast keeps the low 32 bits before alpha is set.
            // NumberFormatException is a RuntimeException, so bad text reaches the catch.
            return (int) Long.parseLong(string, 16) | 0xff000000;
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }


    public static String stringFromColor(int color) {
        // Lowercase hex with no '#' and no zero padding; opaque colors always give 8 digits.
        return Integer.toHexString(color);
    }


    public void follow(final CoreObjectHandler handler) {
        // isPending stays true until one of the two callbacks below runs.
        isPending = true;

        // The callbacks reach this instance through team, and that same object is what the handler
        // receives.
        final Team team = this;
        WebService.declareAllegiance(tagId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                team.isPending = false;
                // A reply can reach onSuccess and still fail checkSuccess; that path calls onFail
                // without showing an alert.
                if (WebService.checkSuccess(response)) {
                    // Local state changes only after the server accepts: the allegiance is added,
                    // then the user is saved, then the handler is told.
                    AppSettings.getInstance().currentUser.addAllegiance(team);
                    AppSettings.getInstance().saveCurrentUser();
                    handler.onSuccess(team);
                } else {
                    handler.onFail(null, false);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                team.isPending = false;

                String errorCode = null;
                if (errorResponse != null) {
                    JSONObject object = errorResponse.optJSONObject("status");
                    if (object != null) {
                        // The null fallback keeps errorCode null when the key is absent, so only
                        // an explicit code selects the special alert.
                        errorCode = object.optString("err_code", null);
                    }
                }
                // Calling equals on the constant is null-safe when no code was found.
                if ("TOO_MANY_ALLEGIANCES".equals(errorCode)) {
                    AlertUtil.show("OMG...", "...you really like sports. You've capped out at 25 teams to display on Your Pellevik. Nice work! You can only add more by removing others in your profile.");
                } else {
                    AlertUtil.show("Something went wrong.", "Unable to add team, please try again.");
                }
                // Every failure path ends with onFail(null, false) after its alert.
                handler.onFail(null, false);
            }
        });
    }


    public void unfollow(final CoreObjectHandler handler) {
        isPending = true;

        final Team team = this;

        WebService.renounceAllegiance(tagId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                team.isPending = false;
                if (WebService.checkSuccess(response)) {
                    AppSettings.getInstance().currentUser.removeAllegiance(team);
                    AppSettings.getInstance().saveCurrentUser();
                    handler.onSuccess(team);
                } else {
                    handler.onFail(null, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                team.isPending = false;
                // Unlike follow, a failed unfollow shows no alert and only notifies the handler.
                handler.onFail(null, false);
            }
        });
    }


    public int getContrastColor() {
        // -1 marks the cache as empty, so the result depends on primaryColor at the time of the
        // first call.
        if (contrastColor == -1) {
            int r = (primaryColor & 0xff0000) >> 16;
            int g = (primaryColor & 0xff00) >> 8;
            int b = (primaryColor & 0xff);
            // Weighted brightness on a 0–255 scale: 0xFF333333 gives 51 and white text, while
            // 0xFFFFCC00 gives 195.993 and black text; 128 is the split.
            float brightness = ((r * 299) + (g * 587) + (b * 114)) / 1000.0f;
            contrastColor = (brightness >= 128) ? Color.BLACK : Color.WHITE;
        }

        return contrastColor;
    }


    /**
     * A null array gives an empty list rather than null; each element goes through fromJSON, so
     * fields it does not set keep their defaults.
     */
    public static ArrayList<Team> parseTeamArray(JSONArray array) {
        ArrayList<Team> teams;

        if (array != null) {
            teams = new ArrayList<Team>(array.length());
            for (int i = 0; i < array.length(); i++) {
                Team team = new Team();
                team.fromJSON(array.optJSONObject(i));
                teams.add(team);
            }
        } else {
            teams = new ArrayList<Team>(0);
        }

        return teams;
    }


    public static ArrayList<String> parseTagIds(JSONArray array) {
        ArrayList<String> ids;

        if (array != null) {
            ids = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // optString yields "" for a missing or null element; ids stay strings, the form
                // TagDb's id cursor methods take.
                ids.add(array.optString(i));
            }
        } else {
            ids = new ArrayList<String>(0);
        }

        return ids;
    }


    /**
     * A null list gives an empty array.
     */
    public static JSONArray getJSONArray(List<Team> teams) {
        JSONArray array = new JSONArray();

        if (teams != null) {
            for (Team team : teams) {
                array.put(team.toJSON());
            }
        }

        return array;
    }


    public boolean isCollegeTeam() {
        String orgName = group;
        if (orgName == null) {
            return false;
        }

        // True only for an organization of "ncaa" in any letter case; a null group gives false.
        return orgName.equalsIgnoreCase("ncaa");
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        Team other = (Team) obj;
        boolean ret = false;
        // Team ids decide only when both are non-zero and equal; otherwise tag ids decide. So
        // teams 3 and 7 that share tag 12 are equal, and two teams with all ids 0 are also equal.
        if (teamId != 0 && other.teamId != 0 && teamId == other.teamId) {
            ret = true;
        } else if (tagId == other.tagId) {
            ret = true;
        }
        return ret;
    }


    @Override
    public int hashCode() {
        // equals can match on either teamId or tagId, so no single field can keep equal teams
        // hashing alike.
        return 0;
    }


    @Override
    public int compareTo(Team other) {
        // Case-sensitive order by name, so "Zebras" sorts before "ants".
        return name.compareTo(other.name);
    }


    public String name;
    public String nickName;
    public String cheer;
    public int teamId;
    /**
     * Set by follow and unfollow while their request is in flight.
     */
    public boolean isPending;
    public String imageUrl;
    public int tagId;
    public String sport;
    public String group;
    public int primaryColor = DEFAULT_PRIMARY_COLOR;
    public int secondaryColor = DEFAULT_SECONDARY_COLOR;
    /**
     * Cached result of getContrastColor; -1 means not computed yet.
     */
    private int contrastColor = -1;
}
