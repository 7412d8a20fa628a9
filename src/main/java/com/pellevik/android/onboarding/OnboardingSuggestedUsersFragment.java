/*
 * Lists suggested users to follow during onboarding, with each row's follow state taken from the
 * ids the user already follows. onViewCreated builds the adapter, whose follow and unfollow
 * callbacks keep usersToAdd in step. It then starts loadSuggestionUsers, which fetches on an io
 * thread and fills the adapter on the main thread. When nothing is selected, Done goes straight
 * home. Otherwise it follows the selected ids, marks onboarding complete on the server and
 * requests the social friends. It then either opens OnboardingSocialFragment with those friends or
 * goes home.
 */
package com.pellevik.android.onboarding;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OnboardingSuggestedUsersFragment extends Fragment implements NavigationBarInfo.Provider {

    private String teamName;

    public OnboardingSuggestedUsersFragment() {
    }

    public static void show(String teamName) {
        OnboardingSuggestedUsersFragment fragment = new OnboardingSuggestedUsersFragment();
        fragment.teamName = teamName;
        MainActivity.getInstance().showFragment(
                fragment, true, "onboarding-suggestions", true
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        return inflater.inflate(R.layout.onboarding_suggested_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new CrewAdapter(getActivity(), 6, true);
        adapter.setOnCrewOperationsListener(new CrewAdapter.OnCrewOperationsListener() {

            @Override
            public void onRemoveSelf(View removeButton) {
            }

            @Override
            public void onFollowCrew(String userId) {
                // Only ids followed by tapping on this screen enter the set. Rows shown as already
                // followed by loadSuggestionUsers are not added to it.
                usersToAdd.add(userId);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnfollowCrew(String userId) {
                usersToAdd.remove(userId);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnblockCrew(String userId) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The onCompleted or onError callback in loadSuggestionUsers hides this loading view.
        LoadingUtil.showLoading(getView());
        loadSuggestionUsers();
    }

    private CrewAdapter adapter;
    private RecyclerView recyclerView;
    private boolean seenFirstAlert;
    private boolean seenSecondAlert;

    /**
     * Insertion order is kept, so followUsers sends ids in the order they were followed. A
     * repeated follow of the same id is stored once.
     */
    private final Set<String> usersToAdd = new LinkedHashSet<String>();

    /**
     * The first call always shows the first alert, whatever the set holds. Later calls show the
     * second alert only while exactly two ids are selected. For example, a size of 3 shows
     * nothing, but a later call at size 2 still does. Once both alerts have been seen, nothing is
     * shown.
     */
    private void checkUnfollowAlerts(User user) {
        if (!seenFirstAlert) {
            showFirstAlert(user);
        } else if (!seenSecondAlert) {
            if (usersToAdd.size() == 2) showSecondAlert();
        }
    }

    private void showFirstAlert(User userUnfollow) {
        // The flag is set before the alert is shown, so this alert appears at most once per
        // fragment instance.
        seenFirstAlert = true;
        String title = "You just unfollowed " + userUnfollow.fullName;
        String message = "When you unfollow someone, their posts will no longer show up in your Sports Feed.";
        AlertUtil.show(title, message);
    }

    private void showSecondAlert() {
        seenSecondAlert = true;
        String title = "Looks like you're on an unfollowing spree.";
        String message = "Pellevik is more fun when you follow people. That way you'll have hot sports takes ready for you in your Sports Feed.";
        AlertUtil.show(title, message);
    }

    private void followUsers() {
        LoadingUtil.showLoading(getView());
        List<String> userIds = new ArrayList<String>();
        for (String id : usersToAdd) userIds.add(id);
        // The analytics event receives the number of ids about to be followed.
        Analytics.onboardingCrew(userIds.size());
        CrewManager.getInstance().followCrews(userIds)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
                LoadingUtil.hideLoading(getView());
                DebugUtil.log("follow user successfully");
                markOnboardingComplete();
            }, e -> {
                LoadingUtil.hideLoading(getView());
                DebugUtil.logError(e);
                // On failure the user stays on this screen with the selection intact and can press
                // Done again.
                WebService.showNoWebAlert(true);
            });
    }

    private void markOnboardingComplete() {
        // This runs only after a successful follow. On success it moves on to checkSocialFriends.
        // On failure it shows the no-web alert and the user stays here.
        WebService.onboardingComplete(new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                checkSocialFriends();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadingUtil.hideLoading(getView());
                WebService.showNoWebAlert(true);
            }
        });
    }

    private void checkSocialFriends() {
        WebService.requestSocialFriends(new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 206 (partial content) means the friend list is not complete yet
                boolean isComplete = false;
                // Any status except 206 counts as complete. For example, 200 gives true and 206
                // gives false.
                if (statusCode != 206) isComplete = true;

                // A missing response or missing payload key ends onboarding with a count of 0.
                if (response == null || !response.has("payload")) {
                    exitWithNoFriends(0, isComplete);
                    return;
                }

                JSONArray payload = response.optJSONArray("payload");
                // optJSONArray returns null when payload is not a JSON array, so that case and an
                // empty array both end onboarding the same way.
                if (payload == null || payload.length() == 0) {
                    exitWithNoFriends(0, isComplete);
                    return;
                }

                // The parsed users and isComplete become the arguments users and parsingCompleted
                // of the social screen.
                OnboardingSocialFragment.show(User.parseUserArray(payload), isComplete);
                LoadingUtil.hideLoading(getView());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed friends request passes -1 and false, and still ends onboarding.
                exitWithNoFriends(-1, false);
            }
        });
    }

    private void exitWithNoFriends(int requestCode, boolean isComplete) {
        AppSettings.getInstance().currentUser.hasntOnboarded = false;
        MainActivity.getInstance().showHome();
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override public String getTitle() { return "ADD MY CREW"; }
            @Override public int getMidLeftButtonImage() { return -1; }
            @Override
            public String getRightButtonText() {
                return "Done";
            }

            @Override
            public boolean handleRightClick() {
                // With nothing selected, no follow, completion or friends request is made.
                if (usersToAdd.isEmpty()) exitWithNoFriends(0, false);
                else followUsers();
                return true;
            }
        };
    }

    private void loadSuggestionUsers() {
        // Null responses, null data, a null users list and null entries are dropped at each step,
        // so any of them gives an empty list rather than an error. toList gathers the converted
        // crews into one list, emitted even when empty.
        UserOperations
                .getInstance()
                .api()
                .getSuggestedUsers()
                .filter(response -> response != null && response.data != null)
                .map(response -> response.data.users())
                .filter(userResponses -> userResponses != null)
                .flatMap(userResponses -> Observable.from(userResponses))
                .filter(userResponse -> userResponse != null)
                .map(userResponse -> Crew.convertFrom(userResponse))
                .toList()
                .compose(crewListObservable -> Observable.zip(
                        crewListObservable,
                        CrewManager.getInstance()
                                .getFollowingIds()
                                .onErrorReturn(e -> new HashSet<String>()),
                        (crewList, followingIds) -> {
                            // followed is true only when the crew's id is among the following ids.
                            // For example, ids {a} with crews a and b marks a followed and b not.
                            for (Crew crew : crewList) {
                                crew.followed = followingIds.contains(crew.id);
                            }
                            return crewList;
                        }
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewList -> {
                            // The adapter is filled on the main thread. Loading is hidden in
                            // onCompleted, which follows this single emission.
                            adapter.swapItems(crewList, null);
                        },
                        e -> {
                            LoadingUtil.hideLoading(getView());
                            WebService.showNoWebAlert(true);
                            DebugUtil.logError(e);
                        },
                        () -> {
                            LoadingUtil.hideLoading(getView());
                        });
    }
}
