/*
 * Lists the teams the current user follows. After the view exists it loads the user's allegiances,
 * then builds a TagAdapter over a tag database cursor for those tag ids; until that load succeeds
 * the adapter is null and the list shows nothing. Tapping a row opens that team's feed, the row
 * button asks to confirm removal, and the left navigation button opens the add-team screen.
 */
package com.pellevik.android.follow;

import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.feed.TeamFeedFragment;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.tags.TagAdapter;
import com.pellevik.android.webservice.teams.Team;

public class TeamsFragment extends ListFragment implements NavigationBarInfo.Provider, TagAdapter.TeamAdapterListener {

    private TagAdapter adapter;

    public static void show() {
        TeamsFragment teamsFragment = new TeamsFragment();

        // Registered under the "allegiances" tag.
        MainActivity.getInstance().showFragment(teamsFragment, true, "allegiances", true);
    }

    public TeamsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container holds before inflating.
        container.removeAllViews();

        return inflater.inflate(R.layout.list_no_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Failure leaves the list without an adapter; nothing is retried or shown.
        AppSettings.getInstance().currentUser.loadAllegiances(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject obj) {
                // Tag ids are read after loading, so the cursor reflects the allegiances just
                // loaded.
                String[] tagIds = AppSettings.getInstance().currentUser.getAllegianceTagIds();
                Cursor cursor = AppSettings.getInstance().getTagDb().getCursorWithTagIds(tagIds);

                adapter = new TagAdapter(getActivity(), cursor);

                adapter.setTeamAdapterListener(TeamsFragment.this);

                setListAdapter(adapter);

            }

            @Override
            public void onFail(CoreObject obj, boolean isTimeout) {

            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the view goes away before the allegiance load succeeded.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter is set only after the load, and rows exist only once it is set.
        Team team = adapter.getTeam(position);

        if (team != null) {
            TeamFeedFragment.show(team);
        }

    }

    /**
     * No waiting dialog here; on success the adapter is given the user's tag ids read again after
     * the unfollow.
     */
    private void removeTeam(Team team) {
        team.unfollow(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject obj) {
                adapter.setTagIds(AppSettings.getInstance().currentUser.getAllegianceTagIds());
            }

            @Override
            public void onFail(CoreObject obj, boolean isTimeout) {
                AlertUtil.show("Something went wrong.", "Unable to remove team, please try again.");
            }
        });
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {

            @Override
            public String getTitle() {
                return "I'M A FAN OF…";
            }

            @Override
            public String getRightButtonText() {
                return "Done";
            }

            // Image for the left button, whose click opens TeamsAddFragment.
            @Override
            public int getLeftButtonImage() {
                return R.drawable.teams_add_feed_button;
            }

            // Done goes back rather than popping a tagged entry.
            @Override
            public boolean handleRightClick() {
                MainActivity.getInstance().goBack();

                return true;
            }

            @Override
            public boolean handleLeftClick() {
                TeamsAddFragment.show();
                return true;
            }
        };
    }

    /**
     * Every row is a followed team, so the button only offers removal, after confirmation; Cancel
     * just dismisses.
     */
    @Override
    public void onButtonClick(final Team team) {
        if (team != null) {
            AlertUtil.show("Remove team?",
                    "Remove " + team.name + " from your teams?",
                    "Remove",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeTeam(team);
                            dialog.dismiss();
                        }
                    }, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Same remove image on every row, matching onButtonClick.
     */
    @Override
    public int getImageButtonId(Team team) {
        return R.drawable.teams_remove_button;
    }
}
