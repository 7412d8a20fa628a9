/*
 * A RecyclerView adapter that draws four search-panel modes from one set of lists. The modes are a
 * tag preview with two labelled horizontal tag strips, a vertical list of team search results, a
 * people list under a "recent" label, and plain people results. The current screen type drives
 * getItemCount, getItemViewType and onBindViewHolder together, so each mode maps positions to
 * lists in its own way. Callers fill the lists through the swap methods, which only notify when
 * the current mode shows that list. Horizontal strip views are registered with MainActivity and
 * tracked in a set so they can be unregistered when the mode changes.
 */
package com.pellevik.android.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.feed.TeamFeedFragment;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NavBarSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Screen modes passed to the constructor or setScreenType; any other value yields zero items
	 * and view type -1.
	 */
	static final int SCREEN_TYPE_TAGS_PREVIEW =     0x00;
	static final int SCREEN_TYPE_TAGS_SEARCH_RESULT = 0x01;
	static final int SCREEN_TYPE_PEOPLE_PREVIEW =   0x02;
	static final int SCREEN_TYPE_PEOPLE_SEARCH_RESULT = 0x03;

	/**
	 * View types use their own numeric range, separate from the screen types; onCreateViewHolder
	 * turns any other value into an empty placeholder holder.
	 */
	private static final int VIEW_TYPE_LABELS               = 0x0100;
	private static final int VIEW_TYPE_TAGS_HORIZONTAL      = 0x0101;
	private static final int VIEW_TYPE_TAGS_VERTICAL        = 0x0102;
	private static final int VIEW_TYPE_PEOPLE               = 0x0103;

	/**
	 * Label rows above the people list in people preview mode; binding subtracts this from the
	 * position to index peopleList.
	 */
	private static final int COUNT_OF_PEOPLE_HEADER = 0x01;
	/**
	 * The tag preview always has four rows: label, my-tags strip, label, suggestions strip,
	 * whatever the list sizes.
	 */
	private static final int COUNT_OF_TAGS_PREVIEW  = 0x04;

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Strip item views currently registered with MainActivity; since add returns false for a known
	 * view, a rebound view is not registered twice.
	 */
	private final Set<View> horizontalScrollableViews = new HashSet<>();

	private int screenType;
	private final List<AllegianceTag> myTags;
	private final List<TagResponse> suggestedTags;
	private final List<Team> searchResultTags;
	private final List<User> peopleList;

	private OnPeopleOperationsListener peopleOperationsListener;

	NavBarSearchAdapter(Context context) {
		this(context, SCREEN_TYPE_TAGS_PREVIEW);
	}
	
	NavBarSearchAdapter(Context context, int screenType) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.screenType = screenType;

		this.myTags = new ArrayList<>();
		this.suggestedTags = new ArrayList<>();
		this.searchResultTags = new ArrayList<>();
		peopleList = new ArrayList<>();
	}

	/**
	 * Returns the live backing list rather than a copy, and changes made through it trigger no
	 * notify call.
	 */
	public List<User> getPeopleList() {
		return peopleList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case VIEW_TYPE_LABELS: {
				View view = inflater.inflate(R.layout.label_header, parent, false);
				return new LabelHolder(view);
			}
			case VIEW_TYPE_TAGS_HORIZONTAL: {
				View view = inflater.inflate(R.layout.horizontal_tags, parent, false);
				return new TagsHorizontalHolder(view);
			}
			case VIEW_TYPE_TAGS_VERTICAL: {
				View view = inflater.inflate(R.layout.team_item, parent, false);
				return new TagsVerticalHolder(view);
			}
			case VIEW_TYPE_PEOPLE: {
				View view = inflater.inflate(R.layout.find_user_item, parent, false);
				return new PeopleHolder(view);
			}
			// Reached for the -1 type of an unknown screen mode; an empty View still gives
			// RecyclerView a holder to place.
			default: {
				View view = new View(context);
				return new RecyclerView.ViewHolder(view) {
					@Override
					public String toString() {
						return super.toString();
					}
				};
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof LabelHolder) {
			LabelHolder labelHolder = (LabelHolder) holder;
			// People preview has a single label row, at position 0.
			if (screenType == SCREEN_TYPE_PEOPLE_PREVIEW) {
				labelHolder.bind(R.string.recent);
			} else if (screenType == SCREEN_TYPE_TAGS_PREVIEW) {
				// Labels sit at the even positions 0 and 2 (see itemTypeOfTagsPreview); other
				// positions bind nothing here.
				switch (position) {
					case 0: {
						labelHolder.bind(R.string.my_tags);
						break;
					}
					case 2: {
						labelHolder.bind(R.string.suggestions);
						break;
					}
				}
			}
		} else if (holder instanceof TagsHorizontalHolder) {
			TagsHorizontalHolder horizontalHolder = (TagsHorizontalHolder) holder;
			// The holder constructor registers its view too, so this add mainly matters after
			// clearHorizontalScrollableViews, when a recycled strip is re-registered on its next
			// bind.
			if (horizontalScrollableViews.add(holder.itemView)) {
				MainActivity.getInstance().addHorizontalScrollView(holder.itemView);
			}
			// Odd positions carry the strips: 1 shows my tags and 3 shows suggestions.
			switch (position) {
				case 1: {
					horizontalHolder.bindAllegiance(myTags);
					break;
				}
				case 3: {
					horizontalHolder.bindSuggestions(suggestedTags);
					break;
				}
			}
		} else if (holder instanceof TagsVerticalHolder) {
			((TagsVerticalHolder) holder).bindTeam(searchResultTags.get(position));
		} else if (holder instanceof PeopleHolder) {
			PeopleHolder peopleHolder = (PeopleHolder) holder;
			switch (screenType) {
				case SCREEN_TYPE_PEOPLE_PREVIEW: {
					// Position 0 is the header, so position 1 maps to peopleList index 0.
					peopleHolder.bindPeople(peopleList.get(position - COUNT_OF_PEOPLE_HEADER));
					break;
				}
				case SCREEN_TYPE_PEOPLE_SEARCH_RESULT: {
					peopleHolder.bindPeople(peopleList.get(position));
					break;
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		switch (screenType) {
			case SCREEN_TYPE_TAGS_PREVIEW:
				return tagsPreviewCount();
			case SCREEN_TYPE_TAGS_SEARCH_RESULT:
				return tagsSearchResultsCount();
			case SCREEN_TYPE_PEOPLE_PREVIEW:
				return peoplePreviewCount();
			case SCREEN_TYPE_PEOPLE_SEARCH_RESULT:
				return peopleSearchResultsCount();
		}
		return 0;
	}

	private int tagsPreviewCount() {
		return COUNT_OF_TAGS_PREVIEW;
	}

	private int tagsSearchResultsCount() {
		return searchResultTags.size();
	}

	private int peoplePreviewCount() {
		// For example, 3 recent users give 1 + 3 = 4 rows.
		return COUNT_OF_PEOPLE_HEADER + peopleList.size();
	}

	private int peopleSearchResultsCount() {
		return peopleList.size();
	}

	@Override
	public int getItemViewType(int position) {
		switch (screenType) {
			case SCREEN_TYPE_TAGS_PREVIEW:
				return itemTypeOfTagsPreview(position);
			case SCREEN_TYPE_TAGS_SEARCH_RESULT:
				return itemTypeOfTagsSearchResults(position);
			case SCREEN_TYPE_PEOPLE_PREVIEW:
				return itemTypeOfPeoplePreview(position);
			case SCREEN_TYPE_PEOPLE_SEARCH_RESULT:
				return itemTypeOfPeopleSearchResults(position);
		}
		return -1;
	}

	private int itemTypeOfTagsPreview(int position) {
		// Positions 0, 1, 2, 3 give label, strip, label, strip.
		return position % 2 == 0 ? VIEW_TYPE_LABELS : VIEW_TYPE_TAGS_HORIZONTAL;
	}

	private int itemTypeOfTagsSearchResults(int position) {
		return VIEW_TYPE_TAGS_VERTICAL;
	}

	private int itemTypeOfPeoplePreview(int position) {
		return position == 0 ? VIEW_TYPE_LABELS : VIEW_TYPE_PEOPLE;
	}

	private int itemTypeOfPeopleSearchResults(int position) {
		return VIEW_TYPE_PEOPLE;
	}


	/**
	 * Each swap method replaces its list in place and treats null as empty; the adapter is only
	 * notified when the current mode displays that list.
	 */
	void swapMyTags(List<AllegianceTag> list) {
		myTags.clear();
		if (list != null) {
			myTags.addAll(list);
		}
		if (screenType == SCREEN_TYPE_TAGS_PREVIEW) {
			// Only the my-tags strip row is rebound, leaving the labels and suggestions untouched.
			notifyItemChanged(1);
		}
	}

	void swapSuggestedTags(List<TagResponse> list) {
		suggestedTags.clear();
		if (list != null) {
			suggestedTags.addAll(list);
		}
		if (screenType == SCREEN_TYPE_TAGS_PREVIEW) {
			// Row 3 is the suggestions strip in tag preview mode.
			notifyItemChanged(3);
		}
	}

	void swapTagsSearchResults(List<Team> list) {
		searchResultTags.clear();
		if (list != null) {
			searchResultTags.addAll(list);
		}
		if (screenType == SCREEN_TYPE_TAGS_SEARCH_RESULT) {
			notifyDataSetChanged();
		}
	}

	void swapPeopleItems(List<User> list) {
		peopleList.clear();
		if (list != null) {
			peopleList.addAll(list);
		}
		if (screenType == SCREEN_TYPE_PEOPLE_PREVIEW || screenType == SCREEN_TYPE_PEOPLE_SEARCH_RESULT) {
			notifyDataSetChanged();
		}
	}

	/**
	 * A new mode reshapes every row, so a full refresh is needed; strips are unregistered first
	 * because the new mode may not show them.
	 */
	void setScreenType(int screenType) {
		if (this.screenType != screenType) {
			this.screenType = screenType;
			clearHorizontalScrollableViews();
			notifyDataSetChanged();
		}
	}

	void clearHorizontalScrollableViews() {
		for (View view : horizontalScrollableViews) {
			MainActivity.getInstance().removeHorizontalScrollView(view);
		}
		horizontalScrollableViews.clear();
	}

	/**
	 * Marks matching users as followed and not blocked, mutating the User objects held in
	 * peopleList; a null collection changes nothing and sends no notification.
	 */
	void refreshFollowingItems(Collection<String> userIds) {
		if (userIds == null) {
			return;
		}

		for (User user : this.peopleList) {
			if (userIds.contains(user.userId)) {
				user.followed = true;
				user.blocked = false;
			}
		}

		if (screenType == SCREEN_TYPE_PEOPLE_PREVIEW || screenType == SCREEN_TYPE_PEOPLE_SEARCH_RESULT) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Mirror of refreshFollowingItems: matching users become blocked and unfollowed, so the two
	 * flags are never both set by these methods.
	 */
	void refreshBlockingItems(Collection<String> userIds) {
		if (userIds == null) {
			return;
		}

		for (User user : this.peopleList) {
			if (userIds.contains(user.userId)) {
				user.blocked = true;
				user.followed = false;
			}
		}

		if (screenType == SCREEN_TYPE_PEOPLE_PREVIEW || screenType == SCREEN_TYPE_PEOPLE_SEARCH_RESULT) {
			notifyDataSetChanged();
		}
	}

	public void setOnPeopleOperationsListener(OnPeopleOperationsListener listener) {
		this.peopleOperationsListener = listener;
	}

	/**
	 * Raised by the follow button with the bound user's id; the adapter itself does not change the
	 * followed flag.
	 */
	interface OnPeopleOperationsListener {
		void onFollowPeople(String userId);
		void onUnfollowPeople(String userId);
	}

	private class LabelHolder extends RecyclerView.ViewHolder {

		private TextView labelText;

		private LabelHolder(View itemView) {
			super(itemView);
			labelText = (TextView) itemView.findViewById(R.id.label);
		}

		private void bind(int textResId) {
			labelText.setText(textResId);
		}

	}

	/**
	 * Holder for one horizontal strip whose container is refilled with one inflated item per tag
	 * on each bind.
	 */
	private class TagsHorizontalHolder extends RecyclerView.ViewHolder {

		private ViewGroup container;

		private TagsHorizontalHolder(View itemView) {
			super(itemView);
			// Registers the strip as soon as it is created, before any bind.
			MainActivity.getInstance().addHorizontalScrollView(itemView);
			horizontalScrollableViews.add(itemView);

			container = (ViewGroup) itemView.findViewById(R.id.tags_container);
		}

		private void bindSuggestions(List<TagResponse> list) {
			// Cleared first so that rebinding a recycled strip does not append duplicates.
			container.removeAllViews();
			if (list == null) {
				return;
			}

			for (TagResponse tag : list) {
				View tagView = inflater.inflate(R.layout.horizontal_tags_item, container, false);
				SimpleDraweeView logoImage = (SimpleDraweeView) tagView.findViewById(R.id.tag_logo_image);
				TextView nameText = (TextView) tagView.findViewById(R.id.tag_name_text);
				logoImage.setImageURI(tag.imageUrl());
				nameText.setText(tag.name());
				tagView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a Team from the tag fields so the team feed opens the same way as
						// from a search-result row.
						Team team = new Team();
						team.teamId = tag.id();
						team.name = tag.name();
						team.imageUrl = tag.imageUrl();
						TeamFeedFragment.show(team);
					}
				});
				container.addView(tagView);
			}
		}

		private void bindAllegiance(List<AllegianceTag> list) {
			container.removeAllViews();
			if (list == null) {
				return;
			}

			for (AllegianceTag tag : list) {
				View tagView = inflater.inflate(R.layout.horizontal_tags_item, container, false);
				SimpleDraweeView logoImage = (SimpleDraweeView) tagView.findViewById(R.id.tag_logo_image);
				TextView nameText = (TextView) tagView.findViewById(R.id.tag_name_text);
				logoImage.setImageURI(tag.imageUrl);
				nameText.setText(tag.name);
				tagView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Team team = new Team();
						team.teamId = tag.id;
						team.name = tag.name;
						team.imageUrl = tag.imageUrl;
						TeamFeedFragment.show(team);
					}
				});
				container.addView(tagView);
			}
		}
	}

	private class TagsVerticalHolder extends RecyclerView.ViewHolder {

		private SimpleDraweeView logoImage;
		private TextView nameText;

		private TagsVerticalHolder(View itemView) {
			super(itemView);
			logoImage = (SimpleDraweeView) itemView.findViewById(R.id.logo);
			nameText = (TextView) itemView.findViewById(R.id.name);
		}

		/**
		 * A null team returns early, so a recycled holder keeps its previous content and listener.
		 */
		private void bindTeam(final Team team) {
			if (team == null) {
				return;
			}

			logoImage.setImageURI(team.imageUrl);
			nameText.setText(team.name);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TeamFeedFragment.show(team);
				}
			});
		}
	}

	private class PeopleHolder extends RecyclerView.ViewHolder{

		private UserBadgeView userBadgeView;
		private TextView nameText;
		private TextView headLineText;
		private ImageView button;

		private PeopleHolder(View itemView) {
			super(itemView);
			userBadgeView = (UserBadgeView) itemView.findViewById(R.id.badge);
			nameText = (TextView) itemView.findViewById(R.id.name);
			headLineText = (TextView) itemView.findViewById(R.id.headline);
			button = (ImageView) itemView.findViewById(R.id.button);
		}

		private void bindPeople(final User user){
			if (user == null) {
				return;
			}

			userBadgeView.setUser(user.userId, user.score, user.imageUrl);
			nameText.setText(user.fullName);
			headLineText.setVisibility(View.GONE);

			// Holders are recycled across modes, so the badge listener is reset on every bind;
			// only search results record the user as recently searched when the badge is tapped.
			if (screenType == SCREEN_TYPE_PEOPLE_SEARCH_RESULT) {
				userBadgeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppSettings.getInstance().currentUser.addToRecentlySearchedUsers(user);
						ProfileFragment.show(user);
					}
				});
			} else {
				// Back to the badge's own handler, which opens the bound user's profile.
				userBadgeView.setOnClickListener(userBadgeView);
			}

			// The signed-in user's own row gets no follow button.
			final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
			final String userId = user.userId;
			if (userId.equals(currentUserId)) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
				// followed is checked before blocked, so a user with both flags shows the unfollow
				// action.
				if (user.followed) {
					button.setImageResource(R.drawable.crew_list_added);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (peopleOperationsListener != null) {
								peopleOperationsListener.onUnfollowPeople(userId);
							}
						}
					});
				} else if (user.blocked) {
					button.setImageResource(R.drawable.crew_list_blocked);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertUtil.show("Error", "You have blocked this person.");
						}
					});
				} else {
					button.setImageResource(R.drawable.crew_list_add);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (peopleOperationsListener != null) {
								peopleOperationsListener.onFollowPeople(userId);
							}
						}
					});
				}
			}

			// Tapping anywhere else on the row records the user as recently searched and opens the
			// profile, in both people modes.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppSettings.getInstance().currentUser.addToRecentlySearchedUsers(user);
					ProfileFragment.show(user);
				}
			});
		}
	}
}
