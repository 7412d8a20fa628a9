/*
 * Lists the kinds of notification the server sends. Each constant carries the NotificationActions
 * value used for it and the drawable resource id of its icon. Gson matches the JSON "type" string
 * against each constant's SerializedName, so the Java name may differ from the wire name: "UPVOTE"
 * yields UP_VOTE, "PCOMMENT" yields P_COMMENT and "UTAG" yields USER_TAGGED.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.R;
import com.pellevik.android.notifications.NotificationActions;
import com.google.gson.annotations.SerializedName;

public enum  NotificationType {
    /**
     * Constants whose action is POST share icons by kind. Comment, reply, preply and pcomment
     * kinds use the comment icon. Upvote kinds use the upvote icon, and downvote kinds use the
     * downvote icon.
     */
    @SerializedName("COMMENT") COMMENT(NotificationActions.POST, R.drawable.notifications_icon_comment),
    @SerializedName("UPVOTE") UP_VOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("DOWNVOTE") DOWN_VOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("REPLY") REPLY(NotificationActions.POST, R.drawable.notifications_icon_comment),
    @SerializedName("PREPLY") PREPLY(NotificationActions.POST, R.drawable.notifications_icon_comment),
    @SerializedName("COMMENT_UPVOTE") COMMENT_UPVOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("COMMENT_DOWNVOTE") COMMENT_DOWNVOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("PCOMMENT_UPVOTE") PCOMMENT_UPVOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("PCOMMENT_DOWNVOTE") PCOMMENT_DOWNVOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("COMMENT_REPLY_UPVOTE") COMMENT_REPLY_UPVOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("COMMENT_REPLY_DOWNVOTE") COMMENT_REPLY_DOWNVOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("PCOMMENT_REPLY_UPVOTE") PCOMMENT_REPLY_UPVOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("PCOMMENT_REPLY_DOWNVOTE") PCOMMENT_REPLY_DOWNVOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("SHARE") SHARE(NotificationActions.POST, R.drawable.notifications_icon_shared),
    @SerializedName("PCOMMENT") P_COMMENT(NotificationActions.POST, R.drawable.notifications_icon_comment),
    /**
     * NEW_FOLLOWER and FRIEND_JOIN use the PROFILE action. The two score constants below use
     * SCORE.
     */
    @SerializedName("NEW_FOLLOWER") NEW_FOLLOWER(NotificationActions.PROFILE, R.drawable.notifications_icon_friend_followed),
    @SerializedName("PUPVOTE") P_UP_VOTE(NotificationActions.POST, R.drawable.notifications_icon_upvote),
    @SerializedName("PDOWNVOTE") P_DOWN_VOTE(NotificationActions.POST, R.drawable.notifications_icon_downvote),
    @SerializedName("PSHARE") P_SHARE(NotificationActions.POST, R.drawable.notifications_icon_shared),
    @SerializedName("FRIEND_JOIN") FRIEND_JOIN(NotificationActions.PROFILE, R.drawable.notifications_icon_friend_joined),
    @SerializedName("SCORE_INCREASE") SCORE_INCREASE(NotificationActions.SCORE, R.drawable.notifications_icon_score_up),
    @SerializedName("SCORE_DECREASE") SCORE_DECREASE(NotificationActions.SCORE, R.drawable.notifications_icon_score_down),
    /**
     * The user-tag notification uses the POST action with the same icon as NEW_FOLLOWER.
     */
    @SerializedName("UTAG") USER_TAGGED(NotificationActions.POST, R.drawable.notifications_icon_friend_followed),

    /**
     * UNKNOWN has no SerializedName, so Gson matches it only on the literal string "UNKNOWN". The
     * converters in NotificationResponse and NotificationIndicatorResponse also assign it when the
     * type is null.
     */
    UNKNOWN(NotificationActions.PROFILE, R.drawable.notifications_icon_shared);

    /**
     * Public and not final. Assigning to it changes the value that every user of that constant
     * sees.
     */
    public NotificationActions action;
    /**
     * Android drawable resource id from R.drawable, set once per constant by the constructor.
     */
    public int imageId;

    NotificationType(NotificationActions action, int imageId) {
        this.action = action;
        this.imageId = imageId;
    }
}
