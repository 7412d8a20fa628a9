/*
 * Lists a post's comments below it and keeps one PostCommentView per comment index. setPost
 * increments a generation counter, binds views from post.comments, picks a paging direction and
 * calls loadMoreComments. Each successful response merges its page into post.comments, rebinds the
 * views and requests the next page until that direction runs out. A response that belongs to an
 * earlier bind is ignored by comparing generations.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedComment;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.PaginatedList;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostAllCommentsView extends LinearLayout {
    private View divider;

    /**
     * Parallel to post.comments.allItems by index. Views beyond the current comment count are
     * hidden, not removed.
     */
    private List<PostCommentView> commentViews;

    private NewsFeedPost post;
    private NewsFeedDetailFragment.ReplyClickListener listener;

    private boolean loadPrevious;

    /**
     * Incremented on each setPost, and captured by every request so that replies from an earlier
     * bind can be recognized.
     */
    private int bindGeneration;

    public PostAllCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        divider = findViewById(R.id.divider);
    }

    public void setReplyListner(NewsFeedDetailFragment.ReplyClickListener listener) {
        this.listener = listener;
    }

    public void setPost(NewsFeedPost post, boolean detail) {
        this.post = post;
        bindGeneration++;

        // The divider is inset 10 dots on each side when the post has votes, and runs full width
        // otherwise.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
        if (this.post.hasVotes() == true) {
            params.setMargins(ScreenUtil.dotsToPixels(10), 0, ScreenUtil.dotsToPixels(10), 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }

        if (commentViews == null) {
            // commentCount only sets the list's initial capacity.
            commentViews = new ArrayList<>(post.commentCount);
        }

        updateCommentViews();

        // Pages backward only when earlier pages exist and no later ones do, and forward
        // otherwise. For example, previous true and next false prepends older comments, while both
        // true appends newer ones.
        loadPrevious = this.post.comments.hasPreviousSet() == true && this.post.comments.hasNextSet() == false;

        loadMoreComments();
    }

    /**
     * New views are created only for indexes past the existing list. Every bound view gets a
     * divider except the last one and receives the listener again, so setReplyListner must be
     * called before setPost to reach them.
     */
    private void updateCommentViews() {
        for (int i = 0; i < post.comments.allItems.size(); i++) {
            NewsFeedComment comment = post.comments.allItems.get(i);

            PostCommentView commentView = null;
            if (commentViews.size() > i) {
                commentView = commentViews.get(i);
            }
            if (commentView == null) {
                commentView = new PostCommentView(getContext());
                LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                param.setMargins(ScreenUtil.dotsToPixels(10), ScreenUtil.dotsToPixels(10), ScreenUtil.dotsToPixels(10), 0);
                addView(commentView, param);

                commentViews.add(commentView);
            }

            commentView.showDivider(i != post.comments.allItems.size() - 1);
            commentView.setReplyListener(listener);
            commentView.setComment(comment, post, true);
            commentView.setVisibility(View.VISIBLE);
        }
        // Leftover views from a longer earlier list are hidden.
        for (int i = post.comments.allItems.size(); i < commentViews.size(); i++) {
            commentViews.get(i).setVisibility(View.GONE);
        }
    }

    /**
     * Stops when the chosen direction has no further set. A failed request ends the chain without
     * retrying.
     */
    private void loadMoreComments() {
        if ((loadPrevious == true && post.comments.hasPreviousSet() == false) ||
                (loadPrevious == false && post.comments.hasNextSet() == false)) {
            return;
        }

        final int generation = bindGeneration;
        FCJsonResponseHandler responseHandler = new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Drops a reply that arrives after setPost has rebound this view.
                if (generation != bindGeneration) {
                    return;
                }
                if (WebService.checkSuccess(response) == false) {
                    return;
                }

                PaginatedList<NewsFeedComment> list = new PaginatedList<NewsFeedComment>();
                list.fromJSON(response);
                if (loadPrevious == true) {
                    post.comments.prependPaginatedList(list);
                } else {
                    post.comments.appendPaginatedList(list);
                }

                updateCommentViews();
                // Chains the next request, so pages keep loading until the direction is exhausted.
                loadMoreComments();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        };

        if (loadPrevious == true) {
            WebService.requestPreviousSetOfPaginatedData(post.comments, responseHandler);
        } else {
            WebService.requestNextSetOfPaginatedData(post.comments, responseHandler);
        }
    }
}
