/*
 * Shows the vote, share, comment and overflow controls under a feed post and keeps their counts
 * and states in step with the bound NewsFeedPost. setPost stores the post and calls
 * refreshButtons, which builds the count labels and the selected and enabled states from the
 * post's counters and from the pending request state that LikesManager reports. Taps go through
 * onClick to the like, dislike and menu handlers. Like and dislike flip the selection at once,
 * start a LikesManager request whose callbacks run refreshButtons again, and animate the count
 * with temporary TextViews added to this layout. Both popup menus report their selections to the
 * shared onMenuItemClick.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.ActionButton;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.LikesManager;
import com.pellevik.android.webservice.NewsFeedLikeType;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import org.json.JSONObject;

public class PostActionView extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private ActionButton likeButton, dislikeButton, shareButton, commentButton;
    private View divider;
    private ImageButton moreButton;
    /**
     * Temporary overlay labels used by performCountAnimation: currentCount slides the old number
     * out and nextCount slides the new one in. Both are null when no animation is running.
     */
    private TextView currentCount, nextCount;

    private NewsFeedPost post;
    /**
     * True when this row is shown inside the post's detail screen; the comment button then does
     * nothing.
     */
    private boolean showDetail;

    private NewsFeedDetailFragment.ReplyClickListener listener;
    /**
     * Enclosing post cell; it is told to refresh its likes, play the like animation and handle a
     * completed delete.
     */
    private PostView postView;

    public PostActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Child views are looked up once after inflation, so these ids must exist in the layout,
        // and setPost depends on divider having been set here.
        super.onFinishInflate();

        likeButton = (ActionButton) findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);

        dislikeButton = (ActionButton) findViewById(R.id.dislike_button);
        dislikeButton.setOnClickListener(this);

        shareButton = (ActionButton) findViewById(R.id.post_action_share_button);
        shareButton.setOnClickListener(this);

        commentButton = (ActionButton) findViewById(R.id.comment_button);
        commentButton.setOnClickListener(this);

        moreButton = (ImageButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(this);
        moreButton.setFocusable(false);

        divider = findViewById(R.id.divider);
    }

    public void setPostView(PostView view) {
        this.postView = view;
    }

    public void setReplyListener(NewsFeedDetailFragment.ReplyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinding clears any count overlays left from an earlier animation so they do not sit over
     * the new post's counts.
     */
    public void setPost(NewsFeedPost post, boolean showDetail) {
        this.post = post;
        this.showDetail = showDetail;

        // The divider is hidden when the post carries media.
        if (this.post.hasMedia()) {
            divider.setVisibility(GONE);
        } else {
            divider.setVisibility(VISIBLE);
        }

        refreshButtons();
        removeAnimations();
    }

    /**
     * A count of zero gives an empty label instead of "0"; any positive count is passed through
     * StringUtil.fuzzyStringForCount.
     */
    private void refreshButtons() {
        if (post.likesCount > 0) {
            likeButton.setCountLabel(StringUtil.fuzzyStringForCount(post.likesCount));
        } else {
            likeButton.setCountLabel("");
        }
        if (post.dislikesCount > 0) {
            dislikeButton.setCountLabel(StringUtil.fuzzyStringForCount(post.dislikesCount));
        } else {
            dislikeButton.setCountLabel("");
        }
        if (post.shareCount > 0) {
            shareButton.setCountLabel(StringUtil.fuzzyStringForCount(post.shareCount));
        } else {
            shareButton.setCountLabel("");
        }
        if (post.commentCount > 0) {
            commentButton.setCountLabel(StringUtil.fuzzyStringForCount(post.commentCount));
        } else {
            commentButton.setCountLabel("");
        }

        // Selection mirrors the stored vote, and like and dislike are never selected together; any
        // other likeState clears both.
        if (post.likeState == NewsFeedLikeType.LIKE) {
            likeButton.setSelected(true);
            dislikeButton.setSelected(false);
        } else if (post.likeState == NewsFeedLikeType.DISLIKE) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(true);
        } else {
            likeButton.setSelected(false);
            dislikeButton.setSelected(false);
        }

        shareButton.setSelected(post.hasShared);

        // While LikesManager has a request pending for this post, both vote buttons are disabled
        // and the selection shows the intended outcome rather than the stored likeState. For
        // example, LIKE_IN_PROGRESS selects like even if likeState is still neither. The two
        // REMOVE states clear only their own button.
        LikesManager.QueryState likeState = LikesManager.getInstance().likeStateForPost(post);
        if (likeState == LikesManager.QueryState.NONE) {
            likeButton.setEnabled(true);
            dislikeButton.setEnabled(true);
        } else {
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);

            if (likeState == LikesManager.QueryState.LIKE_IN_PROGRESS) {
                likeButton.setSelected(true);
                dislikeButton.setSelected(false);
            } else if (likeState == LikesManager.QueryState.UNLIKE_IN_PROGRESS) {
                dislikeButton.setSelected(true);
                likeButton.setSelected(false);
            } else if (likeState == LikesManager.QueryState.REMOVE_LIKE_IN_PROGRESS) {
                likeButton.setSelected(false);
            } else if (likeState == LikesManager.QueryState.REMOVE_UNLIKE_IN_PROGRESS) {
                dislikeButton.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id.
        if (v.getId() == R.id.like_button) {
            likeButtonPressed();
        } else if (v.getId() == R.id.dislike_button) {
            dislikeButtonPressed();
        } else if (v.getId() == R.id.comment_button) {
            // In the feed list the comment button opens the detail screen; in the detail screen it
            // does nothing.
            if (showDetail == false) {
                NewsFeedDetailFragment.show(post, true);
            }
        } else if (v.getId() == R.id.more_button) {
            showMoreMenu();
        } else if (v.getId() == R.id.post_action_share_button) {
            showShareMenu();
        }
    }

    /**
     * Both vote buttons stay disabled until a request callback runs refreshButtons, which enables
     * them again once LikesManager no longer reports a pending request.
     */
    private void likeButtonPressed() {
        Analytics.votedThumbsUp();

        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        // Like and dislike exclude each other, so a new like first clears any dislike.
        if (likeButton.isSelected() == false) {
            dislikeButton.setSelected(false);
        }

        likeButton.setSelected(!likeButton.isSelected());
        // A new like is sent to the server and animated at once, before any reply. For example,
        // likesCount 4 slides "4" out and "5" in.
        if (likeButton.isSelected() == true) {
            LikesManager.getInstance().likePost(post, new CoreObjectHandler() {
                @Override
                public void onSuccess(CoreObject item) {
                    if (postView != null) {
                        postView.updateLikes();
                    }
                    refreshButtons();
                }

                @Override
                public void onFail(CoreObject item, boolean canceled) {
                    refreshButtons();
                }
            });

            if (postView != null) {
                postView.showLikeAnimation(true);
            }

            performCountAnimation(likeButton, post.likesCount + 1);
        } else {
            // Tapping a like that was already selected withdraws the vote.
            removeLikes();
        }
    }

    /**
     * Mirrors likeButtonPressed for the dislike button, using unlikePost and a count of
     * dislikesCount + 1.
     */
    private void dislikeButtonPressed () {
        Analytics.votedThumbsDown();

        likeButton.setEnabled(false);
        dislikeButton.setEnabled(false);

        if (dislikeButton.isSelected() == false) {
            likeButton.setSelected(false);
        }
        dislikeButton.setSelected(!dislikeButton.isSelected());
        if (dislikeButton.isSelected() == true) {
            LikesManager.getInstance().unlikePost(post, new CoreObjectHandler() {
                @Override
                public void onSuccess(CoreObject item) {
                    if (postView != null) {
                        postView.updateLikes();
                    }
                    refreshButtons();
                }

                @Override
                public void onFail(CoreObject item, boolean canceled) {
                    refreshButtons();
                }
            });

            if (postView != null) {
                postView.showLikeAnimation(false);
            }

            performCountAnimation(dislikeButton, post.dislikesCount + 1);
        } else {
            removeLikes();
        }
    }

    /**
     * Clears the current vote, whether a like or a dislike. Both callbacks run refreshButtons, so
     * the buttons are enabled again either way.
     */
    private void removeLikes() {
        LikesManager.getInstance().removeLikesFromPost(post, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject item) {
                postView.updateLikes();
                refreshButtons();
            }

            @Override
            public void onFail(CoreObject item, boolean canceled) {
                refreshButtons();
            }
        });
    }

    /**
     * The share menu is anchored to the share button, and its items are handled in
     * onMenuItemClick.
     */
    private void showShareMenu() {
        PopupMenu popup = new PopupMenu(MainActivity.getContext(), shareButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.feed_share, popup.getMenu());

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Delete and edit are hidden unless the signed-in user is the poster. The poster of a live
     * streaming post may delete it but not edit it.
     */
    private void showMoreMenu() {
        PopupMenu popup = new PopupMenu(MainActivity.getContext(), moreButton);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.feed_more, popup.getMenu());

        popup.setOnMenuItemClickListener(this);

        // Requires AppSettings to hold a current user with a userId.
        if (AppSettings.getInstance().currentUser.user.userId.equals(post.posterId) == false) {
            popup.getMenu().findItem(R.id.delete).setVisible(false);
            popup.getMenu().findItem(R.id.edit).setVisible(false);
        } else if (post.isLiveStreamingPost()) {
            popup.getMenu().findItem(R.id.edit).setVisible(false);
        }

        popup.show();
    }

    /**
     * Serves both popup menus. It returns true for each id it handles and false for anything else.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.copy) {
            post.copyToClipboard();
            return true;
        } else if (item.getItemId() == R.id.mail) {
            post.sendInEmail();
            return true;
        } else if (item.getItemId() == R.id.text) {
            post.sendInText();
            return true;
        } else if (item.getItemId() == R.id.abuse) {
            post.reportAbuse();
            return true;
        } else if (item.getItemId() == R.id.delete) {
            confirmDelete();
            return true;
        } else if (item.getItemId() == R.id.facebook) {
            shareFacebook();
            return true;
        } else if (item.getItemId() == R.id.twitter) {
            shareTwitter();
            return true;
        } else if (item.getItemId() == R.id.repost) {
            repost();
            return true;
        } else if (item.getItemId() == R.id.edit) {
            editPost();
            return true;
        }
        return false;
    }

    private void editPost() {
        ComposeFragment.showAsEdit(null, post);
    }

    /**
     * The post is deleted only from the dialog's Delete button. Cancel just closes the dialog.
     */
    private void confirmDelete() {
        AlertUtil.show(
                "Confirm Delete",
                "Are you sure you want to delete this post?",
                "Delete",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePost();
                        dialog.dismiss();
                    }
                },
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * On success the post is marked deleted locally and the cell is told. On failure an alert is
     * shown and the post is left as it was.
     */
    private void deletePost() {
        WebService.deletePost(post.serverId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                post.markDeleted = true;
                postView.onPostDelete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AlertUtil.show("Error", "Unable to delete post");
            }
        });
    }

    /**
     * The public URL is fetched before sharing. If that fails, nothing is shared and the user is
     * not told.
     */
    private void shareFacebook() {
        post.loadPublicUrl(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject item) {
                SocialManager.getInstance().shareOnFacebook(post.publicUrl);
            }

            @Override
            public void onFail(CoreObject item, boolean canceled) {
            }
        });
    }

    private void shareTwitter() {
        post.loadPublicUrl(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject item) {
                // A non-empty message comes first, followed by a line separator, then the fixed
                // line with the URL. For example, message "Hi" gives "Hi", a newline, then "Just
                // saw this on @SampleFeed: " plus the URL. An empty message gives only the fixed
                // line.
                String shareText = (TextUtils.isEmpty(post.message) == false ? post.message + System.lineSeparator() : "") +
                        "Just saw this on @SampleFeed: " + post.publicUrl;
                SocialManager.getInstance().shareOnTwitter(getContext(), shareText);
            }

            @Override
            public void onFail(CoreObject item, boolean canceled) {
            }
        });
    }

    /**
     * Reposting opens the composer seeded with this post.
     */
    private void repost() {
        Analytics.sharePostPellevik();
        ComposeFragment.show(post);
    }

    /**
     * Detaches both overlays and sets both fields to null, so later code sees that no animation is
     * running. An error during removal is logged, not thrown.
     */
    private void removeAnimations() {
        if (currentCount != null) {
            try {
                removeView(currentCount);
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
            currentCount = null;
        }
        if (nextCount != null) {
            try {
                removeView(nextCount);
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
            nextCount = null;
        }
    }

    /**
     * Removes earlier overlays and blanks the button's own label. It then slides the old number up
     * and out and the new one up from below, over 200 ms each. The button's label is set to the
     * new number only when the incoming animation finishes.
     */
    private void performCountAnimation(final ActionButton button, int count) {
        removeAnimations();

        final String newCount = StringUtil.fuzzyStringForCount(count);
        button.setCountLabel("");

        // An outgoing label is needed only when the old count was positive. For count 1 the old
        // value 0 showed as blank, so only the incoming number animates.
        if (count > 1) {
            currentCount = getAnimatedTextView(button);
            currentCount.setText(StringUtil.fuzzyStringForCount(count - 1));
            final TextView outgoing = currentCount;

            // RELATIVE_TO_PARENT with a Y from 0 to -1 moves the label up by the full height of
            // this layout.
            TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1);
            translateAnimation.setDuration(200);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is deferred with post() so the hierarchy is not changed inside the
                    // animation callback, which runs during drawing.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                removeView(outgoing);
                            } catch (Exception e) {
                                DebugUtil.logError(e);
                            }
                            // The field is cleared only if no newer animation has replaced it.
                            if (currentCount == outgoing) {
                                currentCount = null;
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            currentCount.setAnimation(translateAnimation);
        }

        nextCount = getAnimatedTextView(button);
        nextCount.setText(newCount);
        final TextView incoming = nextCount;

        // The incoming label starts one layout height below and rises to its resting place.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer animation or removeAnimations may already have replaced
                        // nextCount. This stale callback then returns, so it cannot overwrite a
                        // newer label.
                        if (nextCount != incoming) {
                            return;
                        }
                        try {
                            removeView(nextCount);
                        } catch (Exception e) {
                            DebugUtil.logError(e);
                        }
                        // The real label is set only after the overlay is gone, so one copy of the
                        // count is visible.
                        button.setCountLabel(newCount);
                        nextCount = null;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        nextCount.setAnimation(translateAnimation);
    }

    /**
     * Creates a pink label styled like the button text, 58 by 40 dots, aligned to the button's
     * top-left corner with a left margin of 28 dots. It is added to this layout at once, and the
     * caller must remove it later.
     */
    private TextView getAnimatedTextView(ActionButton button) {
        TextView countLabel = new TextView(getContext());
        countLabel.setTextAppearance(getContext(), R.style.PostActivityButton);
        countLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
        countLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        CalligraphyUtils.applyFontToTextView(getContext(), countLabel, "fonts/Vitesse-Book.otf");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtil.dotsToPixels(58), ScreenUtil.dotsToPixels(40));
        params.addRule(ALIGN_LEFT, button.getId());
        params.addRule(ALIGN_TOP, button.getId());
        params.leftMargin = ScreenUtil.dotsToPixels(28);
        countLabel.setLayoutParams(params);

        addView(countLabel);

        return countLabel;
    }
}
