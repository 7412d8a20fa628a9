/*
 * Binds one Team to a list row: setTeam stores the team, shows its logo from imageUrl and its
 * name, and tags the row's image button with the same team. onFinishInflate must run before
 * setTeam, since setTeam uses the child views it looks up.
 */
package com.pellevik.android.follow;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.webservice.teams.Team;

public class TeamView extends RelativeLayout {

    private Team team;

    private TextView nameView;
    private SimpleDraweeView logoView;
    private ImageButton buttonView;

    public TeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        nameView = (TextView) findViewById(R.id.name);
        logoView = (SimpleDraweeView) findViewById(R.id.logo);

        // The logo never takes focus.
        logoView.setFocusable(false);

        buttonView = (ImageButton) findViewById(R.id.button);
    }

    public Team getTeam() {
        return team;
    }

    public ImageButton getImageButton() {
        return buttonView;
    }

    public void setTeam(Team team) {
        this.team = team;

        if(this.team != null) {
            logoView.setImageURI(Uri.parse(this.team.imageUrl));
            nameView.setText(this.team.name);
        } else {
            logoView.setImageURI((String) null);
        }

        // The tag carries the team, or null, so a click handler on the button can tell which row's
        // team it belongs to.
        buttonView.setTag(team);
    }

}
