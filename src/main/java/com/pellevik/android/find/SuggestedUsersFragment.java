/*
 * Loads suggested users, either the top leaderboard when no team is set or the users suggested for
 * one team's tag, and shows them in a CrewAdapter list under a heading label. The static show
 * methods set the team and hand the fragment to MainActivity; onCreateView creates the
 * subscription holder, and onViewCreated builds the list and starts refresh. Each load is an Rx
 * chain that checks the response, turns users into Crew items and zips them with the current
 * following and blocking id sets to mark each item. It then updates the adapter and label on the
 * main thread. Following a user shows a modal dialog and then reloads; onDestroyView cancels
 * pending subscriptions and closes the dialog.
 */
package com.pellevik.android.find;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.model.UserResponse;
import com.pellevik.android.webservice.model.UsersListResponse;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Lists suggested users for one team's tag or, when team is null, the top Pellevik leaderboard.
 */
public class SuggestedUsersFragment extends Fragment implements NavigationBarInfo.Provider, CrewAdapter.OnCrewOperationsListener {

    /**
     * Set only by the show methods before the fragment is displayed; refresh reads it on every
     * load to pick the endpoint, and the team chain's success callback reads it for the heading.
     */
    private Team team;

    private RecyclerView recyclerView;
    private TextView labelText;

    private CrewAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Holds every load and follow subscription so onDestroyView can cancel them together; it is
     * created in onCreateView, before onViewCreated starts the first load that adds to it.
     */
    private CompositeSubscription compositeSubscription;

    /**
     * A null team gives the top Pellevik list.
     */
    public static void show(Team team) {
        SuggestedUsersFragment fragment = new SuggestedUsersFragment();
        fragment.team = team;
        MainActivity.getInstance().showFragment(fragment, true, "find-users", true);
    }

    /**
     * A tag id of -1 leaves team null, which makes refresh load the top Pellevik list instead.
     */
    public static void show(AllegianceTag tag) {
        SuggestedUsersFragment fragment = new SuggestedUsersFragment();
        if (tag.id != -1) {
            Team team = new Team();
            team.tagId = tag.id;
            team.name = tag.name;
            fragment.team = team;
        }
        MainActivity.getInstance().showFragment(fragment, true, "find-users", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any views already in the container are removed before this layout is inflated; the
        // inflated view is returned unattached because attachToRoot is false.
        container.removeAllViews();
        // A new composite is needed for each view because RxJava unsubscribes at once anything
        // added to a composite that was already unsubscribed, as the previous one is in
        // onDestroyView.
        compositeSubscription = new CompositeSubscription();
        return inflater.inflate(R.layout.recycler_with_loading_label, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CrewAdapter(getActivity(), 6);
        // Follow taps in the list call back into onFollowCrew.
        adapter.setOnCrewOperationsListener(this);
        recyclerView.setAdapter(adapter);

        labelText = (TextView) view.findViewById(R.id.label);

        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The guard skips the call when no composite exists or it was already cancelled.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
        // The waiting dialog is closed too, so a follow still in progress does not leave it open
        // after the view is gone.
        hideWaitingDialog();
    }

    private void init() {
        refresh();
    }

    private void refresh() {
        // A null team means the leaderboard endpoint; any team, including one built from a tag,
        // uses the tag endpoint.
        if (team == null) {
            getTopPellevik();
        } else {
            getSuggestionsForTeam();
        }
    }

    private void getTopPellevik() {
        // The loading indicator shown here is hidden in both the success and the error callback of
        // the chain.
        LoadingUtil.showLoading(getView());
        String url = WebService.getDefaultEndpoint("/v1/options/suggestions/topfancred");
        Subscription subscription = UserOperations.getInstance().api().getTopPellevik(url)
                .filter(new Func1<ApiResponse<List<UserResponse>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<UserResponse>> listApiResponse) {
                        // Throwing instead of returning false sends a missing response or data
                        // list to the error callback, which logs it, hides loading and shows the
                        // empty label.
                        if (listApiResponse == null || listApiResponse.data == null) {
                            throw new RuntimeException("error response");
                        }
                        return true;
                    }
                })
                .flatMap(new Func1<ApiResponse<List<UserResponse>>, Observable<UserResponse>>() {
                    @Override
                    public Observable<UserResponse> call(ApiResponse<List<UserResponse>> listApiResponse) {
                        // Splits the list into single users so that null entries can be dropped
                        // and each user converted; toList gathers them back into one list, which
                        // is empty when data is empty.
                        return Observable.from(listApiResponse.data);
                    }
                })
                .filter(new Func1<UserResponse, Boolean>() {
                    @Override
                    public Boolean call(UserResponse user) {
                        // Null entries are dropped so Crew.convertFrom never receives null.
                        if (user == null) {
                            return false;
                        }
                        return true;
                    }
                })
                .map(new Func1<UserResponse, Crew>() {
                    @Override
                    public Crew call(UserResponse user) {
                        return Crew.convertFrom(user);
                    }
                })
                .toList()
                .compose(new Observable.Transformer<List<Crew>, List<Crew>>() {
                    @Override
                    public Observable<List<Crew>> call(Observable<List<Crew>> listObservable) {
                        // zip combines the single user list with one following-id set and one
                        // blocking-id set. onErrorReturn turns a failed id lookup into an empty
                        // set, so the list still shows, with no one marked followed or blocked.
                        return Observable.zip(
                                listObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        DebugUtil.logError(throwable);
                                        return new HashSet<>();
                                    }
                                }),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        DebugUtil.logError(throwable);
                                        return new HashSet<>();
                                    }
                                }),
                                new Func3<List<Crew>, Set<String>, Set<String>, List<Crew>>() {
                                    @Override
                                    public List<Crew> call(List<Crew> crews, Set<String> strings, Set<String> strings2) {
                                        // Flags are set on the converted items in place, and the
                                        // same list is returned.
                                        for (Crew crew : crews) {
                                            String crewId = crew.id;
                                            // Following is checked before blocking, so an id in
                                            // both sets ends up followed and not blocked. For
                                            // example, id a with following {a} and blocking {a}
                                            // gives followed true and blocked false; an id in
                                            // neither set gives both false.
                                            if (strings.contains(crewId)) {
                                                crew.followed = true;
                                                crew.blocked = false;
                                            } else if (strings2.contains(crewId)) {
                                                crew.followed = false;
                                                crew.blocked = true;
                                            } else {
                                                crew.followed = false;
                                                crew.blocked = false;
                                            }
                                        }
                                        return crews;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Crew>>() {
                    @Override
                    public void call(List<Crew> crews) {
                        // Because of observeOn, this callback and the error callback run on the
                        // main thread, where they touch views and the adapter; subscribeOn puts
                        // the request and the mapping on an IO thread.
                        LoadingUtil.hideLoading(getView());
                        adapter.swapItems(crews, null);
                        // An empty list from a successful response gets the same label as the
                        // error path.
                        if (crews.isEmpty()) {
                            labelText.setText("No Suggestions Found");
                        } else {
                            labelText.setText("Top Pellevik Leaderboard");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error from the request, the null check or the conversion lands here;
                        // the adapter is not touched, so earlier items stay visible.
                        DebugUtil.logError(throwable);
                        LoadingUtil.hideLoading(getView());
                        labelText.setText("No Suggestions Found");
                    }
                });
        // Registered so that onDestroyView can cancel the request if the view goes away before it
        // finishes.
        compositeSubscription.add(subscription);
    }

    private void getSuggestionsForTeam() {
        LoadingUtil.showLoading(getView());
        // The team's tag id is appended to the path, so a fragment opened from a tag asks for
        // suggestions for that tag id.
        String url = WebService.getDefaultEndpoint("/v2/options/suggestions/tag/" + team.tagId);
        Subscription subscription = UserOperations.getInstance().api().getSuggestedUsersByTagId(url)
                .filter(new Func1<ApiResponse<UsersListResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<UsersListResponse> usersListResponseApiResponse) {
                        if (usersListResponseApiResponse == null || usersListResponseApiResponse.data == null) {
                            throw new RuntimeException("error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<UsersListResponse>, UsersListResponse>() {
                    @Override
                    public UsersListResponse call(ApiResponse<UsersListResponse> usersListResponseApiResponse) {
                        // Only the data body continues down the chain; the null check above
                        // guarantees it is present.
                        return usersListResponseApiResponse.data;
                    }
                })
                .compose(new Observable.Transformer<UsersListResponse, List<Crew>>() {
                    @Override
                    public Observable<List<Crew>> call(Observable<UsersListResponse> usersListResponseObservable) {
                        return Observable.zip(
                                usersListResponseObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        DebugUtil.logError(throwable);
                                        return new HashSet<>();
                                    }
                                }),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        DebugUtil.logError(throwable);
                                        return new HashSet<>();
                                    }
                                }),
                                new Func3<UsersListResponse, Set<String>, Set<String>, List<Crew>>() {
                                    @Override
                                    public List<Crew> call(UsersListResponse usersListResponse, Set<String> strings, Set<String> strings2) {
                                        // Only the first non-empty list among tagBrands, tagUsers
                                        // and users is used, in that order. For example, tagBrands
                                        // with 2 users and users with 5 gives 2 items; if all
                                        // three are null or empty, the result is an empty list and
                                        // the No Suggestions Found label.
                                        List<Crew> crews = new ArrayList<>();
                                        if (usersListResponse.tagBrands() != null && !usersListResponse.tagBrands().isEmpty()) {
                                            for (UserResponse user : usersListResponse.tagBrands()) {
                                                Crew crew = Crew.convertFrom(user);
                                                String crewId = crew.id;
                                                // This uses the same precedence as the leaderboard
                                                // chain: following wins over blocking.
                                                if (strings.contains(crewId)) {
                                                    crew.followed = true;
                                                    crew.blocked = false;
                                                } else if (strings2.contains(crewId)) {
                                                    crew.followed = false;
                                                    crew.blocked = true;
                                                } else {
                                                    crew.followed = false;
                                                    crew.blocked = false;
                                                }
                                                crews.add(crew);
                                            }
                                        } else if (usersListResponse.tagUsers() != null && !usersListResponse.tagUsers().isEmpty()) {
                                            for (UserResponse user : usersListResponse.tagUsers()) {
                                                Crew crew = Crew.convertFrom(user);
                                                String crewId = crew.id;
                                                if (strings.contains(crewId)) {
                                                    crew.followed = true;
                                                    crew.blocked = false;
                                                } else if (strings2.contains(crewId)) {
                                                    crew.followed = false;
                                                    crew.blocked = true;
                                                } else {
                                                    crew.followed = false;
                                                    crew.blocked = false;
                                                }
                                                crews.add(crew);
                                            }
                                        } else if (usersListResponse.users() != null && !usersListResponse.users().isEmpty()) {
                                            for (UserResponse user : usersListResponse.users()) {
                                                Crew crew = Crew.convertFrom(user);
                                                String crewId = crew.id;
                                                if (strings.contains(crewId)) {
                                                    crew.followed = true;
                                                    crew.blocked = false;
                                                } else if (strings2.contains(crewId)) {
                                                    crew.followed = false;
                                                    crew.blocked = true;
                                                } else {
                                                    crew.followed = false;
                                                    crew.blocked = false;
                                                }
                                                crews.add(crew);
                                            }
                                        }
                                        return crews;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Crew>>() {
                    @Override
                    public void call(List<Crew> crews) {
                        // This also runs on the main thread through observeOn, like the
                        // leaderboard callback.
                        LoadingUtil.hideLoading(getView());
                        adapter.swapItems(crews, null);
                        if (crews.isEmpty()) {
                            labelText.setText("No Suggestions Found");
                        } else {
                            // The heading names the team whose tag produced the list.
                            labelText.setText("Since you liked " + team.name);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Error handling matches the leaderboard chain, so a failing tag request
                        // leaves the previous items in place and shows the empty label.
                        LoadingUtil.hideLoading(getView());
                        DebugUtil.logError(throwable);
                        labelText.setText("No Suggestions Found");
                    }
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // This is the title shown in the navigation bar while this fragment is displayed.
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "Suggestions";
            }
        };
    }

    @Override
    public void onFollowCrew(String crewId) {
        // The dialog is not cancelable, so the user waits until the follow request ends before
        // acting again.
        showWaitingDialog();
        // Only observeOn is applied, which moves both callbacks to the main thread, where they
        // touch the dialog and the list.
        Subscription subscription = CrewManager.getInstance().followCrew(crewId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
            @Override
            public void call() {
                hideWaitingDialog();
                // A successful follow reloads the whole list, so the followed flags come from
                // freshly fetched following ids instead of being changed locally.
                refresh();
                DebugUtil.log("follow user successfully");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // On failure the dialog closes and the error is logged; the list stays as it was.
                hideWaitingDialog();
                DebugUtil.logError(throwable);
            }
        });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onUnfollowCrew(String crewId) {

    }

    @Override
    public void onUnblockCrew(String crewId) {

    }

    @Override
    public void onRemoveSelf(View view) {
        // do nothing
    }

    private void showWaitingDialog() {
        // The dialog is built once on first use and reused for later follows.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Waiting...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideWaitingDialog() {
        // Checking for null and isShowing lets onDestroyView call this even when no follow was
        // ever started.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
