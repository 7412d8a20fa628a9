/*
 * Lets the user choose team tags for a post, up to a limit read from resources. show stores the
 * post and pushes the fragment as "team-tags". onCreateView prepares the subscription holder, the
 * limit and the selected list. onViewCreated builds a cursor-backed list weighted toward recent
 * and allegiance tag ids and adds existing selections as tokens. It then refreshes teams and moves
 * those ids to the top. Row clicks, row button clicks and token removals all edit selectedTeams,
 * which getImageButtonId reads to draw selection icons. Done stores the list in post.teams and
 * pops the fragment.
 */
package com.pellevik.android.posting;

import android.app.ListFragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.UserPost;
import com.pellevik.android.webservice.tags.TagAdapter;
import com.pellevik.android.webservice.teams.Team;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class AddTagsFragment extends ListFragment implements NavigationBarInfo.Provider,
        TokenCompleteTextView.TokenListener, TagAdapter.TeamAdapterListener, TagCompletionView.OnSearchListener {
    private TextView recentLabel;
    private TagAdapter adapter;
    private UserPost post;
    /**
     * Taken directly from post.teams when that is non-null. In that case the same list is edited
     * in place, so changes reach the post even before Done.
     */
    private List<Team> selectedTeams;
    /**
     * Created in onCreateView, filled by refreshTeams and unsubscribed in onDestroyView.
     */
    private CompositeSubscription compositeSubscription;
    private int maxTags;
    private View loadingView;
    private TagCompletionView tagComplete;

    public static void show(UserPost post) {
        AddTagsFragment fragment = new AddTagsFragment();
        fragment.post = post;
        MainActivity.getInstance().showFragment(fragment, true, "team-tags", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        maxTags = getResources().getInteger(R.integer.max_count_of_tags);
        compositeSubscription = new CompositeSubscription();

        // A fragment created without show gets an empty post, so the lines below and
        // handleRightClick have something to read and write.
        if (post == null) {
            post = new UserPost();
        }

        selectedTeams = post.teams;
        if (selectedTeams == null) {
            selectedTeams = new ArrayList<>(maxTags);
        }

        return inflater.inflate(R.layout.compose_add_tags, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recentLabel = (TextView) view.findViewById(R.id.recent_label);
        recentLabel.setText("Recent");

        setupAdapter();

        tagComplete = (TagCompletionView) view.findViewById(R.id.tag_complete);
        tagComplete.setTokenListener(this);
        tagComplete.listener = this;
        // Uses the adapter's filter, so typing in the token field filters the list rows.
        tagComplete.setFilter(adapter.getFilter());

        for (Team team : selectedTeams) {
            tagComplete.addObject(team);
        }

        tagComplete.setAdapter(new ArrayAdapter<>(getActivity(), 0, new ArrayList<>()));

        loadingView = view.findViewById(R.id.loading);
        // The loading view stays up only when the cursor has no rows. refreshTeams hides it on
        // both success and error.
        if (adapter.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }

        refreshTeams();
    }

    /**
     * Builds the ordering ids from the user's recently used team tags followed by their allegiance
     * tags. It asks the tag database for a cursor weighted toward those ids and attaches that
     * cursor as the list adapter.
     */
    private void setupAdapter() {
        AppSettings appSettings = AppSettings.getInstance();

        List<String> tagIds = new ArrayList<>();
        tagIds.addAll(appSettings.currentUser.getRecentlyUsedTeamTagIds());
        tagIds.addAll(Arrays.asList(appSettings.currentUser.getAllegianceTagIds()));
        String[] stringedTagIds = tagIds.toArray(new String[tagIds.size()]);
        Cursor cursor = AppSettings.getInstance().getTagDb().getCursorWithWeightedTagIds(stringedTagIds);
        adapter = new TagAdapter(getActivity(), cursor);
        adapter.setTeamAdapterListener(this);
        setListAdapter(adapter);
    }

    /**
     * Refreshes team data and, on the main thread, hides the loading view. It then reads the id
     * lists again and moves those ids to the top of the adapter. On error it also hides the
     * loading view and logs the failure. The subscription goes into compositeSubscription so
     * onDestroyView can cancel it.
     */
    private void refreshTeams() {
        final Subscription subscription = AppSettings.getInstance().refreshTeams()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
                    @Override
                    public void call() {
                        loadingView.setVisibility(View.GONE);

                        AppSettings appSettings = AppSettings.getInstance();

                        List<String> tagIds = new ArrayList<>();
                        tagIds.addAll(appSettings.currentUser.getRecentlyUsedTeamTagIds());
                        tagIds.addAll(Arrays.asList(appSettings.currentUser.getAllegianceTagIds()));
                        String[] stringedTagIds = tagIds.toArray(new String[tagIds.size()]);

                        adapter.bringTagIdsToTop(stringedTagIds);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loadingView.setVisibility(View.GONE);
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }

        // Closes whichever cursor the adapter holds by now.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getTeam can return null, and such a click is ignored.
        final Team t = adapter.getTeam(position);
        if (t != null) {
            toggleTeam(t);
        }
    }

    /**
     * A successful remove means the team was already selected, so its token is dropped. Otherwise
     * the team is added only while the list is under maxTags, clearing the typed text first. For
     * example, with maxTags 3 and 3 selected, an unselected team only triggers the limit alert.
     * Re-setting the adapter makes getImageButtonId be asked again for each row.
     */
    private void toggleTeam(Team t) {
        if (selectedTeams.remove(t)) {
            tagComplete.removeObject(t);

            // Re-set the adapter so selection icons are redrawn
            setListAdapter(adapter);
        } else {
            if (selectedTeams.size() < maxTags) {
                tagComplete.clearCurrentText();

                selectedTeams.add(t);
                tagComplete.addObject(t);

                // Re-set the adapter so selection icons are redrawn
                setListAdapter(adapter);

            } else {
                Resources res = getResources();
                AlertUtil.show(res.getString(R.string.max_tags_title), res.getString(R.string.max_tags_body, maxTags));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request keyboard
        if (tagComplete != null) {
            MainActivity.getInstance().showKeyboard(tagComplete);
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public int getMidLeftButtonImage() {
                return -1;
            }

            @Override
            public String getTitle() {
                return "Add Tags";
            }

            @Override
            public String getRightButtonText() {
                return "Done";
            }

            @Override
            public boolean handleRightClick() {
                post.teams = selectedTeams;
                MainActivity.getInstance().pop("team-tags");
                return true;
            }
        };
    }

    @Override
    public void search(String search) {
        // The recent label is shown only while the query is empty.
        if (search.isEmpty()) {
            recentLabel.setVisibility(View.VISIBLE);
        } else {
            recentLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTokenAdded(Object o) {
    }

    /**
     * Deleting a token in the text field unselects its team and redraws the row icons. Tokens that
     * are not Team objects are ignored.
     */
    @Override
    public void onTokenRemoved(Object o) {
        if (o instanceof Team) {
            Team removedTeam = (Team) o;
            selectedTeams.remove(removedTeam);

            // Re-set the adapter so selection icons are redrawn
            setListAdapter(adapter);
        }
    }

    /**
     * The row's button toggles the team the same way a row click does.
     */
    @Override
    public void onButtonClick(Team team) {
        toggleTeam(team);
    }

    /**
     * Returns the selected icon for a chosen team and 0 otherwise.
     */
    @Override
    public int getImageButtonId(Team team) {
        if (selectedTeams != null && selectedTeams.contains(team)) {
            return R.drawable.icon_selected_list_item;
        } else {
            return 0;
        }
    }
}
