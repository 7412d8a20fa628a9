/*
 * Lists the people tagged in one feed post and lets the viewer follow or unfollow them or remove
 * their own tag. show builds the fragment with the post id in its arguments and keeps the post and
 * its PostView as fields so a tag removal can update them. loadUsers fetches the tags off the main
 * thread, turns each user into a Crew, marks follow and block flags from CrewManager, and hands
 * the result to a CrewAdapter; follow, unfollow and tag removal all reload it on success. Rx work
 * is held in a CompositeSubscription made per view and released in onDestroyView, and one shared
 * non-cancelable ProgressDialog covers each pending request.
 */
package com.pellevik.android.feed;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.feed.cells.PostView;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CrewsList;
import com.pellevik.android.webservice.model.UserResponse;

import cz.msebera.android.httpclient.Header;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class UsersTaggedFragment extends Fragment implements NavigationBarInfo.Provider, PopupMenu.OnMenuItemClickListener, CrewAdapter.OnCrewOperationsListener {

    /**
     * Only postId goes into the arguments Bundle; post and postView are set directly on the
     * instance, and removeSelf null-checks both before using them.
     */
    public static void show(NewsFeedPost post, PostView postView){
        UsersTaggedFragment usersTaggedFragment = new UsersTaggedFragment();
        Bundle bundle = new Bundle();
        bundle.putString("postId", post.serverId);
        usersTaggedFragment.setArguments(bundle);
        usersTaggedFragment.post = post;
        usersTaggedFragment.postView = postView;
        MainActivity.getInstance().showFragment(usersTaggedFragment, true, "tagged-users", true);
    }

    public String getPostId(){
        // Returns null when no postId argument was stored; both loadUsers and removeSelf build
        // their requests from this value.
        return getArguments().getString("postId", null);
    }

    private RecyclerView recyclerView;
    private CrewAdapter crewsAdapter;
    private NewsFeedPost post;
    private PostView postView;
    private CompositeSubscription compositeSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before the new layout is inflated into it.
        container.removeAllViews();

        // A fresh CompositeSubscription per view is needed because onDestroyView unsubscribes the
        // previous one, and an unsubscribed CompositeSubscription immediately unsubscribes
        // anything added to it later.
        compositeSubscription = new CompositeSubscription();
        return inflater.inflate(R.layout.recycler_with_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        crewsAdapter = new CrewAdapter(getActivity(), 7);
        crewsAdapter.setOnCrewOperationsListener(this);
        recyclerView.setAdapter(crewsAdapter);

        // Loading starts as soon as the adapter is attached, so the list stays empty until the
        // first response arrives.
        loadUsers();
    }

    private void loadUsers() {
        // The loading indicator is hidden in both the success and the error callback below.
        LoadingUtil.showLoading(getView());

        // The path embeds the post id, giving /v1/post/<postId>/utags, which getFeedReadEndpoint
        // turns into the full endpoint.
        String api = WebService.getFeedReadEndpoint("/v1/post/" + getPostId() + "/utags");

        // Each call adds one more subscription to compositeSubscription, so every reload triggered
        // by follow, unfollow or tag removal stays cancellable when the view is destroyed.
        Subscription quotesSubscription = UserOperations.getInstance().api().getUserTagsForPostById(api)
                .filter(new Func1<ApiResponse<List<UserResponse>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<UserResponse>> response) {
                        // Throwing here instead of returning false turns a null response or null
                        // data into a stream error, so the error callback runs and hides the
                        // loader rather than the stream ending silently.
                        if(response == null || response.data == null){
                            throw new RuntimeException("Error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<List<UserResponse>>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<List<UserResponse>> response) {
                        List<UserResponse> userResponses = response.data;
                        CrewsList crewsList = new CrewsList();
                        // Users are converted in the order the server sent them; an empty data
                        // list gives an empty CrewsList.
                        for(UserResponse userResponse: userResponses){
                            crewsList.crews.add(Crew.convertFrom(userResponse));
                        }
                        return crewsList;
                    }
                }).compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> listObservable) {
                        // zip waits for the crew list and both id sets; each id lookup falls back
                        // to an empty set on error, so a failed lookup leaves every crew unflagged
                        // instead of failing the whole load.
                        return Observable.zip(listObservable, CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                            @Override
                            public Set<String> call(Throwable throwable) {
                                return new HashSet<String>();
                            }
                        }), CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                            @Override
                            public Set<String> call(Throwable throwable) {
                                return new HashSet<String>();
                            }
                        }), new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                            @Override
                            public CrewsList call(CrewsList crewsList, Set<String> followingIds, Set<String> blockingIds) {
                                for(Crew crew: crewsList.crews){
                                    // Following wins over blocking: an id in both sets ends
                                    // followed=true and blocked=false. Both flags are written for
                                    // every crew, so no earlier value survives.
                                    if(followingIds.contains(crew.id)){
                                        crew.followed = true;
                                        crew.blocked = false;
                                    } else if(blockingIds.contains(crew.id)){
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
                        LoadingUtil.hideLoading(getView());
                        // Replaces the adapter's whole list with this result, which is how follow,
                        // unfollow and tag removal refresh the rows.
                        crewsAdapter.swapItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LoadingUtil.hideLoading(getView());
                        // Errors are only logged; the adapter keeps whatever it showed before.
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(quotesSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending load and any follow or unfollow request so their callbacks do not
        // touch a destroyed view.
        if(compositeSubscription != null
                && !compositeSubscription.isUnsubscribed()){
            compositeSubscription.unsubscribe();
        }

        // A request that finishes after this calls hideWaitingDialog again, which does nothing
        // once the dialog is no longer showing.
        hideWaitingDialog();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissed on pause as well, so the dialog does not stay over the screen while the
        // fragment is not in front.
        hideWaitingDialog();
    }

    private ProgressDialog progressDialog;

    private void showWaitingDialog(){
        // Created once and reused for every request; setCancelable(false) keeps the user from
        // dismissing it while a request is pending.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Waiting...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideWaitingDialog(){
        if(progressDialog != null
                && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo(){
            @Override
            public String getTitle() {
                return "Tagged People";
            }
        };
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item.getItemId() == R.id.tagged_user_options_profile){
            // Opens the profile of the signed-in user, not of the row that opened the menu.
            ProfileFragment.show(AppSettings.getInstance().currentUser);
            return true;
        } else if(item.getItemId() == R.id.tagged_user_options_remove){
            removeSelf();
            return true;
        }
        return false;
    }

    private void removeSelf(){
        showWaitingDialog();

        // Removes the signed-in user's own tag from this post; the waiting dialog is hidden on
        // both success and failure.
        WebService.removeUserTagFromPost(getPostId(), AppSettings.getInstance().currentUser.user.userId, new FCJsonResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                hideWaitingDialog();

                // successfully removed
                if(post != null){
                    // The in-memory post and its PostView are updated so the feed reflects the
                    // removal without refetching, and then this list is reloaded from the server.
                    post.removeUserTag();
                }

                if(postView != null){
                    postView.onUserRemoved();
                }

                // reload
                loadUsers();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideWaitingDialog();
                // failed to remove
            }
        });
    }

    @Override
    public void onFollowCrew(String crewId) {
        showWaitingDialog();

        // On success the whole list is reloaded rather than flipping one crew's flag, so flags
        // come back from CrewManager's id sets; on error the dialog is dismissed and the error
        // logged.
        compositeSubscription.add(CrewManager.getInstance().followCrew(crewId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
            @Override
            public void call() {
                hideWaitingDialog();
                loadUsers();
                DebugUtil.log("follow user successfully");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                hideWaitingDialog();

                DebugUtil.logError(throwable);
            }
        }));
    }

    @Override
    public void onUnfollowCrew(String crewId) {

        showWaitingDialog();

        // Mirrors onFollowCrew: waiting dialog, full reload on success, log on error.
        compositeSubscription.add(CrewManager.getInstance().unfollowCrew(crewId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
            @Override
            public void call() {
                hideWaitingDialog();
                loadUsers();
                DebugUtil.log("unfollow user successfully");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                hideWaitingDialog();

                DebugUtil.logError(throwable);
            }
        }));
    }

    @Override
    public void onUnblockCrew(String crewId) {

    }

    @Override
    public void onRemoveSelf(View anchorView) {
        // The menu is anchored to the tapped view, and both its items come back to onMenuItemClick
        // because this fragment is set as the listener.
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.tagged_user_options, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);

        popupMenu.show();
    }
}
