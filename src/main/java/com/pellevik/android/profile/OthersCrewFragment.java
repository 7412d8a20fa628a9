/*
 * Shows, in a paged RecyclerView, the users that another user follows, and lets the viewer follow
 * or unfollow them. onViewCreated wires the adapter and calls refreshCrewsList, which fetches the
 * "/v1/user/{userId}/followed" page and replaces the adapter's items. The adapter's load-more
 * callback runs loadMore, which fetches the page at nextUrl and appends it. Both pipelines
 * validate the response, convert each followed user to a Crew, and zip the page with the current
 * user's following and blocking id sets to set each Crew's flags before delivering on the main
 * thread. nextUrl is shared state that every successful page overwrites, and all requests go into
 * compositeSubscription, which onDestroyView unsubscribes.
 */
package com.pellevik.android.profile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.OnLoadMoreListener;
import com.pellevik.android.common.WrapContentLinearLayoutManager;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CrewResponse;
import com.pellevik.android.webservice.model.CrewsList;
import com.pellevik.android.webservice.model.UserResponse;

import java.util.HashSet;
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

public class OthersCrewFragment extends Fragment implements
        CrewAdapter.OnCrewOperationsListener {

    private RecyclerView recyclerView;
    private CrewAdapter crewsAdapter;

    /**
     * Created on first use by showWaitingDialog and reused for every later request, so at most one
     * dialog exists per fragment.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the "userId" argument in onCreateView and used only to build the first-page path;
     * it stays null when the fragment has no arguments.
     */
    private String userId;
    /**
     * Path of the next page, as given by the latest successful response's nextPagePath(); it is
     * written inside the mapping step, before the result reaches the main thread, and loadMore
     * stops while it is null.
     */
    private String nextUrl;
    /**
     * Holds every running request so that onDestroyView can cancel them together; in RxJava 1 a
     * subscription added to an already unsubscribed composite is unsubscribed at once.
     */
    private CompositeSubscription compositeSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh composite per view is needed because the one from the previous view was
        // unsubscribed in onDestroyView and would cancel anything added to it.
        compositeSubscription = new CompositeSubscription();
        Bundle arguments = getArguments();
        if (arguments != null) {
            userId = arguments.getString("userId");
        }
        View view = inflater.inflate(R.layout.fragment_profile_others_crew, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.crew_recycler);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        crewsAdapter = new CrewAdapter(getActivity(), 4);
        // Rows report follow, unfollow, unblock and remove actions back to this fragment through
        // the listener methods below.
        crewsAdapter.setOnCrewOperationsListener(this);
        recyclerView.setAdapter(crewsAdapter);
        // The adapter calls back into loadMore; that method returns at once while nextUrl is null,
        // so extra callbacks after the last page do nothing.
        crewsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        }, recyclerView);
        // The first page is requested as soon as the view exists, and its result replaces whatever
        // the adapter holds.
        refreshCrewsList();
    }

    /**
     * Fetches the page at nextUrl through the same pipeline as refreshCrewsList but appends the
     * result instead of replacing the list.
     */
    private void loadMore() {
        // nextUrl is null until the first page has arrived, or when the latest response gave no
        // next page path.
        if (nextUrl == null) return;

        showWaitingDialog();

        // nextUrl holds a path, so it goes through getDefaultEndpoint just as the first-page path
        // does in refreshCrewsList.
        String url = WebService.getDefaultEndpoint(nextUrl);
        Subscription subscription = UserOperations.getInstance().api()
                .getCrewsList(url)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> response) {
                        if (response == null
                                || response.data == null
                                || response.data.followed() == null) {
                            throw new ApiException("error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> response) {
                        CrewResponse crewResponse = response.data;
                        CrewsList crewsList = new CrewsList();
                        // The chained assignment stores the next path both in the result, for the
                        // adapter, and in the field, for the next loadMore call.
                        crewsList.nextPage = OthersCrewFragment.this.nextUrl = crewResponse.nextPagePath();
                        for (UserResponse user : crewResponse.followed()) {
                            final Crew crew = Crew.convertFrom(user);
                            crewsList.crews.add(crew);
                        }
                        return crewsList;
                    }
                })
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        return Observable.zip(crewsListObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(
                                        new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<String>();
                                            }
                                        }
                                ),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(
                                        new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<String>();
                                            }
                                        }
                                ),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList crewsList,
                                                          Set<String> followingIds,
                                                          Set<String> blockingIds) {
                                        // Following takes precedence over blocking. For example,
                                        // an id found in both sets ends with followed true and
                                        // blocked false, and an id in neither set gets both flags
                                        // false.
                                        for (Crew crew : crewsList.crews) {
                                            if (followingIds.contains(crew.id)) {
                                                crew.followed = true;
                                                crew.blocked = false;
                                            } else if (blockingIds.contains(crew.id)) {
                                                crew.followed = false;
                                                crew.blocked = true;
                                            } else {
                                                crew.followed = false;
                                                crew.blocked = false;
                                            }
                                        }
                                        return crewsList;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        // appendItems adds this page after the rows already shown and passes the
                        // adapter the new next-page path.
                        crewsAdapter.appendItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        // Failures are only logged. When the failure comes before the mapping
                        // step, nextUrl keeps its old value, so the next load-more call asks for
                        // the same page again.
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here stops late results from reaching the adapter or dialog of a destroyed
        // view.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }

        // The dialog belongs to the activity, so it is dismissed explicitly rather than left on
        // screen after the view is gone.
        hideWaitingDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is hidden; running requests continue, and their callbacks can still
        // update the adapter after the pause.
        hideWaitingDialog();
    }

    /**
     * Reloads from the first page and replaces the adapter's items; on success, nextUrl is reset
     * to the first response's next path, so pages appended earlier are dropped.
     */
    private void refreshCrewsList() {
        showWaitingDialog();

        String endpoint = "/v1/user/" + userId + "/followed";
        String url = WebService.getDefaultEndpoint(endpoint);
        Subscription subscription = UserOperations.getInstance().api()
                .getCrewsList(url)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> response) {
                        if (response == null
                                || response.data == null
                                || response.data.followed() == null) {
                            throw new ApiException("error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> response) {
                        CrewResponse crewResponse = response.data;
                        CrewsList crewsList = new CrewsList();
                        crewsList.nextPage = OthersCrewFragment.this.nextUrl = crewResponse.nextPagePath();
                        for (UserResponse user : crewResponse.followed()) {
                            final Crew crew = Crew.convertFrom(user);
                            crewsList.crews.add(crew);
                        }
                        return crewsList;
                    }
                })
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        return Observable.zip(crewsListObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(
                                        new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<String>();
                                            }
                                        }
                                ),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(
                                        new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<String>();
                                            }
                                        }
                                ),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList crewsList,
                                                          Set<String> followingIds,
                                                          Set<String> blockingIds) {
                                        for (Crew crew : crewsList.crews) {
                                            if (followingIds.contains(crew.id)) {
                                                crew.followed = true;
                                                crew.blocked = false;
                                            } else if (blockingIds.contains(crew.id)) {
                                                crew.followed = false;
                                                crew.blocked = true;
                                            } else {
                                                crew.followed = false;
                                                crew.blocked = false;
                                            }
                                        }
                                        return crewsList;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        crewsAdapter.swapItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * The dialog is not cancelable, so it stays until a callback, onPause or onDestroyView hides
     * it.
     */
    private void showWaitingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Waiting...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * The isShowing check makes repeated calls harmless, since success, error, pause and destroy
     * may all call this for one request.
     */
    private void hideWaitingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rows asking to remove themselves get no response on this screen.
     */
    @Override
    public void onRemoveSelf(View currentView) {
    }

    /**
     * After the follow call completes, the whole list is reloaded from page one so that every
     * Crew's flags are recomputed from fresh following and blocking sets.
     */
    @Override
    public void onFollowCrew(String crewId) {
        showWaitingDialog();
        compositeSubscription.add(CrewManager.getInstance().followCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        OthersCrewFragment.this.hideWaitingDialog();
                        // refreshCrewsList shows the dialog again right after it is hidden, and
                        // any pages loaded by loadMore are replaced.
                        OthersCrewFragment.this.refreshCrewsList();
                        DebugUtil.log("follow user successfully");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                }));
    }

    /**
     * Mirrors onFollowCrew: on completion the list is reloaded from page one, so the unfollowed
     * crew's flags are recomputed.
     */
    @Override
    public void onUnfollowCrew(String crewId) {
        showWaitingDialog();
        compositeSubscription.add(CrewManager.getInstance().unfollowCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        OthersCrewFragment.this.hideWaitingDialog();
                        OthersCrewFragment.this.refreshCrewsList();
                        DebugUtil.log("unfollow user successfully");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        OthersCrewFragment.this.hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                }));
    }

    /**
     * Unblock requests from rows are ignored here.
     */
    @Override
    public void onUnblockCrew(String crewId) {

    }
}
