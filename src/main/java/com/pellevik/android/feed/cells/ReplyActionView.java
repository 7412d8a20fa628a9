/*
 * Shows like, dislike and reply controls for one reply and sends the user's votes through
 * LikesManager. setReply stores the reply and calls refreshButtons, which sets counts, selection
 * and enabled state from the reply's data and from LikesManager's pending-request state for that
 * reply. A tap on like or dislike toggles the buttons locally, disables both and starts a request.
 * Every success or failure callback calls refreshButtons again, so the final display is rebuilt
 * from the reply and the manager rather than kept from the local toggle.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.common.ActionButton;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.LikesManager;
import com.pellevik.android.webservice.NewsFeedComment;
import com.pellevik.android.webservice.NewsFeedLikeType;
import com.pellevik.android.webservice.NewsFeedReply;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

public class ReplyActionView extends RelativeLayout implements View.OnClickListener {

    private ActionButton likeButton;
    private ActionButton dislikeButton;
    private TextView replyButton;
    private View divider;

    /**
     * Attached to the reply button only inside refreshButtons, so it must be set before setReply
     * to take effect; once attached it replaces this view as that button's click handler.
     */
    private OnClickListener listener;

    private NewsFeedComment comment;
    private NewsFeedReply reply;
    private String currentUserId;

    public ReplyActionView(Context context) {
        this(context, null);
    }

    public ReplyActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as the root adds the layout's children directly to this
        // RelativeLayout, so the lookups below find them inside it.
        View view = inflate(getContext(), R.layout.feed_reply_action, this);

        likeButton = view.findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);

        dislikeButton = view.findViewById(R.id.dislike_button);
        dislikeButton.setOnClickListener(this);

        replyButton = view.findViewById(R.id.reply_button);
        replyButton.setOnClickListener(this);

        divider = view.findViewById(R.id.divider);

        // Read once here and compared with the reply's recorded actions; a null currentUser or
        // user in AppSettings makes the constructor throw.
        currentUserId = AppSettings.getInstance().currentUser.user.userId;
    }

    public void setReplyClickListener(OnClickListener l) {
        this.listener = l;
    }

    public void setReply(NewsFeedComment comment, NewsFeedReply reply) {
        this.comment = comment;
        this.reply = reply;

        divider.setVisibility(VISIBLE);

        refreshButtons();
    }

    private void refreshButtons() {
        if (listener != null) {
            replyButton.setOnClickListener(listener);
        }

        // A count of zero or less shows an empty label; positive counts are shortened by
        // fuzzyStringForCount.
        if (reply.likesCount > 0) {
            likeButton.setCountLabel(StringUtil.fuzzyStringForCount(reply.likesCount));
        } else {
            likeButton.setCountLabel("");
        }

        if (reply.dislikesCount > 0) {
            dislikeButton.setCountLabel(StringUtil.fuzzyStringForCount(reply.dislikesCount));
        } else {
            dislikeButton.setCountLabel("");
        }

        // The like check runs first, so if the reply records both a like and a dislike by this
        // user, only the like button is selected.
        if (reply.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId)) {
            likeButton.setSelected(true);
            dislikeButton.setSelected(false);
        } else if (reply.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId)) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(true);
        } else {
            likeButton.setSelected(false);
            dislikeButton.setSelected(false);
        }

        // A pending request for this reply overrides the data above: both buttons stay disabled
        // and the selection shows the vote being sent, so a refresh during a request cannot offer
        // a second vote.
        LikesManager.QueryState state = LikesManager.getInstance().likeStateForReply(reply);
        if (state == LikesManager.QueryState.NONE) {
            likeButton.setEnabled(true);
            dislikeButton.setEnabled(true);
        } else {
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);

            if (state == LikesManager.QueryState.LIKE_IN_PROGRESS) {
                likeButton.setSelected(true);
                dislikeButton.setSelected(false);
            } else if (state == LikesManager.QueryState.UNLIKE_IN_PROGRESS) {
                dislikeButton.setSelected(true);
                likeButton.setSelected(false);
            } else if (state == LikesManager.QueryState.REMOVE_LIKE_IN_PROGRESS) {
                likeButton.setSelected(false);
            } else if (state == LikesManager.QueryState.REMOVE_UNLIKE_IN_PROGRESS) {
                dislikeButton.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reply button taps are not handled here; once refreshButtons has attached the external
        // listener, that listener receives them.
        if (v.getId() == R.id.like_button) {
            likeButtonPressed();
        } else if (v.getId() == R.id.dislike_button) {
            dislikeButtonPressed();
        }
    }

    private void likeButtonPressed() {
        Analytics.votedThumbsUp();

        // Both buttons stay disabled until a callback's refreshButtons finds no pending request in
        // LikesManager, which stops a second tap from starting another request.
        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        // Selecting like clears dislike first. For example, if dislike is selected and like is
        // not, dislike is cleared, like becomes selected and likeReply is sent; tapping like again
        // deselects it and sends removeLikes.
        if (!likeButton.isSelected()) {
            dislikeButton.setSelected(false);
        }

        likeButton.setSelected(!likeButton.isSelected());

        if (likeButton.isSelected()) {
            LikesManager.getInstance().likeReply(reply, new CoreObjectHandler() {
                @Override
                public void onSuccess(CoreObject object) {
                    refreshButtons();
                }

                @Override
                public void onFail(CoreObject object, boolean exists) {
                    refreshButtons();
                }
            });
        } else {
            removeLikes();
        }
    }

    private void dislikeButtonPressed() {
        Analytics.votedThumbsDown();

        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        // This mirrors the like path: selecting dislike clears like and sends unlikeReply, while
        // deselecting it sends removeLikes.
        if (!dislikeButton.isSelected()) {
            likeButton.setSelected(false);
        }

        dislikeButton.setSelected(!dislikeButton.isSelected());

        if (dislikeButton.isSelected()) {
            LikesManager.getInstance().unlikeReply(reply, new CoreObjectHandler() {
                @Override
                public void onSuccess(CoreObject object) {
                    refreshButtons();
                }

                @Override
                public void onFail(CoreObject object, boolean exists) {
                    refreshButtons();
                }
            });
        } else {
            removeLikes();
        }
    }

    private void removeLikes() {
        // Both buttons use this to withdraw a vote, and either outcome redraws from the reply and
        // the manager state.
        LikesManager.getInstance().removeLikesFromReply(reply, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                refreshButtons();
            }

            @Override
            public void onFail(CoreObject object, boolean exists) {
                refreshButtons();
            }
        });
    }
}
