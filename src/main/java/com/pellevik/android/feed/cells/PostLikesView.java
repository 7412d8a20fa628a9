/*
 * Shows up to a fixed number of voter avatars for a post, followed by a round button counting the
 * remaining voters that opens the full voter list. The slot count and spacing are computed from
 * the screen width into static fields shared by every instance. onFinishInflate builds that many
 * avatar views plus the button. setPost then fills the avatars, hides unused slots and sets the
 * margins.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.common.UserLikeView;
import com.pellevik.android.feed.UsersVotedFragment;
import com.pellevik.android.webservice.NewsFeedPost;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class PostLikesView extends RelativeLayout implements View.OnClickListener {
	
	private List<UserLikeView> views;
	private Button countButton;
	private NewsFeedPost post;
	private static int displaySize;
	private static int defaultSpacing;
	private static int spacing;

	public PostLikesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		
        
        // The guard computes the layout once per process. On a 360-dot-wide screen, totalWidth is
        // 326 and (326 + 10) / 45 is 7 in integer division, minus 1 gives 6 slots. likesWidth is
        // 326 - 7 * 35 = 81, so spacing is the pixel size of 81 / 6 = 13 dots minus the 5-dot
        // default.
        if (displaySize == 0) {

        int totalWidth = ScreenUtil.pixelsToDots(ScreenUtil.getWidth()) -34;
       	displaySize = Math.min(7, (int) Math.floor((totalWidth + 10) / 45) -1);
       	defaultSpacing = ScreenUtil.dotsToPixels(5);

       	// width left after the like views and the count button
       	int likesWidth = totalWidth - (displaySize + 1) * 35;
       	spacing = ScreenUtil.dotsToPixels(likesWidth / displaySize) - defaultSpacing;
        }
        
        views = new ArrayList<>(displaySize);
        LinearLayout likesView = (LinearLayout) findViewById(R.id.feed_post_likes_linear);
        
        for (int i = 0; i < displaySize; i++)
        {
        	UserLikeView userLikeView = new UserLikeView(getContext());
        	userLikeView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.dotsToPixels(40),ScreenUtil.dotsToPixels(35)));
        	views.add(userLikeView);
        	likesView.addView(userLikeView);
        }
        
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ScreenUtil.dotsToPixels(35),ScreenUtil.dotsToPixels(35));
        buttonLayout.leftMargin = spacing;
        countButton = new Button(getContext());
        countButton.setLayoutParams(buttonLayout);
        countButton.setGravity(Gravity.CENTER);
        countButton.setPadding(0, 0, 0, 0);
        countButton.setBackgroundResource(R.drawable.grey_circle);
        countButton.setTextAppearance(getContext(), R.style.FeedMoreVotesCountText);
		CalligraphyUtils.applyFontToTextView(getContext(), countButton, "fonts/Forza-Book.otf");
		
        countButton.setOnClickListener(this);
        countButton.setFocusable(false);
        likesView.addView(countButton);
	}

	public void setPost(NewsFeedPost post, boolean isPad)
	{
		this.post = post;

		// Likes and dislikes both count as voters, while the avatars come only from the loaded
		// likes list.
		int totalVoters = this.post.likesCount + this.post.dislikesCount;

        for (int i = 0; i < displaySize; i++)
        {
        	if(i >= this.post.likes.allItems.size()){
        		views.get(i).setVisibility(GONE);
        	}
        	else{
        		views.get(i).setVisibility(VISIBLE);  
        		views.get(i).setLike(this.post.likes.allItems.get(i));
        		LinearLayout.LayoutParams internalLayout = (LinearLayout.LayoutParams) views.get(i).getLayoutParams();
        		// The first avatar has no left margin. The others use the wider computed spacing
        		// only when the count button is shown, otherwise the 5-dot default.
        		if (i == 0)
        		{
        			internalLayout.leftMargin = 0;
        		}
        		else if (totalVoters > displaySize)
        		{
        			internalLayout.leftMargin = spacing;
        		}
        		else
        		{
        			internalLayout.leftMargin = defaultSpacing;
        		}
        	}
        }

		if (totalVoters > displaySize) {

			// The button counts voters beyond the visible slots: with 10 voters and 6 slots it
			// formats 4.
			countButton.setText("" + StringUtil.fuzzyStringForCount(totalVoters - displaySize));
			countButton.setVisibility(VISIBLE);
		} else {
			countButton.setVisibility(GONE);
		}

		// When comments follow, a flat grey background is used; otherwise the bottom background
		// drawable is used instead.
		if (post.hasComments()) {
			setBackgroundColor(getResources().getColor(R.color.background_grey));
		} else {
			setBackgroundResource(R.drawable.feed_post_background_bottom);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == countButton)
		{
			UsersVotedFragment.show(post);
		}
	}
}
