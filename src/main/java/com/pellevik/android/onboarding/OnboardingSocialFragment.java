/*
 * Shows the friends found for the user as a list in which every friend starts selected, and on
 * Done follows whoever is still selected and then ends onboarding. show puts the user list into
 * the fragment arguments. onViewCreated reads the list back, sets a count label and links the
 * adapter's follow and unfollow callbacks to usersToAdd. initData then turns each User into a
 * followed Crew and adds its id to that set. The right navigation button calls followUsers, which
 * sends the set through CrewManager and goes home whether the request succeeds or fails.
 */
package com.pellevik.android.onboarding;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.live.Crew;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class OnboardingSocialFragment extends Fragment implements NavigationBarInfo.Provider {
    private CrewAdapter adapter;

    private RecyclerView recyclerView;
    private TextView labelText;

    private List<User> users;
    /**
     * Ids chosen for following. The LinkedHashSet ignores an id added twice and keeps insertion
     * order, and followUsers sends the ids in that order.
     */
    private final Set<String> usersToAdd = new LinkedHashSet<>();
    private boolean parsingCompleted;

    public OnboardingSocialFragment() {}

    /**
     * The values go into the arguments, which onViewCreated reads before it calls users.size();
     * the fragment manager keeps them when it re-creates the fragment, e.g. after a rotation.
     * users must be non-null.
     */
    public static void show(List<User> users, boolean parsingCompleted) {
        OnboardingSocialFragment onboardingSocialFragment = new OnboardingSocialFragment();
        Bundle args = new Bundle();
        // The users are copied into an ArrayList because ArrayList is Serializable and List is
        // not, so putSerializable can store it.
        args.putSerializable("users", new ArrayList<>(users));
        args.putBoolean("parsingCompleted", parsingCompleted);
        onboardingSocialFragment.setArguments(args);
        MainActivity.getInstance().showFragment(onboardingSocialFragment, true, "onboarding-social", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any views already in the container are cleared first. The layout is inflated with
        // attachToRoot false because the fragment manager attaches the returned view itself.
        container.removeAllViews();
        return inflater.inflate(R.layout.recycler_with_loading_label, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This cast is unchecked. It relies on show having stored an ArrayList of User under this
        // key.
        users = (List<User>) getArguments().getSerializable("users");
        parsingCompleted = getArguments().getBoolean("parsingCompleted");
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        labelText = (TextView) view.findViewById(R.id.label);

        Resources resources = getResources();
        int count = users.size();
        // count is passed twice. The first selects the plural form and the second fills the number
        // into the string, so 1 gives the singular form and 3 gives the plural.
        String label = resources.getQuantityString(R.plurals.you_have_friends_on_pellevik, count, count);
        labelText.setText(label);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new CrewAdapter(getActivity(), 6, true);
        adapter.setOnCrewOperationsListener(new CrewAdapter.OnCrewOperationsListener() {
            @Override
            public void onRemoveSelf(View removeButton) {}

            @Override
            public void onFollowCrew(String userId) {
                // The set absorbs repeated follows of the same id. notifyDataSetChanged redraws
                // the rows so each row shows its new state.
                usersToAdd.add(userId);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnfollowCrew(String userId) {
                usersToAdd.remove(userId);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUnblockCrew(String userId) {}
        });
        recyclerView.setAdapter(adapter);

        initData();
    }

    private void initData() {
        LoadingUtil.showLoading(getView());
        // Every friend is marked followed and added to usersToAdd, so pressing Done without
        // changes follows all of them. Both schedulers are the main thread, so the set is changed
        // on the same thread as the adapter callbacks. toList emits one list, which is empty when
        // users is empty.
        Observable
                .just(users)
                .flatMap(users -> Observable.from(users))
                .map(user -> {
                    Crew crew = new Crew(user.userId, user.fullName, user.imageUrl, user.score, user.headline);
                    crew.followed = true;
                    usersToAdd.add(crew.id);
                    return crew;
                })
                .toList()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> {
                    LoadingUtil.hideLoading(getView());
                    adapter.swapItems(crews, null);
                }, e -> {
                    LoadingUtil.hideLoading(getView());
                    DebugUtil.logError(e);
                });
    }

    private void followUsers() {
        LoadingUtil.showLoading(getView());
        // The set is copied before the asynchronous call, so the ids sent and ids.size() are fixed
        // even if the set changes while the request runs.
        final List<String> ids = new ArrayList<String>(usersToAdd);
        CrewManager.getInstance().followCrews(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    LoadingUtil.hideLoading(getView());
                    DebugUtil.log("follow users successfully");
                    exitWithFriends(ids.size());
                }, throwable -> {
                    LoadingUtil.hideLoading(getView());
                    DebugUtil.logError(throwable);
                    // A failed follow still ends onboarding, passing -1 in place of a count.
                    exitWithFriends(-1);
                });
    }

    private void exitWithFriends(int numFriendsLoaded) {
        // hasntOnboarded is cleared before home is shown, so onboarding counts as done by the time
        // the home screen appears.
        AppSettings.getInstance().currentUser.hasntOnboarded = false;
        MainActivity.getInstance().showHome();
    }

    /**
     * The left button has blank text and its click is consumed with no action. Done starts
     * followUsers.
     */
    @Override public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() { return "Facebook Friends"; }

            @Override public String getLeftButtonText() { return ""; }

            @Override
            public boolean handleLeftClick() {
                return true;
            }

            @Override
            public String getRightButtonText() {
                return "Done";
            }

            @Override
            public boolean handleRightClick() {
                followUsers();
                return true;
            }
        };
    }
}
