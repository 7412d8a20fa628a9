/*
 * Fills a venue from a Foursquare-style JSON object, reading id and name at the top level and the
 * address and coordinates from an optional nested location object.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

// used by Foursquare
public class Venue extends CoreObject{

    public String venueId;
    public String serviceType;
    public String venueName;

    // Address
    public String street;
    public String city;
    public double lat;
    public double lng;

    @Override
    public void fromJSON(JSONObject src) {
        try{
            // Set whatever src holds, and UserPost sends it as venueId.
            serviceType = "foursquare";
            venueId = src.optString("id", null);
            venueName = src.optString("name", null);

            if (src.has("location")){
                // Throws if location is not an object; the catch logs it and keeps the id and name
                // already read.
                JSONObject locationJSONObj = src.getJSONObject("location");
                street = locationJSONObj.optString("street", null);
                city = locationJSONObj.optString("city", null);
                // optDouble gives NaN when the key is missing, so lat and lng stay 0 only when
                // there is no location object.
                lat = locationJSONObj.optDouble("lat");
                lng = locationJSONObj.optDouble("lng");
            }
        } catch (Exception e){
            DebugUtil.logError(e);
        }
    }
}
