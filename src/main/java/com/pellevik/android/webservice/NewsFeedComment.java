/*
 * Holds one feed comment parsed from server JSON, with its replies and the per-user vote entries
 * that LikesManager reads and edits. fromJSON fills the fields and rebuilds the likes and replies
 * lists. The vote helpers search that list by user id, compared without regard to case. The count
 * fields are kept apart from the list, so callers adjust them themselves.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DateUtil;
import com.pellevik.android.webservice.core.CoreObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedComment extends CoreObject
{
	/**
	 * Each user's vote on the comment. fromJSON replaces it with a new list, and the search and
	 * remove helpers treat null and empty alike.
	 */
	public List<CommentLike> likes;

	public String serverId;
	public String posterId;
	public Date date;
	public String location;
	public String posterName;
	public int posterScore;
	public String posterImageUrl;
	public String message;
	public int replyCount;
	public int likesCount;
	public int dislikesCount;

    public List<NewsFeedReply> replies;

    public boolean isExpanded;
    public boolean isDeleted;

    public static final int MAX_LENGTH = 2000;

	public NewsFeedComment()
	{
		
	}


    @Override
    public void fromJSON(JSONObject obj)
    {
        // Every field below is read from the object CoreObject.getPayloadIfNeeded returns, not
        // from obj itself.
        JSONObject commentObject = CoreObject.getPayloadIfNeeded(obj);

        serverId = commentObject.optString("id", null);
        posterId = commentObject.optString("poster_id", null);
        date = CoreObject.parseDate(commentObject.optString("date", null));
        location = commentObject.optString("location", null);
        posterName = commentObject.optString("poster_name", null);
        // Missing numeric keys read as 0.
        posterScore = commentObject.optInt("poster_score");
        posterImageUrl = commentObject.optString("poster_image_url", null);
        message = commentObject.optString("message", null);
        replyCount = commentObject.optInt("comment_replies_count");
        likesCount = commentObject.optInt("likes_count");
        dislikesCount = commentObject.optInt("dislikes_count");

        // Both lists are new after each parse and stay empty when their array is missing, so code
        // can add to them right after fromJSON.
        likes = new ArrayList<CommentLike>();
        if(commentObject.optJSONArray("likes") != null)
        {
            JSONArray likesArr = commentObject.optJSONArray("likes");
            for(int i = 0; i < likesArr.length(); i++)
            {
                JSONObject likeObj = likesArr.optJSONObject(i);
                CommentLike cl = new CommentLike();
                cl.fromJSON(likeObj);
                likes.add(cl);
            }
        }

        replies = new ArrayList<NewsFeedReply>();
        if(commentObject.optJSONArray("comment_replies") != null)
        {
            JSONArray repliesArr = commentObject.optJSONArray("comment_replies");
            for(int i = 0; i < repliesArr.length(); i++)
            {
                JSONObject replyObj = repliesArr.optJSONObject(i);
                NewsFeedReply nfr = new NewsFeedReply();
                nfr.fromJSON(replyObj);
                replies.add(nfr);
            }
        }
    }

    /**
     * replyCount rises by one alongside the list, so it holds the server's total from fromJSON
     * plus local additions. A null list is created first.
     */
    public void appendReply(NewsFeedReply reply)
    {
        replyCount++;
        if(replies == null)
        {
            replies = new ArrayList<NewsFeedReply>();
        }

        replies.add(reply);
    }

	/**
	 * True when any entry has this user id, ignoring case, and exactly this type. A user whose
	 * entry has the other type gives false.
	 */
	public boolean likeActionByUser(NewsFeedLikeType type, String userId)
	{
		if(likes != null && !likes.isEmpty())
		{
			for(CommentLike cl: likes)
			{
				if(cl.userId.equalsIgnoreCase(userId))
				{
					if(cl.type == type)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Removes only the first entry matching both the user and the type, and leaves all others.
	 */
	public void removeLikeActionFromUser(NewsFeedLikeType type, String userId)
	{
		if(likes != null && !likes.isEmpty())
		{
			for(int i = 0; i < likes.size(); i++)
			{
				CommentLike cl = likes.get(i);
				if(cl.userId.equalsIgnoreCase(userId))
				{
					if(cl.type == type)
					{
						likes.remove(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Removes the first entry by this user, whatever its type. LikesManager calls it before
	 * appending a new vote, so each user keeps one entry.
	 */
	public void removeLikeFromUser(String userId)
	{
		if(likes != null && !likes.isEmpty())
		{
			for(int i = 0; i < likes.size(); i++)
			{
				CommentLike cl = likes.get(i);
				if(cl.userId.equalsIgnoreCase(userId))
				{
					likes.remove(i);
					return;
				}
			}
		}
	}

    public String getByLine()
    {
        return DateUtil.shortFuzzyString(date);
    }

    /**
     * Keeps the comment in place with replacement text and a flag, rather than taking it out of
     * any list.
     */
    public void markDeleted()
    {
        message = "Comment Deleted.";
        isDeleted = true;
    }
}
