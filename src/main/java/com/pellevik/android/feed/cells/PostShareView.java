/*
 * Labels a shared post as "by " plus the poster's name. The label is found in onFinishInflate, so
 * setPost works only on an inflated view and expects a non-null post.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.webservice.NewsFeedPost;

public class PostShareView extends RelativeLayout {
    private TextView labelView;
    private NewsFeedPost post;

    public PostShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        labelView =  findViewById(R.id.label);
    }

    public void setPost(NewsFeedPost post, boolean allComments) {
        this.post = post;
        labelView.setText("by " + this.post.posterName);
    }
}
