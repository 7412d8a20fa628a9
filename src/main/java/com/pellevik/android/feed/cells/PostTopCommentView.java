/*
 * Shows a post's featured comment in the feed, with a reply action that opens the post detail
 * ready to reply. A "See all" link appears when there are more comments. setPost sets the whole
 * view's height and the divider margins from the post's votes and comment count, then binds the
 * comment and its action row.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.webservice.NewsFeedPost;

public class PostTopCommentView extends RelativeLayout {
    private View divider;
    private TextView seeAllView;
    private PostCommentView commentView;
    private CommentActionView commentActionView;
    private NewsFeedPost post;

    public PostTopCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        divider =  findViewById(R.id.divider);
        seeAllView =  findViewById(R.id.see_all);
        commentView =  findViewById(R.id.comment);
        commentActionView =  findViewById(R.id.reply);
    }

    public void setPost(final NewsFeedPost post, boolean allComments) {
        this.post = post;
        LayoutParams params = (LayoutParams) divider.getLayoutParams();

        // With votes the divider is inset 10 units on each side, converted by
        // ScreenUtil.dotsToPixels; without them it spans the full width.
        if (this.post.hasVotes()) {
            params.setMargins(ScreenUtil.dotsToPixels(10), 0, ScreenUtil.dotsToPixels(10), 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The height is fixed rather than wrapping: 123 units with the link and 99 without. For
        // commentCount 5 in feed mode the link reads "See all 5 comments"; a single comment or
        // detail mode hides it.
        if (this.post.commentCount > 1 && !allComments) {
            seeAllView.setVisibility(View.VISIBLE);
            layoutParams.height = ScreenUtil.dotsToPixels(123);
            seeAllView.setText("See all " + this.post.commentCount + " comments");
        } else {
            seeAllView.setVisibility(View.GONE);
            layoutParams.height = ScreenUtil.dotsToPixels(99);
        }

        commentView.setComment(this.post.feedComment, post, false);

        // Each bind installs a new listener that captures this post, so a reply always opens the
        // post currently bound.
        commentActionView.setReplyClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsFeedDetailFragment.showWithReply(post);
            }
        });

        commentActionView.setComment(this.post.feedComment);
    }
}
