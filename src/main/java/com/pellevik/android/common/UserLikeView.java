/*
 * Shows a user's avatar with a small like or dislike marker in its bottom-right corner, filled
 * from a NewsFeedLike.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pellevik.android.R;
import com.pellevik.android.webservice.NewsFeedLike;
import com.pellevik.android.webservice.NewsFeedLikeType;

public class UserLikeView extends UserImageView {
    private ImageView vote;

    public UserLikeView(Context context) {
        // With null attributes the badge size is derived from the parent's 48-pixel fallback
        // height.
        this(context, null);
    }

    public UserLikeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        vote = new ImageView(getContext());

        // The 20-dot marker is added after the portrait, so it is drawn over the avatar's corner.
        int size = ScreenUtil.dotsToPixels(20);
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        addView(vote, params);
    }

    public void setLike(NewsFeedLike like) {
        super.setUser(like.userId, like.imageUrl);

        // Any other like type leaves whatever image the marker already shows.
        if (like.type == NewsFeedLikeType.LIKE) {
            vote.setImageResource(R.drawable.avatar_row_upvote);
        } else if (like.type == NewsFeedLikeType.DISLIKE) {
            vote.setImageResource(R.drawable.avatar_row_downvote);
        }
    }
}
