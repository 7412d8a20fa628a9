/*
 * Shows a post's message and, for live-streaming posts, an indicator icon. The icon is a replay
 * image once the stream has ended and a subscribe-live image while it runs. Outside the
 * all-comments view the message is cut to three lines with a trailing ellipsis.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.webservice.NewsFeedPost;

public class PostTitleView extends LinearLayout {
    private TextView messageView;
    private ImageView liveImage;
    private NewsFeedPost post;

    public PostTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageView =  findViewById(R.id.message);
        liveImage = findViewById(R.id.live_streaming_indicator);
    }

    public void setPost(NewsFeedPost post, boolean allComments) {
        this.post = post;

        if(this.post.isLiveStreamingPost()){
        	liveImage.setVisibility(View.VISIBLE);
            if(this.post.isLiveStreamingEnded())
            {
                liveImage.setImageResource(R.drawable.replay_streaming);
            } else{
                liveImage.setImageResource(R.drawable.subscribe_live);
            }
        } else {
        	liveImage.setVisibility(View.GONE);
        }
        // Only feed mode sets the three-line limit, and this method never clears it.
        if (!allComments) {
            messageView.setEllipsize(TextUtils.TruncateAt.END);
            messageView.setMaxLines(3);
        }

        // A null message sets empty text, so no text from an earlier post stays. trim drops
        // leading and trailing whitespace.
        if (this.post.message != null) {
            messageView.setText(this.post.message.trim());
        } else {
            messageView.setText("");
        }
    }
}
