/*
 * Shows a feed post's author badge, name, byline time and, for check-ins, the venue label. Child
 * views are looked up only after the layout is inflated, so setPost may run only after
 * onFinishInflate has bound them.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.webservice.NewsFeedPost;

public class PostHeaderView extends RelativeLayout {

	private NewsFeedPost post;

	private TextView nameView;
	private TextView timeView;
	private UserBadgeView badgeView;
	private TextView checkinLabelView;

    public PostHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameView = (TextView) findViewById(R.id.name);
		timeView = (TextView) findViewById(R.id.time);
		badgeView = (UserBadgeView) findViewById(R.id.badge);
		checkinLabelView = (TextView) findViewById(R.id.checkin_label);
	}

	/**
	 * Whether the post is a check-in decides both the venue label and the name's top margin: 17
	 * dots with the label visible, 26 dots without it. setLayoutParams below applies the changed
	 * margins.
	 */
	public void setPost(NewsFeedPost post, boolean isPad) {
		this.post = post;

		timeView.setText(this.post.getByLine());

		LayoutParams nameLayout = (LayoutParams) nameView.getLayoutParams();
		if (this.post.isCheckin) {
			checkinLabelView.setVisibility(View.VISIBLE);
			checkinLabelView.setText(this.post.venueName);
			nameLayout.setMargins(ScreenUtil.dotsToPixels(13), ScreenUtil.dotsToPixels(17),	0, 0);
		} else {
			checkinLabelView.setVisibility(View.GONE);
			nameLayout.setMargins(ScreenUtil.dotsToPixels(13), ScreenUtil.dotsToPixels(26),	0, 0);
		}

		nameView.setLayoutParams(nameLayout);

		// posts from the news account show a fixed name and no score
		if ("122147".equals(this.post.posterId))
		{
			nameView.setText("ScoreboardDaily");
			badgeView.setUser(post.posterId, 0, post.posterImageUrl);
		}
		else if(this.post.sharedPosterId != null)
		{
			nameView.setText(this.post.sharedPosterName);
			badgeView.setUser(this.post.sharedPosterId, this.post.sharedPosterScore,
					this.post.sharedPosterImageUrl);
		}
		else
		{
			nameView.setText(this.post.posterName);
			badgeView.setUser(this.post.posterId, this.post.posterScore,
					this.post.posterImageUrl);
		}

	}
}
