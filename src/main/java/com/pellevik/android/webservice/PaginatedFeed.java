/*
 * Runs getPayloadIfNeeded once before delegating to the base parser, which runs it again.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

public class PaginatedFeed extends PaginatedList<NewsFeedPost> {

    @Override
    public void fromJSON(JSONObject data) {
        data = CoreObject.getPayloadIfNeeded(data);
        super.fromJSON(data);
    }
}
