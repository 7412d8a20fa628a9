/*
 * Shows rows from the app's tag database as TeamView items, one Team per cursor row. Each query
 * setter swaps in a new cursor with changeCursor, which closes the old one, and typed filtering
 * runs through the database's FilterQueryProvider. The adapter is the click listener for every
 * row's image button. It reads the clicked button's tag as a Team and passes it to the optional
 * listener, which also picks each row's icon; without a listener, every row uses the id from
 * setImageButton.
 */
package com.pellevik.android.webservice.tags;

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
import com.pellevik.android.webservice.teams.Team;

@SuppressWarnings("deprecation")
public class TagAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * Lets the owner choose a button icon per team and handle button clicks; when set, it
     * overrides the id from setImageButton.
     */
    public interface TeamAdapterListener {
        int getImageButtonId(Team team);

        void onButtonClick(Team team);
    }


    @Deprecated
    public TagAdapter() {
        this(MainActivity.getContext());
    }


    public TagAdapter(Context context) {
        this(context, AppSettings.getInstance().getTagDb().getCursor());
    }


    public TagAdapter(Context context, Cursor c) {
        // autoRequery is false, so the adapter never re-runs the cursor's query by itself;
        // CursorAdapter also needs an _id column in every cursor it gets.
        super(context, c, false);
        setFilterQueryProvider(AppSettings.getInstance().getTagDb().getFilterQueryProvider());
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setTagIds(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTagDb().getCursorWithTagIds(ids);
        changeCursor(cursor);
    }

    public void setTeamIds(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTagDb().getCursorWithTeamIds(ids);
        changeCursor(cursor);
    }


    public void bringTagIdsToTop(String[] ids) {
        Cursor cursor = AppSettings.getInstance().getTagDb().getCursorWithWeightedTagIds(ids);
        changeCursor(cursor);
    }


    public void setTeamAdapterListener(TeamAdapterListener listener) {
        mListener = listener;
    }


    public void setImageButton(int imageButtonId) {
        mImageButtonId = imageButtonId;
    }


    /**
     * Builds a new Team from the row at position on each call, so changes to the returned object
     * are not kept by the adapter.
     */
    public Team getTeam(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return TagDb.getTeamFromCursor(cursor);
    }


    public boolean isEmpty() {
        return getCount() == 0;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.team_item, parent, false);

        TeamView teamView = (TeamView) view;
        // One listener, the adapter itself, serves every row; the row is told apart later by the
        // button's tag.
        teamView.getImageButton().setOnClickListener(this);
        bindView(view, context, cursor);
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view instanceof TeamView) {
            Team team = TagDb.getTeamFromCursor(cursor);
            TeamView teamView = (TeamView) view;

            teamView.setTeam(team);
            ImageButton imageButton = teamView.getImageButton();
            // The listener's choice wins per team; otherwise all rows share mImageButtonId, which
            // stays 0 until setImageButton is called.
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
            // Relies on the clicked button carrying its Team as the view tag; a click whose tag is
            // null is dropped.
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
