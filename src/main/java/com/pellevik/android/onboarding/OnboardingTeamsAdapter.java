/*
 * Fills the team list from TeamTagDb rows, showing each team's name in upper case on its primary
 * color. The starting cursor and the filter query provider both come from AppSettings' TeamTagDb,
 * so search filtering queries that database. getTeam maps a list position back to a Team through
 * the same cursor conversion that bindView uses.
 */
package com.pellevik.android.onboarding;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.teams.TeamTagDb;

class OnboardingTeamsAdapter extends CursorAdapter {
    OnboardingTeamsAdapter(Context context) {
        // autoRequery is false, so the cursor is not refreshed on data changes. New rows arrive
        // only through changeCursor.
        super(context, AppSettings.getInstance().getTeamTagDb().getCursor(), false);
        setFilterQueryProvider(AppSettings.getInstance().getTeamTagDb().getFilterQueryProvider());
    }

    @Override
    public boolean isEmpty() {
        // The result depends only on the row count. CursorAdapter reports 0 when it has no cursor,
        // so a missing cursor also counts as empty.
        return getCount() == 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.onboarding_team_item, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Team team = TeamTagDb.getTeamFromCursor(cursor);
        TextView nameDisplay = (TextView) view.findViewById(R.id.name);
        // If the layout has no name view, or the cursor row yields no team, the row is left as
        // inflated.
        if (nameDisplay != null && team != null) {
            nameDisplay.setBackgroundColor(team.primaryColor);
            nameDisplay.setText(team.name.toUpperCase());
        }
    }

    public Team getTeam(int position) {
        // getItem moves the cursor to the position and returns it, so the team is read from that
        // row.
        Cursor cursor = (Cursor)getItem(position);
        return TeamTagDb.getTeamFromCursor(cursor);
    }
 }
