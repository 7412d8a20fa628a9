/*
 * Shows up to four team tags for a post as buttons from the inflated layout, and opens that team's
 * feed when one is tapped. setPost stores each Team on its button as the view tag, and onClick
 * reads it back, so each button stays paired with its team across rebinds. While attached, the
 * view is registered with the main activity's horizontal scroll views and removed again on detach.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.feed.TeamFeedFragment;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.List;

public class PostTagsView extends RelativeLayout implements View.OnClickListener {
    private NewsFeedPost post;
    private List<Button> tagViews;

    public PostTagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The layout must contain all four ids; setPost and the loop below index the buttons 0 to
        // 3.
        tagViews = new ArrayList<Button>(4);

        tagViews.add((Button) findViewById(R.id.tag_1));
        tagViews.add((Button) findViewById(R.id.tag_2));
        tagViews.add((Button) findViewById(R.id.tag_3));
        tagViews.add((Button) findViewById(R.id.tag_4));

        for (int i = 0; i < 4; i++) {
            tagViews.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on every attach. The matching removal is in onDetachedFromWindow.
        MainActivity.getInstance().addHorizontalScrollView(this);
    }

    public void setPost(NewsFeedPost post, boolean allComments) {
        this.post = post;
        for (int i = 0; i < 4; i++) {
            Button tagButton = tagViews.get(i);
            
            // Teams past the fourth are not shown, and unused buttons are set GONE. For teams "A"
            // and "B", the buttons read "A," and "B" and buttons three and four are hidden.
            if (this.post.teams.size() > i) {
                Team team = this.post.teams.get(i);
                tagButton.setVisibility(View.VISIBLE);
                tagButton.setTag(team);

                if (this.post.teams.size() - 1 == i) {
                    tagButton.setText(team.name);
                } else {
                    tagButton.setText(team.name + ",");
                }
            } else {
                tagButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        MainActivity.getInstance().removeHorizontalScrollView(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A tap on a button whose tag is not a Team does nothing.
        if (tag != null) {
            if (tag instanceof Team) {
                TeamFeedFragment.show((Team) tag);
            }
        }
    }
}
