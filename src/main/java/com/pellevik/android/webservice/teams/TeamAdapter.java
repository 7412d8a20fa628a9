/*
 * Works like the tag list adapter, but its cursors come from the team tag database returned by
 * AppSettings.getTeamTagDb(), and its rows are mapped by TeamTagDb.getTeamFromCursor. Each id
 * setter and bringTagIdsToTop swaps the cursor with changeCursor, which closes the previous one,
 * and filtering runs through that database's query provider. Rows are TeamView items whose image
 * button is wired to this adapter. A click passes the button's Team to the optional listener,
 * which also picks each row's icon; without it, every row shows the id from setImageButton.
 */
package com.pellevik.android.webservice.teams;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.follow.TeamView;

public class TeamAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * Gives the owner a per-team icon choice and the button click; when set, it overrides
     * mImageButtonId.
     */
    public interface TeamAdapterListener {
        int getImageButtonId(Team team);

        void onButtonClick(Team team);
    }


    @Deprecated
    public TeamAdapter() {
        // Takes its Context from MainActivity's static getter instead of from the caller.
        this(MainActivity.getContext());
    }


    public TeamAdapter(Context context) {
        this(context, AppSettings.getInstance().getTeamTagDb().getCursor());
    }


    public TeamAdapter(Context context, Cursor c) {
        // autoRequery is false, so the cursor is only replaced through changeCursor or filtering;
        // CursorAdapter needs an _id column in each cursor.
        super(context, c, false);
        setFilterQueryProvider(AppSettings.getInstance().getTeamTagDb().getFilterQueryProvider());
        mLayoutInflater = LayoutInflater.from(context);
    }


    public void setTagIds(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTeamTagDb().getCursorWithTagIds(ids);
        changeCursor(cursor);
    }


    public void setTeamIds(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTeamTagDb().getCursorWithTeamIds(ids);
        changeCursor(cursor);
    }


    public void bringTagIdsToTop(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTeamTagDb().getCursorWithWeightedTagIds(ids);
        changeCursor(cursor);
    }


    public void setTeamAdapterListener(TeamAdapterListener listener) {
        mListener = listener;
    }


    public void setImageButton(int imageButtonId) {
        mImageButtonId = imageButtonId;
    }


    public Team getTeam(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Each call maps the row again, giving a new Team object.
        return TeamTagDb.getTeamFromCursor(cursor);
    }


    public boolean isEmpty() {
        return getCount() == 0;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.team_item, parent, false);

        TeamView teamView = (TeamView) view;
        teamView.getImageButton().setOnClickListener(this);
        bindView(view, context, cursor);
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A view that is not a TeamView is left untouched.
        if (view instanceof TeamView) {
            Team team = TeamTagDb.getTeamFromCursor(cursor);
            TeamView teamView = (TeamView) view;

            teamView.setTeam(team);
            ImageButton imageButton = teamView.getImageButton();
            if (mListener != null) {
                imageButton.setImageResource(mListener.getImageButtonId(team));
            } else {
                imageButton.setImageResource(mImageButtonId);
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // Expects the clicked button's view tag to hold its Team; a null tag means no
            // callback.
            Team team = (Team) view.getTag();
            if (team != null) {
                mListener.onButtonClick(team);
            }
        }
    }

    private final LayoutInflater mLayoutInflater;
    private TeamAdapterListener mListener;
    private int mImageButtonId;
}
