package com.pellevik.android.webservice;

import com.pellevik.android.webservice.core.CoreObject;

import org.json.JSONObject;

/**
 * A vote on a comment or a reply: who voted (user_id) and how (type LIKE or DISLIKE), with the
 * same keys as a post's Like. Parsed from a comment's "likes" array or from the answer to a vote.
 */
public class CommentLike extends CoreObject
{
	public String userId;
	public NewsFeedLikeType type;

	public CommentLike()
	{

	}

	/**
	 * Unwraps the envelope when there is one. A missing user_id reads "", so the per-user lookups
	 * in NewsFeedComment and NewsFeedReply simply find no match.
	 */
	@Override
	public void fromJSON(JSONObject obj)
	{
		obj = CoreObject.getPayloadIfNeeded(obj);

		userId = obj.optString("user_id", "");
		type = NewsFeedLikeType.forString(obj.optString("type"));
	}
}
