/*
 * Tracks the current user's like or dislike on feed posts, comments and replies. Each request goes
 * through WebService, and once the server answers, the manager updates the object's counts and
 * like list, plus likeState for posts. One map keyed by serverId records which request is in
 * flight, and posts, comments and replies all share it. Each request method puts a state before
 * calling out, and every success and failure callback clears that state. The UI can poll the
 * likeStateFor methods to show progress, and callers get results only through the
 * CoreObjectHandler they pass in.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.AppSettings;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LikesManager
{
	private static LikesManager instance;

	/**
	 * Maps a post, comment or reply serverId to the request now running for it; a missing key
	 * means none, which the likeStateFor methods report as NONE. Because all three kinds share
	 * this map, a post and a comment with the same serverId would share one entry.
	 */
	private HashMap<String,QueryState> likesQueryStates;
	/**
	 * Read once when the singleton is built; the comment and reply paths read the current user
	 * afresh, as removeLikeObjectsFromPost does.
	 */
	private final String currentUserId;

	/**
	 * This class stores only LIKE, UNLIKE and REMOVE_LIKE states in the map. NONE is returned for
	 * a missing entry and never stored.
	 */
	public enum QueryState
	{
		LIKE_IN_PROGRESS,
		UNLIKE_IN_PROGRESS,
		REMOVE_LIKE_IN_PROGRESS,
		REMOVE_UNLIKE_IN_PROGRESS,
		NONE
	}

	/**
	 * Creates the manager on the first call. The constructor reads
	 * AppSettings.currentUser.user.userId, so the first call needs that chain to be non-null.
	 */
	public static LikesManager getInstance()
	{
		if(instance == null)
		{
			instance = new LikesManager();
		}
		return instance;
	}

	private LikesManager()
	{
		likesQueryStates = new HashMap<String, QueryState>();
		currentUserId = AppSettings.getInstance().currentUser.user.userId;
	}

	// ------------------------------------------------------------------------------------------------------------
	// Post Likes
	// ------------------------------------------------------------------------------------------------------------

	public void likePost(final NewsFeedPost post, final CoreObjectHandler handler)
	{
		// A null post fails at once without a request. If likeState already reads LIKE, the
		// handler gets the post itself as success and nothing is sent. Otherwise the post is
		// marked LIKE_IN_PROGRESS before the request, so a redraw during the call sees it.
		if(post == null)
		{
			handler.onFail(null, false);
			return;
		}

		if(post.likeState == NewsFeedLikeType.LIKE)
		{
			handler.onSuccess(post);
			return;
		}

		setLikingForPost(post);
		WebService.likeOn(post, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				// Cleared before the status check, so the in-flight mark never outlives the
				// response, even when the response is rejected below.
				removeQueryStateForPost(post);

				// Only 201 Created with a body counts. Any other success code, such as 200,
				// reaches the handler as a failure and leaves the post's counts untouched.
				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				// The parsed like becomes the user's entry in the post's list and is what the
				// handler receives, not the post.
				NewsFeedLike like = new NewsFeedLike();
				like.fromJSON(response);

				addLike(like, post);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForPost(post);
				// A 403 also shows the blocked alert; both branches pass true as the second
				// argument to onFail.
				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, true);
				}
			}
		});
	}

	/**
	 * Dislike counterpart of likePost. An existing DISLIKE state returns success with the post.
	 * Otherwise the post is marked UNLIKE_IN_PROGRESS, and a 201 reply becomes a NewsFeedLike
	 * handed to addDislike. Only a 403 failure passes true to onFail.
	 */
	public void unlikePost(final NewsFeedPost post, final CoreObjectHandler handler)
	{
		if(post.likeState == NewsFeedLikeType.DISLIKE)
		{
			handler.onSuccess(post);
			return;
		}

		setUnlikingForPost(post);
		WebService.dislikeOn(post, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForPost(post);

				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				NewsFeedLike like = new NewsFeedLike();
				like.fromJSON(response);

				addDislike(like, post);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForPost(post);

				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, false);
				}
			}
		});
	}

	/**
	 * Reports the request in flight for this post, or NONE when the map has no entry for its
	 * serverId.
	 */
	public QueryState likeStateForPost(NewsFeedPost post)
	{
		QueryState qs = likesQueryStates.get(post.serverId);
		if(qs != null)
		{
			return qs;
		}

		return QueryState.NONE;
	}

	private void setLikingForPost(NewsFeedPost post)
	{
		likesQueryStates.put(post.serverId, QueryState.LIKE_IN_PROGRESS);
	}

	private void setUnlikingForPost(NewsFeedPost post)
	{
		likesQueryStates.put(post.serverId, QueryState.UNLIKE_IN_PROGRESS);
	}

	private void setRemovingLikesForPost(NewsFeedPost post)
	{
		likesQueryStates.put(post.serverId, QueryState.REMOVE_LIKE_IN_PROGRESS);
	}

	private void removeQueryStateForPost(NewsFeedPost post)
	{
		likesQueryStates.remove(post.serverId);
	}

	/**
	 * Moves the user's vote to LIKE. A prior DISLIKE comes off dislikesCount, likesCount always
	 * rises, and the user's old entry is replaced by the new one at the head of the list. Example:
	 * likes 3, dislikes 2, state DISLIKE gives likes 4, dislikes 1, state LIKE. likePost calls
	 * this only when the state is not LIKE already, so the count is not raised twice.
	 */
	private void addLike(NewsFeedLike like, NewsFeedPost post)
	{
		if(post.likeState == NewsFeedLikeType.DISLIKE) {
			post.dislikesCount--;
		}

		post.likesCount++;
		post.likeState = NewsFeedLikeType.LIKE;
		// Runs before the prepend so the removal finds the user's older entry; run after it, it
		// would find the new entry first and drop it.
		removeLikeObjectsFromPost(post);
		post.likes.prependObjectToList(like);
	}

	/**
	 * Same as addLike with the roles swapped: likes 5, dislikes 0, state LIKE becomes likes 4,
	 * dislikes 1, state DISLIKE.
	 */
	private void addDislike(NewsFeedLike like, NewsFeedPost post)
	{
		if(post.likeState == NewsFeedLikeType.LIKE) {
			post.likesCount--;
		}

		post.dislikesCount++;
		post.likeState = NewsFeedLikeType.DISLIKE;
		removeLikeObjectsFromPost(post);
		post.likes.prependObjectToList(like);
	}

	/**
	 * With no current user id, the method logs and leaves the list alone. Otherwise it drops only
	 * the first entry whose userId equals the current user, and the break ends the loop right
	 * after the removal, so iteration does not go on over the changed list.
	 */
	private void removeLikeObjectsFromPost(NewsFeedPost post)
	{
		String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(currentUserId == null)
		{
			DebugUtil.log("NO CURRENT USER?");
			return;
		}

		for(NewsFeedLike like: post.likes.allItems)
		{
			if(currentUserId.equals(like.userId))
			{
				post.likes.removeObject(like);
				break;
			}
		}
	}

	/**
	 * Clears the user's vote on the post. A 200 with a body lowers whichever count matches
	 * likeState. On any other success code the counts stay as they are, yet the user's entry is
	 * still removed, likeState is set to NONE and the handler receives null.
	 */
	public void removeLikesFromPost(final NewsFeedPost post, final CoreObjectHandler handler)
	{
		setRemovingLikesForPost(post);
		WebService.removeLikes(post, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForPost(post);

				if(statusCode == HttpStatus.SC_OK && response != null)
				{
					if(post.likeState == NewsFeedLikeType.LIKE) {
						post.likesCount--;
					}
					else if(post.likeState == NewsFeedLikeType.DISLIKE) {
						post.dislikesCount--;
					}
				}

				removeLikeObjectsFromPost(post);
				post.likeState = NewsFeedLikeType.NONE;
				handler.onSuccess(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// On failure, the counts, the list and likeState stay as they were.
				removeQueryStateForPost(post);
				handler.onFail(null, false);
			}
		});
	}


	// ------------------------------------------------------------------------------------------------------------
	// Comments Likes
	// ------------------------------------------------------------------------------------------------------------


	public void likeComment(final NewsFeedComment comment, final CoreObjectHandler handler)
	{
		// Comments have no likeState, so an existing like is found by matching the current user id
		// in comment.likes. A match returns the comment as success without a request. The id is
		// read before the null check on comment.
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(comment == null)
		{
			handler.onFail(null, false);
			return;
		}

		if(comment.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId))
		{
			handler.onSuccess(comment);
			return;
		}

		setLikingForComment(comment);
		WebService.likeOn(comment, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForComment(comment);

				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				// Comment and reply votes are parsed as CommentLike, not NewsFeedLike, and passed
				// to the comment overload of addLike.
				CommentLike like = new CommentLike();
				like.fromJSON(response);

				addLike(like, comment);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForComment(comment);
				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, true);
				}
			}
		});
	}

	/**
	 * Dislike counterpart of likeComment. The user's existing DISLIKE entry returns success at
	 * once, a 201 reply goes through addDislike, and only a 403 passes true to onFail.
	 */
	public void unlikeComment(final NewsFeedComment comment, final CoreObjectHandler handler)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(comment.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId))
		{
			handler.onSuccess(comment);
			return;
		}

		setUnlikingForComment(comment);
		WebService.dislikeOn(comment, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForComment(comment);

				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				CommentLike like = new CommentLike();
				like.fromJSON(response);

				addDislike(like, comment);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForComment(comment);
				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, false);
				}
			}
		});
	}

	/**
	 * Same lookup as likeStateForPost, keyed by the comment's serverId.
	 */
	public QueryState likeStateForComment(NewsFeedComment comment)
	{
		QueryState qs = likesQueryStates.get(comment.serverId);
		if(qs != null)
		{
			return qs;
		}

		return QueryState.NONE;
	}

	/**
	 * Called from likeComment and callable directly. A null like changes nothing, and a missing
	 * list is created first. The dislike check must come before removeLikeFromUser, because that
	 * call erases the entry the check looks for. Example: likes 2, dislikes 1 with the user's
	 * DISLIKE entry gives likes 3, dislikes 0, with the new entry at the end of the list.
	 */
	public void addLike(CommentLike like, final NewsFeedComment comment)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(like == null) return;

		if(comment.likes == null) comment.likes = new ArrayList<CommentLike>();

		// A previous dislike from this user no longer counts
		if(comment.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId))
		{
			comment.dislikesCount--;
		}

		// Raised even when the user already has a LIKE entry; likeComment returns early in that
		// case, but a direct caller does not.
		comment.likesCount++;

		comment.removeLikeFromUser(currentUserId);
		comment.likes.add(like);
	}

	/**
	 * Mirror of the comment addLike: likes 3, dislikes 0 with the user's LIKE entry gives likes 2,
	 * dislikes 1, and the LIKE entry is replaced by the new one.
	 */
	public void addDislike(CommentLike like, final NewsFeedComment comment)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(like == null) return;

		if(comment.likes == null) comment.likes = new ArrayList<CommentLike>();

		// A previous like from this user no longer counts
		if(comment.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId))
		{
			comment.likesCount--;
		}

		comment.dislikesCount++;

		comment.removeLikeFromUser(currentUserId);
		comment.likes.add(like);
	}

	private void setLikingForComment(NewsFeedComment comment)
	{
		likesQueryStates.put(comment.serverId, QueryState.LIKE_IN_PROGRESS);
	}

	private void setUnlikingForComment(NewsFeedComment comment)
	{
		likesQueryStates.put(comment.serverId, QueryState.UNLIKE_IN_PROGRESS);
	}

	private void setRemovingLikesForComment(NewsFeedComment comment)
	{
		likesQueryStates.put(comment.serverId, QueryState.REMOVE_LIKE_IN_PROGRESS);
	}

	private void removeQueryStateForComment(NewsFeedComment comment)
	{
		likesQueryStates.remove(comment.serverId);
	}

	public void removeLikesFromComment(final NewsFeedComment comment, final CoreObjectHandler handler)
	{
		// The id is taken when the request starts, so the callback matches the entry of the user
		// who sent it. On a 200 with a body, that user's LIKE or DISLIKE entry decides which count
		// falls, so the lookup must come before removeLikeFromUser. Any success removes the entry
		// and reports null.
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		setRemovingLikesForComment(comment);
		WebService.removeLikes(comment, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForComment(comment);

				if(statusCode == HttpStatus.SC_OK && response != null)
				{
					if(comment.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId)) {
						comment.likesCount--;
					}
					else if(comment.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId)) {
						comment.dislikesCount--;
					}
				}

				comment.removeLikeFromUser(currentUserId);
				handler.onSuccess(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// A failure leaves the comment's list and counts unchanged.
				removeQueryStateForComment(comment);
				handler.onFail(null, false);
			}
		});
	}


	// ------------------------------------------------------------------------------------------------------------
	// Reply Likes
	// ------------------------------------------------------------------------------------------------------------


	public void likeReply(final NewsFeedReply reply, final CoreObjectHandler handler)
	{
		// Same flow as likeComment, applied to a reply. The user's existing LIKE entry in
		// reply.likes returns success at once. Otherwise the reply is marked LIKE_IN_PROGRESS
		// under its serverId, and a 201 reply is added as a CommentLike.
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(reply == null)
		{
			handler.onFail(null, false);
			return;
		}

		if(reply.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId))
		{
			handler.onSuccess(reply);
			return;
		}

		setLikingForReply(reply);
		WebService.likeOn(reply, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForReply(reply);

				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				CommentLike like = new CommentLike();
				like.fromJSON(response);

				addLike(like, reply);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForReply(reply);
				// As in likeComment, both branches pass true to onFail; only the alert differs.
				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, true);
				}
			}
		});
	}

	/**
	 * Dislike counterpart for replies; as with comments, only a 403 failure passes true to onFail.
	 */
	public void unlikeReply(final NewsFeedReply reply, final CoreObjectHandler handler)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(reply.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId))
		{
			handler.onSuccess(reply);
			return;
		}

		setUnlikingForReply(reply);
		WebService.dislikeOn(reply, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForReply(reply);

				if(statusCode != HttpStatus.SC_CREATED || response == null)
				{
					handler.onFail(null, false);
					return;
				}

				CommentLike like = new CommentLike();
				like.fromJSON(response);

				addDislike(like, reply);

				handler.onSuccess(like);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForReply(reply);
				if(statusCode == 403) {
					AlertUtil.showBlocked();
					handler.onFail(null, true);
				} else {
					handler.onFail(null, false);
				}
			}
		});
	}

	/**
	 * Same lookup as the other likeStateFor methods, keyed by the reply's serverId.
	 */
	public QueryState likeStateForReply(NewsFeedReply reply)
	{
		QueryState qs = likesQueryStates.get(reply.serverId);
		if(qs != null)
		{
			return qs;
		}

		return QueryState.NONE;
	}

	/**
	 * Same bookkeeping as the comment overload, on the reply's own counts and list. A prior
	 * DISLIKE entry is found before removeLikeFromUser deletes it, and then the new like is
	 * appended.
	 */
	public void addLike(CommentLike like, final NewsFeedReply reply)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(like == null) return;

		if(reply.likes == null) reply.likes = new ArrayList<CommentLike>();

		// A previous dislike from this user no longer counts
		if(reply.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId))
		{
			reply.dislikesCount--;
		}

		reply.likesCount++;

		reply.removeLikeFromUser(currentUserId);
		reply.likes.add(like);
	}

	/**
	 * Example: likes 1, dislikes 1 with the user's LIKE entry gives likes 0, dislikes 2.
	 */
	public void addDislike(CommentLike like, final NewsFeedReply reply)
	{
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		if(like == null) return;

		if(reply.likes == null) reply.likes = new ArrayList<CommentLike>();

		// A previous like from this user no longer counts
		if(reply.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId))
		{
			reply.likesCount--;
		}

		reply.dislikesCount++;

		reply.removeLikeFromUser(currentUserId);
		reply.likes.add(like);
	}

	private void setLikingForReply(NewsFeedReply reply)
	{
		likesQueryStates.put(reply.serverId, QueryState.LIKE_IN_PROGRESS);
	}

	private void setUnlikingForReply(NewsFeedReply reply)
	{
		likesQueryStates.put(reply.serverId, QueryState.UNLIKE_IN_PROGRESS);
	}

	private void setRemovingLikesForReply(NewsFeedReply reply)
	{
		likesQueryStates.put(reply.serverId, QueryState.REMOVE_LIKE_IN_PROGRESS);
	}

	private void removeQueryStateForReply(NewsFeedReply reply)
	{
		likesQueryStates.remove(reply.serverId);
	}

	public void removeLikesFromReply(final NewsFeedReply reply, final CoreObjectHandler handler)
	{
		// Works like removeLikesFromComment. Counts fall only on a 200 with a body, judged by the
		// user's entry, while any success removes that entry and reports null.
		final String currentUserId = AppSettings.getInstance().currentUser.user.userId;
		setRemovingLikesForReply(reply);
		WebService.removeLikes(reply, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				DebugUtil.log("response: " + response);

				removeQueryStateForReply(reply);

				if(statusCode == HttpStatus.SC_OK && response != null)
				{
					if(reply.likeActionByUser(NewsFeedLikeType.LIKE, currentUserId)) {
						reply.likesCount--;
					}
					else if(reply.likeActionByUser(NewsFeedLikeType.DISLIKE, currentUserId)) {
						reply.dislikesCount--;
					}
				}

				reply.removeLikeFromUser(currentUserId);
				handler.onSuccess(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				removeQueryStateForReply(reply);
				handler.onFail(null, false);
			}
		});
	}
}
