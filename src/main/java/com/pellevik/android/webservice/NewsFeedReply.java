/*
 * Models a reply as flat fields parsed by fromJSON, plus a list of per-user CommentLike entries.
 * The lookup and removal methods search that list by user id, ignoring case. fromJSON always
 * replaces likes with a fresh list, so local edits to it are dropped on a reparse. likesCount and
 * dislikesCount are plain server counts that the removal methods leave unchanged.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.common.DateUtil;
import com.pellevik.android.webservice.core.CoreObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedReply extends CoreObject {
    public String serverId;
    public String posterId;
    public String posterImageUrl;
    public String toUserId;
    public String toUserName;
    public int posterScore;
    public String posterName;
    public String message;
    public Date date;
    public String location;
    public int likesCount;
    public int dislikesCount;
    public boolean isDeleted;
    public List<CommentLike> likes;

    @Override
    public void fromJSON(JSONObject data) {
        data = getPayloadIfNeeded(data);

        serverId = data.optString("id", null);
        posterId = data.optString("poster_id", null);
        posterName = data.optString("poster_name", null);
        message = data.optString("message", null);
        posterImageUrl = data.optString("poster_image_url", null);
        posterScore = data.optInt("poster_score");
        date = parseDate(data.optString("date", null));

        location = data.optString("location", null);
        toUserId = data.optString("to_user_id", null);
        toUserName = data.optString("to_user_name", null);
        likesCount = data.optInt("likes_count");
        dislikesCount = data.optInt("dislikes_count");

        // A fresh list on every parse; it stays empty when the payload has no likes.
        likes = new ArrayList<CommentLike>();

        if (data.has("likes")) {
            JSONArray jsonLikes = data.optJSONArray("likes");

            // The null guard covers a likes key holding a non-array value, for which optJSONArray
            // returns null.
            for (int i = 0; jsonLikes != null && i < jsonLikes.length(); i++) {
                JSONObject jsonLike = jsonLikes.optJSONObject(i);
                CommentLike like = new CommentLike();
                like.fromJSON(jsonLike);
                likes.add(like);
            }
        }
    }

    public String getByLine() {
        return DateUtil.shortFuzzyString(date);
    }

    /**
     * Only the local text and flag change; serverId and likes are kept.
     */
    public void markDeleted() {
        message = "Comment Deleted.";
        isDeleted = true;
    }

    /**
     * True only if some like by that user, matched case-insensitively, has exactly the given type;
     * a null or empty list gives false.
     */
    public boolean likeActionByUser(NewsFeedLikeType likeType, String userId) {
        if (likes == null || likes.isEmpty()) {
            return false;
        }

        for (CommentLike like : likes) {
            if (like.userId.equalsIgnoreCase(userId)) {
                if (like.type == likeType) {
                    return true;
                }
            }
        }

        return false;
    }

    public void removeLikeActionFromUser(NewsFeedLikeType likeType, String userId) {
        if (likes == null || likes.isEmpty()) {
            return;
        }

        // Removes only the first entry that matches both user and type, then stops, so the index
        // shift caused by remove never affects the loop.
        for (int i = 0; i < likes.size(); i++) {
            CommentLike like = likes.get(i);
            if (like.userId.equalsIgnoreCase(userId)) {
                if (like.type == likeType) {
                    likes.remove(i);
                    break;
                }
            }
        }
    }

    public void removeLikeFromUser(String userId) {
        if (likes == null || likes.isEmpty()) {
            return;
        }

        // Removes the user's first like whatever its type, then stops.
        for (int i = 0; i < likes.size(); i++) {
            CommentLike like = likes.get(i);
            if (like.userId.equalsIgnoreCase(userId)) {
                likes.remove(i);
                break;
            }
        }
    }
}
