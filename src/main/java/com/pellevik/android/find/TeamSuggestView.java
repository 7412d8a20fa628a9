package com.pellevik.android.find;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.webservice.teams.Team;

/**
 * Header for a suggestion list. A null team shows the top Pellevik placeholder and text instead of
 * a team.
 */
public class TeamSuggestView extends RelativeLayout {

    private TextView nameView;
    private TextView bylineView;

    private SimpleDraweeView imageView;

    private Team team;

    public TeamSuggestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        nameView = (TextView) findViewById(R.id.name);
        bylineView = (TextView) findViewById(R.id.byline);
        imageView = (SimpleDraweeView) findViewById(R.id.image);
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
        if (this.team != null) {
            // The placeholder is cleared so a view that earlier showed top Pellevik does not
            // display that icon while the team image loads.
            imageView.getHierarchy().setPlaceholderImage(null);
            imageView.setImageURI(Uri.parse(this.team.imageUrl));
            bylineView.setText("Since you like...");
            nameView.setText(this.team.name);
        } else {
            imageView.getHierarchy().setPlaceholderImage(R.drawable.invite_icon_topfancred);
            // A null URI drops any earlier team image, leaving only the placeholder.
            imageView.setImageURI((String) null);
            imageView.setVisibility(VISIBLE);
            bylineView.setText("Top Pellevik");
            nameView.setText("Leaderboard");
        }
    }

}
