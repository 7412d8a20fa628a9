/*
 * Screen for searching teams and following or unfollowing them, with a cap on how many a user may
 * follow. Search text goes to the TagAdapter's filter on each change, and the adapter calls back
 * into this fragment for each row's button image and for button taps. A tap on a row or on its
 * button goes to onButtonClick, which asks to confirm removal for a followed team, shows a limit
 * alert when the cap is reached, or else follows the team. Follow and unfollow share one waiting
 * dialog and refresh the list when the request answers.
 */
package com.pellevik.android.follow;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.AnimationUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.tags.TagAdapter;
import com.pellevik.android.webservice.teams.Team;

public class TeamsAddFragment extends ListFragment implements NavigationBarInfo.Provider, TagAdapter.TeamAdapterListener{

    private SearchView searchView;

    private TagAdapter adapter;
    /**
     * Cap read from an integer resource in onCreateView; it must be set before any tap reaches
     * onButtonClick.
     */
    private int maxTeams;

    /**
     * Created on first use and reused for every follow or unfollow request.
     */
    private ProgressDialog waitingDialog;
    /**
     * Limit alert built once, so its text keeps the maxTeams value from that first build.
     */
    private AlertDialog alertDialog;

    public static void show() {
        TeamsAddFragment teamsAddFragment = new TeamsAddFragment();

        // The "addteam" tag is what the Done button pops back to.
        MainActivity.getInstance().showFragment(teamsAddFragment, true, "addteam", true);
    }

    public TeamsAddFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        maxTeams = getResources().getInteger(R.integer.max_count_of_followed_teams);

        View v = inflater.inflate(R.layout.list_with_search_view, container, false);

        LoadingUtil.hideLoading(v);

        searchView = (SearchView) v.findViewById(R.id.search_view);
        searchView.setQueryHint("Search for teams");
        // Both callbacks filter, so results narrow with each keystroke; the adapter field is read
        // when a callback fires, which is after it is assigned below.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);

                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);

                return true;
            }
        });

        adapter = new TagAdapter(getActivity());
        adapter.setTeamAdapterListener(this);

        setListAdapter(adapter);

        return v;
    }

    /**
     * A row tap acts the same as a tap on that row's button.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Team team = adapter.getTeam(position);
        if (team != null)
            onButtonClick(team);
    }

    /**
     * Examples with maxTeams 5: a followed team asks to confirm removal whatever the count; an
     * unfollowed team with 5 allegiances shows the limit alert; with 4 allegiances it is followed.
     * Followed status comes from getAllegianceTeams, while the count comes from allegiances.
     */
    @Override
    public void onButtonClick(Team team) {

        if(team != null) {

            if (AppSettings.getInstance().currentUser.getAllegianceTeams().contains(team)) {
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

            } else if (AppSettings.getInstance().currentUser.allegiances.size() >= maxTeams) {
                alertTeamsLimitation();
            } else {
                addTeam(team);
            }

        }

    }


    /**
     * On success notifyDataSetChanged makes rows ask getImageButtonId again, so the team's button
     * switches to the following image, and the confirmation overlay plays over this fragment's
     * root view. Failure only hides the dialog and shows an alert.
     */
    private void addTeam(Team team) {
        showWaitingDialog();

        team.follow(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject obj) {
                hideWaitingDialog();
                adapter.notifyDataSetChanged();

                // analytics
                Analytics.addsTeams();

                AnimationUtil.animateOverlayImage(R.drawable.teams_teams_added_confirmation, (ViewGroup) getView());
            }

            @Override
            public void onFail(CoreObject obj, boolean isTimeout) {
                hideWaitingDialog();
                AlertUtil.show("Something went wrong.", "Unable to add team, please try again.");
            }
        });
    }

    /**
     * Same flow as addTeam without analytics or overlay; after the refresh the row asks
     * getImageButtonId again for its button image.
     */
    private void removeTeam(Team team) {
        showWaitingDialog();
        team.unfollow(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject obj) {
                hideWaitingDialog();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(CoreObject obj, boolean isTimeout) {
                hideWaitingDialog();
                AlertUtil.show("Something went wrong.", "Unable to remove team, please try again.");
            }
        });
    }

    /**
     * Dismisses both dialogs so neither outlives the view, and detaches the adapter's cursor by
     * passing null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchView.clearFocus();

        hideWaitingDialog();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        adapter.changeCursor(null);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Done pops back to the "addteam" entry, leaving this screen.
        return new NavigationBarInfo() {

            @Override
            public String getTitle() {
                return "I'M ALSO A FAN OF";
            }

            @Override
            public String getRightButtonText() {
                return "Done";
            }

            @Override
            public boolean handleRightClick() {
                MainActivity.getInstance().pop("addteam");
                return true;
            }

            @Override
            public int getMidLeftButtonImage() {
                return -1;
            }

            @Override
            public String getLeftButtonText() {
                return "Cancel";
            }
        };
    }

    /**
     * Chosen per row whenever the adapter draws it, so each refresh reflects the current
     * allegiances.
     */
    @Override
    public int getImageButtonId(Team team) {
        if (AppSettings.getInstance().currentUser.getAllegianceTeams().contains(team)) {
            return R.drawable.teams_following_button;
        } else {
            return R.drawable.teams_add_button;
        }
    }

    /**
     * The waiting message is read from a string resource only when the dialog is first built.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(getActivity());
            String msg = getResources().getString(R.string.waiting);
            waitingDialog.setMessage(msg);
        }

        waitingDialog.show();
    }

    private void hideWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * The body is the max_teams_body string formatted with maxTeams.
     */
    private void alertTeamsLimitation() {
        if (alertDialog == null) {
            Resources resources = getResources();
            String msgTitle = resources.getString(R.string.max_people_title);
            String msgBody = resources.getString(R.string.max_teams_body, maxTeams);
            alertDialog = AlertUtil.createAlertDialog(getActivity(), msgTitle, msgBody);
        }
        alertDialog.show();
    }
}
