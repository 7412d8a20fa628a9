/*
 * Renders one news-feed post as a vertical stack of child views, all found in the inflated layout.
 * setPost stores the post, and showHideComponents then decides for each child whether to show it.
 * It passes the post only to the children it shows, so each child's setPost runs only when that
 * section has data. showDetail switches between the feed layout, with one top comment, and the
 * detail layout, with all comments and team tags. Child views call back in to re-render after a
 * tag removal or delete, and to start a like animation through PostViewListener.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pellevik.android.R;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.NewsFeedPostPhotoType;

public class PostView extends LinearLayout {
    private PostHeaderView headerView;
    private PostTitleView titleView;
    private PostMediaView mediaView;
    private PostActionView actionView;
    private PostLikesView likesView;
    private PostUsersView usersView;
    private PostTopCommentView commentView;
    private PostAllCommentsView allCommentsView;
    private PostTagsView tagsView;
    private PostShareView shareView;

    private NewsFeedPost post;
    /**
     * Read on every showHideComponents call, so set it before setPost for the first render to use
     * it.
     */
    private boolean showDetail;
    /**
     * Handed to the action row and the all-comments list during showHideComponents, so set it
     * before setPost.
     */
    private NewsFeedDetailFragment.ReplyClickListener replyListener;

    private PostViewListener listener;

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface PostViewListener {
        public void onPostDelete();

        public void showLikeAnimation(String postServerId, boolean rightSize, Rect itemRect);
    }

    public void setListener(PostViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        shareView =  findViewById(R.id.post_share);
        headerView =  findViewById(R.id.post_header);
        titleView =  findViewById(R.id.post_title);
        usersView =  findViewById(R.id.post_users);
        // usersView uses this back-reference to call onUserRemoved after a tag removal.
        usersView.setPostView(this);
        mediaView =  findViewById(R.id.post_media);
        actionView =  findViewById(R.id.post_action);
        actionView.setPostView(this);
        likesView =  findViewById(R.id.post_likes);
        commentView =  findViewById(R.id.post_top_comment);
        allCommentsView =  findViewById(R.id.post_all_comments);
        tagsView =  findViewById(R.id.post_tags);
    }

    public void setReplyListener(NewsFeedDetailFragment.ReplyClickListener listener) {
        replyListener = listener;
    }

    public void setPost(NewsFeedPost post) {
        if (post == null) {
            return;
        }
        this.post = post;
        showHideComponents();
    }

    /**
     * Expects a post already bound by setPost. It reruns after a tag removal or delete to refresh
     * every section from the post's current state.
     */
    public void showHideComponents() {
        if (post.markDeleted) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        if (post.isShare()) {
            shareView.setPost(post, showDetail);
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }
        
        headerView.setPost(post, showDetail);

        // A live post always gets a title row, even with no message, so the live indicator can
        // show.
        if (post.photoType == NewsFeedPostPhotoType.LIVE || post.hasMessage()) {
            titleView.setPost(post, showDetail);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (post.userTagCount > 0) {
            usersView.setPost(post, showDetail);
            usersView.setVisibility(View.VISIBLE);
        } else {
            usersView.setVisibility(View.GONE);
        }

        if (post.hasMedia()) {
            mediaView.setPost(post, showDetail);
            mediaView.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVisibility(View.GONE);
        }

        actionView.setReplyListener(replyListener);
        actionView.setPost(post, showDetail);

        // In feed mode the tag row's visibility is left as it is.
        if (showDetail) {
            if (post.hasTeams()) {
                tagsView.setPost(post, showDetail);
                tagsView.setVisibility(View.VISIBLE);
            } else {
                tagsView.setVisibility(View.GONE);
            }
        }

        if (post.hasVotes()) {
            likesView.setPost(post, showDetail);
            likesView.setVisibility(View.VISIBLE);
        } else {
            likesView.setVisibility(View.GONE);
        }

        // Each call touches only one comment section: allCommentsView in detail mode, commentView
        // in feed mode. The other keeps its current visibility.
        if (post.hasComments()) {
            if (showDetail) {
                allCommentsView.setReplyListner(replyListener);
                allCommentsView.setPost(post, showDetail);
                allCommentsView.setVisibility(View.VISIBLE);
            } else {
                commentView.setPost(post, showDetail);
                commentView.setVisibility(View.VISIBLE);
            }
        } else if (showDetail) {
            allCommentsView.setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.GONE);
        }
    }

    public PostTitleView getTitleView() {
        return titleView;
    }

    /**
     * Refreshes only the likes row, and does nothing before inflation or before a post is bound.
     */
    public void updateLikes() {
        if (likesView != null && post != null) {
            if (post.hasVotes()) {
                likesView.setPost(post, showDetail);
                likesView.setVisibility(View.VISIBLE);
            } else {
                likesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rectangle spans the full width, from the header's top to the action row's bottom, in
     * this view's coordinates.
     */
    public void showLikeAnimation(boolean rightSide) {
        if (listener != null && post != null && headerView != null) {
            Rect viewRect = new Rect();
            viewRect.left = 0;
            viewRect.right = getWidth();
            viewRect.top = headerView.getTop();
            viewRect.bottom = actionView.getBottom();
            listener.showLikeAnimation(post.serverId, rightSide, viewRect);
        }
    }

    /**
     * Re-renders first, so a post marked deleted is already hidden when the listener is told.
     */
    public void onPostDelete() {
        showHideComponents();
        if (listener != null) {
            listener.onPostDelete();
        }
    }

    public void onUserRemoved() {
        showHideComponents();
    }
}
