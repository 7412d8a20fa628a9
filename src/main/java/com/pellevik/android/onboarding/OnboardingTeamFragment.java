/*
 * Lets the user pick a favorite team from a searchable list during onboarding. A cursor adapter
 * backs the list. If it has no rows when the view is created, the teams are refreshed through
 * AppSettings and a fresh TeamTagDb cursor replaces the adapter's. Search text is lowercased and
 * run through the adapter's filter. Tapping a row sends an allegiance request for that team. Any
 * reply that reaches onSuccess opens OnboardingOptionsFragment with the team's details, and a
 * failure hides the loading view and shows the no-web alert. Subscriptions made here are collected
 * so they can be unsubscribed when the view is destroyed.
 */
package com.pellevik.android.onboarding;

import android.app.ListFragment;
import android.database.Cursor;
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
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.teams.TeamTagDb;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class OnboardingTeamFragment extends ListFragment implements NavigationBarInfo.Provider {
    public static final String FRAG_NAME = "onboarding-team";

    private SearchView searchView;
    private OnboardingTeamsAdapter adapter;
    private Team lastTeamSelected;

    private CompositeSubscription compositeSubscription;

    public OnboardingTeamFragment() {
    }

    public static void show() {
        OnboardingTeamFragment onboardingTeamFragment = new OnboardingTeamFragment();
        MainActivity.getInstance().showFragment(onboardingTeamFragment, true, OnboardingTeamFragment.FRAG_NAME, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        // A new CompositeSubscription is made for each view. An unsubscribed CompositeSubscription
        // immediately unsubscribes anything added to it later, so the one cleared in onDestroyView
        // cannot be reused.
        compositeSubscription = new CompositeSubscription();

        View view = inflater.inflate(R.layout.onboarding_team, container, false);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setQueryHint("What's your favorite team?");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitted and typed text take the same lowercased path through the adapter's
                // Filter, which runs the filter query provider off the UI thread.
                adapter.getFilter().filter(query.toLowerCase());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText.toLowerCase());
                return true;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter lives on the fragment instance, so when the view is rebuilt from the back
        // stack it is reused and its rows are kept.
        if (adapter == null) {
            adapter = new OnboardingTeamsAdapter(getActivity());
            setListAdapter(adapter);
        }

        // The teams are fetched only when the adapter has no rows, which avoids a reload when the
        // list is already filled.
        if (adapter.isEmpty()) {
            showTeamLoading();
            Subscription subscription = AppSettings.getInstance().refreshTeams()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        hideTeamLoading();

                        // The database is opened with the application context. changeCursor swaps
                        // in the new cursor and closes the old one.
                        TeamTagDb teamTagDb = new TeamTagDb(getActivity().getApplicationContext());
                        Cursor cursor = teamTagDb.getCursor();
                        adapter.changeCursor(cursor);
                    }, throwable -> {
                        hideTeamLoading();
                        DebugUtil.logError(throwable);
                        AlertUtil.show("Error", "Team loading failed");
                    });
            // The subscription is stored so onDestroyView can cancel it, and its callbacks then
            // stop reaching a view that is gone.
            compositeSubscription.add(subscription);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's current cursor, which is the filtered one while a
        // search is active.
        lastTeamSelected = adapter.getTeam(position);
        followTeam();
    }

    private void showTeamLoading() {
        // Both loading helpers check that the view exists. Showing loading also collapses the
        // search field.
        if (getView() != null) {
            searchView.setIconified(true);
            getView().findViewById(R.id.team_confirmation).setVisibility(View.VISIBLE);
        }
    }

    private void hideTeamLoading() {
        if (getView() != null) {
            getView().findViewById(R.id.team_confirmation).setVisibility(View.GONE);
        }
    }

    private void followTeam() {
        showTeamLoading();
        // The callback uses the team captured here, so a tap made before the reply arrives does
        // not change the team this callback handles.
        final Team team = lastTeamSelected;
        WebService.declareAllegiance(team.tagId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 records the analytics event and saves the allegiance locally.
                // Any other status that reaches onSuccess still opens the options screen.
                if (statusCode == 200) {
                    Analytics.addsTeams();
                    AppSettings.getInstance().currentUser.addAllegiance(team);
                    AppSettings.getInstance().saveCurrentUser();
                }

                OnboardingOptionsFragment onboardingOptionsFragment
                        = OnboardingOptionsFragment.newInstance(team.tagId,
                        team.name,
                        team.cheer,
                        team.primaryColor);

                MainActivity.getInstance().showFragment(onboardingOptionsFragment, true, OnboardingOptionsFragment.TAG, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                teamFollowFailed();
            }
        });
    }

    private void teamFollowFailed() {
        hideTeamLoading();
        WebService.showNoWebAlert(true);
    }

    /**
     * The left button has blank text and its click is consumed with no action.
     */
    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override public String getTitle() { return "I AM A FAN OF"; }

            @Override public String getLeftButtonText() { return ""; }

            @Override
            public boolean handleLeftClick() {
                return true;
            }
        };
    }
}
