/*
 * Describes one news feed: its kind, display title, the server ids it filters on, and the posts
 * loaded so far. Static factories build feeds for the default search, a sample, users, teams and
 * profile views, and getRefreshURL maps the kind plus identifier and tagId to a server path.
 * Loaded pages live in posts, while localPosts remembers posts added on the device through
 * prependPost. When the server later returns the same post in a page, the local copy is removed
 * before the page is merged. refreshPaginatedList has to run first, since the other list methods
 * use posts without a null check.
 */
package com.pellevik.android.feed;

import com.pellevik.android.AppSettings;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.PaginatedFeed;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.teams.Team;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Feed implements Serializable {
    public FeedType type;
    public String title;
    public PaginatedFeed posts;
    /**
     * Posts added through prependPost; replaced by an empty set on each refresh and null until
     * either runs.
     */
    public Set<NewsFeedPost> localPosts;
    /**
     * User id or team tag id, depending on type; getRefreshURL appends it to the path.
     */
    public String identifier;
    /**
     * Used only by the two allegiance-and-user kinds, as the segment after /tag/.
     */
    public String tagId;

    /**
     * The search feed comes first, then one non-following team feed for each allegiance team of
     * the current user, in the order getAllegianceTeams returns them.
     */
    public static List<Feed> listOfFeeds() {
        List<Feed> feeds = new ArrayList<>();
        feeds.add(defaultFeed());
        for (Team team : AppSettings.getInstance().currentUser.getAllegianceTeams()) {
            feeds.add(feedWithTeam(team, false));
        }
        return feeds;
    }

    public static Feed defaultFeed() {
        return feedWithType(FeedType.ALL_GROUPS, "Search");
    }

    public static Feed defaultSampleFeed() {
        return feedWithType(FeedType.SAMPLE, "Sample Feed");
    }

    /**
     * Returns null for TEAM, whose feeds need a team id and are built by feedWithTeam instead.
     */
    public static Feed feedWithType(FeedType type, String title) {
        if (type == FeedType.TEAM) {
            return null;
        }
        Feed feed = new Feed();
        feed.title = title;
        feed.type = type;
        return feed;
    }

    /**
     * Sets identifier and tagId but no title. For PROFILE with user id 7 and no allegiance, the
     * path is /v2/feed/profile/7.
     */
    public static Feed feedWithType(FeedType type, User user, String allegianceId) {
        if (type == FeedType.TEAM) {
            return null;
        }
        Feed feed = new Feed();
        feed.identifier = user.userId;
        feed.tagId = allegianceId;
        feed.type = type;
        return feed;
    }

    public static Feed feedWithType(FeedType type, User user) {
        return feedWithType(type, user, null);
    }

    public static Feed feedForUser(User user) {
        Feed feed = new Feed();
        // The title is the user's full name in upper case, so fullName must be non-null.
        feed.title = user.fullName.toUpperCase();
        feed.identifier = user.userId;
        feed.type = FeedType.USER;
        return feed;
    }

    public static Feed feedWithTeam(Team team, boolean isFollowing) {
        Feed feed = new Feed();
        // With a null team, title and identifier stay null. For tagId 42, identifier is "42" and
        // the refresh URL is "/v1/feed?teamFilter=42".
        if (team != null) {
            feed.title = team.name;
            feed.identifier = team.tagId + "";
        }
        if (isFollowing) {
            feed.type = FeedType.TEAM_FOLLOWING;
        } else {
            feed.type = FeedType.TEAM;
        }
        return feed;
    }

    /**
     * SAMPLE has no branch and gets null. For POSTS_BY_ALLEGIANCE_AND_USER with identifier 7 and
     * tagId 3, the path is /v2/feed/profile/7/tag/3.
     */
    public String getRefreshURL() {
        if (this.type == FeedType.ALL_GROUPS) {
            return "/v1/feed";
        } else if (this.type == FeedType.POPULAR) {
            return "/v1/feed?hotFilter=TRUE";
        } else if (this.type == FeedType.TEAM) {
            return "/v1/feed?teamFilter=" + this.identifier;
        } else if (this.type == FeedType.TEAM_FOLLOWING) {
            return "/v1/feed?teamFollowedFilter=" + this.identifier;
        } else if (this.type == FeedType.USER) {
            return "/v1/feed?posterFilter=" + this.identifier;
        } else if (this.type == FeedType.PROFILE) {
            return "/v2/feed/profile/" + this.identifier;
        } else if (this.type == FeedType.PHOTOS_BY_PROFILE) {
            return "/v2/feed/profile/" + this.identifier + "/userPhoto";
        } else if (this.type == FeedType.POSTS_BY_ALLEGIANCE_AND_USER) {
            return "/v2/feed/profile/" + this.identifier + "/tag/" + this.tagId;
        } else if (this.type == FeedType.PHOTOS_BY_ALLEGIANCE_AND_USER) {
            return "/v2/feed/profile/" + this.identifier + "/tag/" + this.tagId + "/userPhoto";
        }
        return null;
    }

    /**
     * Replaces the loaded posts and starts an empty local set, so posts added before a refresh are
     * no longer tracked.
     */
    public void refreshPaginatedList(PaginatedFeed paginatedFeed) {
        posts = paginatedFeed;
        localPosts = new HashSet<>(3);
    }

    /**
     * Each locally added post that also appears in the incoming page is removed from both the set
     * and the list, so the server copy appended next does not duplicate it.
     */
    public void addPaginatedList(PaginatedFeed paginatedFeed) {
        if (localPosts != null) {
            for (NewsFeedPost post : paginatedFeed.allItems) {
                if (localPosts.contains(post)) {
                    deletePost(post);
                }
            }
        }
        posts.appendPaginatedList(paginatedFeed);
    }

    /**
     * Removes the post from both collections; localPosts must be non-null here.
     */
    public void deletePost(NewsFeedPost post) {
        localPosts.remove(post);
        posts.removeObject(post);
    }

    /**
     * Posts placed at the front here are remembered, so later server pages can replace them.
     */
    public void prependPost(NewsFeedPost post) {
        posts.prependObjectToList(post);

        if (localPosts == null) {
            localPosts = new HashSet<>(3);
        }

        localPosts.add(post);
    }

    /**
     * Works like addPaginatedList but puts the incoming page at the front of the list.
     */
    public void prependPaginatedList(PaginatedFeed paginatedFeed) {
        for (NewsFeedPost post : paginatedFeed.allItems) {
            if (localPosts != null && localPosts.contains(post)) {
                deletePost(post);
            }
        }
        posts.prependPaginatedList(paginatedFeed);
    }

    /**
     * Two ALL_GROUPS feeds, or two POPULAR feeds, match regardless of identifier. Other kinds
     * match on same type and equal identifiers, so the argument's identifier must be non-null.
     */
    public boolean isEquivalent(Feed feed) {
        if (feed == this) {
            return true;
        } else if (feed.type == type) {
            if (type == FeedType.ALL_GROUPS || feed.type == FeedType.POPULAR) {
                return true;
            } else {
                return feed.identifier.equals(identifier);
            }
        }
        return false;
    }

    /**
     * The last four kinds carry an FC prefix that the others lack, and SAMPLE falls through to
     * FeedTypeUnknown.
     */
    public String feedTypeAsString() {
        if (this.type == FeedType.ALL_GROUPS) {
            return "FeedTypeAllGroups";
        } else if (this.type == FeedType.POPULAR) {
            return "FeedTypePopular";
        } else if (this.type == FeedType.TEAM) {
            return "FeedTypeTeam";
        } else if (this.type == FeedType.TEAM_FOLLOWING) {
            return "FeedTypeTeamFollowing";
        } else if (this.type == FeedType.USER) {
            return "FeedTypeUser";
        } else if (this.type == FeedType.PROFILE) {
            return "FCFeedTypeProfile";
        } else if (this.type == FeedType.PHOTOS_BY_PROFILE) {
            return "FCFeedTypePhotosByProfile";
        } else if (this.type == FeedType.PHOTOS_BY_ALLEGIANCE_AND_USER) {
            return "FCFeedTypePhotosByAllegianceAndUser";
        } else if (this.type == FeedType.POSTS_BY_ALLEGIANCE_AND_USER) {
            return "FCFeedTypePostByAllegianceAndUser";
        } else {
            return "FeedTypeUnknown";
        }
    }
}
