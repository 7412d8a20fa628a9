/*
 * Holds a user-written post before it is sent, and toJSON turns it into the JSON request body.
 * Optional parts are written only when set: the social flags when true, coordinates when both are
 * non-zero, team and user tags when their lists are non-empty, photo fields when hasPhoto is set,
 * and share_id when originalPostBeingShared is non-null. A venue, when present, overwrites the
 * plain coordinates with its own.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPost extends CoreObject {

    public String id;
    // Select if we are using the user's Twitter app account
    public boolean useTwitter;
    // Select if we are using the user's Facebook app account
    public boolean useFacebook;
    // UGC Text
    public String message;
    /**
     * Starts empty but can be set to null, so toJSON checks for both null and empty before writing
     * the tags array.
     */
    public List<Team> teams = new ArrayList<Team>();
    public List<User> userTags;
    /**
     * toJSON treats 0 as unset, so a point at latitude 0 and longitude 12.5 is left out because
     * both values must be non-zero.
     */
    public double latitude;
    public double longitude;
    public Venue venue;

    public boolean isCheckIn;

    public String sourceLink;
    public boolean hasPhoto;
    public String photoUrl;
    public boolean hasVideo;
    public String videoThumbnailUrl;

    /**
     * Non-null marks this post as a share, and only its serverId is sent, as share_id.
     */
    public NewsFeedPost originalPostBeingShared;

    public boolean isShare(){
        return originalPostBeingShared !=null;
    }

    @Override
    public JSONObject toJSON(){
        JSONObject result = new JSONObject();
        try {
            if(useTwitter){
                result.put("useTwitter", true);
            }
            if(useFacebook){
                result.put("useFacebook", true);
            }
            // A null message leaves the key out, since org.json removes a name that is put with a
            // null value.
            result.put("message", message);
            if(latitude!= 0 && longitude!= 0){
                result.put("latitude",latitude);
                result.put("longitude",longitude);
            }
            if(teams!=null && teams.size()>0){
                JSONArray jsonArray  = new JSONArray();
                for(Team team :teams){
                    JSONObject obj = new JSONObject();
                    // This catch covers one team only, so a failure still appends the object,
                    // possibly partial, and the loop goes on.
                    try{
                        obj.put("id", team.tagId);
                        obj.put("name", team.name);
                    }catch (JSONException e){
                        DebugUtil.logError(e);
                    }
                    jsonArray.put(obj);
                }
                result.put("tags",jsonArray);
            }

            if(userTags!=null && userTags.size()>0){
                JSONArray jsonArray = new JSONArray();
                for (User user : userTags){
                    JSONObject obj = new JSONObject();
                    obj.put("id",user.userId);
                    jsonArray.put(obj);
                }
                result.put("utags",jsonArray);
            }

            // Runs after the plain coordinates, so venue.lat and venue.lng replace them. The
            // venueId key carries serviceType, which Venue.fromJSON sets to foursquare.
            if(venue!=null){
                result.put("latitude", venue.lat);
                result.put("longitude", venue.lng);
                result.put("venue_id",venue.venueId);
                result.put("venue_name",venue.venueName);
                result.put("venueId",venue.serviceType);
            }

            if(hasPhoto){
                result.put("photo_type","user");
                result.put("photo_url",photoUrl);
            }

            if(isShare()){
                result.put("share_id",originalPostBeingShared.serverId);
            }

        } catch (JSONException e) {
            // Any other JSONException stops serialization at that point, and the keys already
            // added are still returned.
            DebugUtil.logError(e);
        }
        return result;
    }
}
