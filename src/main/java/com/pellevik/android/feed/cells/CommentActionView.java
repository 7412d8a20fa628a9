/*
 * Renders the like, dislike and reply controls under a comment and sends vote changes through the
 * LikesManager singleton. setComment stores the comment and redraws. refreshButtons takes the
 * counts and the signed-in user's vote from the comment itself. It then lets any pending request
 * state in LikesManager override that selection and disable both buttons. A press toggles the
 * selection at once, disables the buttons and sends a like, dislike or removal request; every
 * callback, on success or failure, redraws through refreshButtons.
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
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

public class CommentActionView extends RelativeLayout implements View.OnClickListener
{
	private NewsFeedComment comment;
	private View.OnClickListener listener;
	private ActionButton likeButton;
	private ActionButton dislikeButton;
	private TextView replyButton;
    private View divider;
	/**
	 * Read once in the constructor, so the current user must already be set in AppSettings when
	 * this view is built.
	 */
	private String currentUserId;

	public CommentActionView(Context context)
	{
		this(context, null);
	}

	public CommentActionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		View view = inflate(this.getContext(), R.layout.feed_reply_action, this);

		this.likeButton = (ActionButton)view.findViewById(R.id.like_button);
		this.likeButton.setOnClickListener(this);

		this.dislikeButton = (ActionButton)view.findViewById(R.id.dislike_button);
		this.dislikeButton.setOnClickListener(this);

		this.replyButton = (TextView)view.findViewById(R.id.reply_button);
		this.replyButton.setOnClickListener(this);

        this.divider = view.findViewById(R.id.divider);

		this.currentUserId = AppSettings.getInstance().currentUser.user.userId;
	}

	public void setReplyClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

	public void setComment(NewsFeedComment comment)
	{
		this.comment = comment;

        this.divider.setVisibility(VISIBLE);
		this.refreshButtons();
	}

	private void refreshButtons()
	{
		if (this.listener != null)
		{
			// A reply listener replaces this view as the reply button's click handler. Without
			// one, reply taps reach onClick, which ignores them. setReplyClickListener must
			// therefore come before setComment for the listener to be installed.
			this.replyButton.setOnClickListener(this.listener);
		}

		// A count of zero or less shows an empty label instead of a number.
		if (this.comment.likesCount > 0)
			this.likeButton.setCountLabel(StringUtil.fuzzyStringForCount(this.comment.likesCount));
		else
			this.likeButton.setCountLabel("");

		if (this.comment.dislikesCount > 0)
			this.dislikeButton.setCountLabel(StringUtil.fuzzyStringForCount(this.comment.dislikesCount));
		else
			this.dislikeButton.setCountLabel("");

		if (this.comment.likeActionByUser(NewsFeedLikeType.LIKE, this.currentUserId))
		{
			this.likeButton.setSelected(true);
			this.dislikeButton.setSelected(false);
		}
		else if (this.comment.likeActionByUser(NewsFeedLikeType.DISLIKE, this.currentUserId))
		{
			this.likeButton.setSelected(false);
			this.dislikeButton.setSelected(true);
		}
		else
		{
			this.likeButton.setSelected(false);
			this.dislikeButton.setSelected(false);
		}

		// A pending request's state overrides the comment's stored vote, so a vote still in flight
		// shows its intended result with both buttons locked.
		LikesManager.QueryState state = LikesManager.getInstance().likeStateForComment(this.comment);
		if (state == LikesManager.QueryState.NONE) // nothing pending
		{
			this.likeButton.setEnabled(true);
			this.dislikeButton.setEnabled(true);
		}
		else // there is already a pending status. Mark it as set.
		{
			this.likeButton.setEnabled(false);
			this.dislikeButton.setEnabled(false);

			// LIKE and UNLIKE states select one button and clear the other. The two removal states
			// clear only their own button and leave the other as computed from the comment above.
			if (state == LikesManager.QueryState.LIKE_IN_PROGRESS)
			{
				this.likeButton.setSelected(true);
				this.dislikeButton.setSelected(false);
			}
			else if (state == LikesManager.QueryState.UNLIKE_IN_PROGRESS)
			{
				this.dislikeButton.setSelected(true);
				this.likeButton.setSelected(false);
			}
			else if (state == LikesManager.QueryState.REMOVE_LIKE_IN_PROGRESS)
				this.likeButton.setSelected(false);
			else if (state == LikesManager.QueryState.REMOVE_UNLIKE_IN_PROGRESS)
				this.dislikeButton.setSelected(false);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.like_button)
			this.likeButtonPressed();
		else if (view.getId() == R.id.dislike_button)
			this.dislikeButtonPressed();
	}

	private void likeButtonPressed()
	{
		Analytics.votedThumbsUp();

		this.likeButton.setEnabled(false);
		this.dislikeButton.setEnabled(false);

		// Example: with dislike selected, pressing like clears dislike and selects like, so
		// likeComment is sent. If like was already selected, it becomes unselected and the vote is
		// removed instead.
		if (!this.likeButton.isSelected())
			this.dislikeButton.setSelected(false);

		this.likeButton.setSelected(!this.likeButton.isSelected());
		if (this.likeButton.isSelected())
		{
			LikesManager.getInstance().likeComment(this.comment, new CoreObjectHandler()
			{
				@Override
				public void onSuccess(CoreObject object)
				{
					refreshButtons();
				}

				@Override
				public void onFail(CoreObject object, boolean timedOut)
				{
					refreshButtons();
				}
			});
		}
		else
		{
			// Both buttons stay disabled until the callback's refreshButtons re-enables them from
			// LikesManager state.
			this.removeLikes();
		}
	}

	private void dislikeButtonPressed()
	{
		Analytics.votedThumbsDown();

		this.likeButton.setEnabled(false);
		this.dislikeButton.setEnabled(false);

		// Mirrors likeButtonPressed: selecting dislike clears like, and pressing an already
		// selected dislike removes the vote.
		if (!this.dislikeButton.isSelected())
			this.likeButton.setSelected(false);

		this.dislikeButton.setSelected(!this.dislikeButton.isSelected());
		if (this.dislikeButton.isSelected())
		{
			LikesManager.getInstance().unlikeComment(this.comment, new CoreObjectHandler()
			{
				@Override
				public void onSuccess(CoreObject object)
				{
					refreshButtons();
				}

				@Override
				public void onFail(CoreObject object, boolean timedOut)
				{
					refreshButtons();
				}
			});
		}
		else
		{
			this.removeLikes();
		}
	}

	private void removeLikes()
	{
		// Shared by both buttons, since unselecting either like or dislike ends here.
		LikesManager.getInstance().removeLikesFromComment(this.comment, new CoreObjectHandler()
		{
			@Override
			public void onSuccess(CoreObject object)
			{
				refreshButtons();
			}

			@Override
			public void onFail(CoreObject object, boolean timedOut)
			{
				refreshButtons();
			}
		});
	}
}
