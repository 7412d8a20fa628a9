/*
 * Parses one vote on a post from server JSON. It reads from the unwrapped payload and maps the
 * type through NewsFeedLikeType.forString, so a missing or unknown type yields NONE. blocked and
 * followed are not set by fromJSON.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

public class NewsFeedLike extends CoreObject
{
	public String serverId;
	public String userId;
	public NewsFeedLikeType type;
	public String imageUrl;
	public String fullName;
	public String headline;

	public boolean blocked;
	public boolean followed;

	public NewsFeedLike()
	{
		
	}

	@Override
	public void fromJSON(JSONObject obj)
	{
		obj = CoreObject.getPayloadIfNeeded(obj);

		serverId = obj.optString("id", null);
		userId = obj.optString("user_id", null);
		type = NewsFeedLikeType.forString(obj.optString("type"));
		imageUrl = obj.optString("image_url", null);
		fullName = obj.optString("full_name", null);
		headline = obj.optString("headline", null);
	}
}
