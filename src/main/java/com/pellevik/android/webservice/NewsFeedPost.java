/*
 * Models one news-feed post: fromJSON fills the public fields from a server payload, and the
 * has/is predicates then derive display decisions from those fields. A post owns two PaginatedList
 * instances, for its comments and likes. feedComment tracks the newest loaded comment: it is
 * recomputed at the end of each parse and replaced by appendComment. The share actions (clipboard,
 * email, text, abuse report) all go through loadPublicUrl. That method fetches the public link
 * once, caches it in publicUrl, then runs the given handler; every share action's failure handler
 * is empty. Equality and hashing rest on serverId alone.
 */
package com.pellevik.android.webservice;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DateUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.teams.Team;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedPost extends CoreObject {
    public String serverId;
	public String venueName;
	public double latitude;
	public double longitude;
    public String venueId;


    public NewsFeedPostType type;
	public Date date;
	public String posterId;
	public String posterImageUrl;
    public int posterScore;
	public String posterLocation;
	public String posterName;
	public String message;
	public String photoUrl;
	public int likesCount;
	public int dislikesCount;
	public int shareCount;
	public int commentCount;
	public boolean hasShared;
	public boolean isCheckin;
	public String photoTitle;
	public NewsFeedPostPhotoType photoType;

    /**
     * These three stay null when the payload lacks their keys, because fromJSON reads them with a
     * null fallback.
     */
    public String partialPostError;
    public String twitterError;
    public String facebookError;

	public String sourceLink;
	public String sourceName;

	public String sharedPostId;
	public String sharedPosterId;
	public String sharedPosterName;
	public String sharedPosterImageUrl;
    public int sharedPosterScore;

    public boolean isVideo;

	public NewsFeedLikeType likeState;

	/**
	 * Created with the object, so comments and likes are non-null from construction; fromJSON
	 * refills these same instances rather than assigning new ones.
	 */
	public PaginatedList<NewsFeedComment> comments = new PaginatedList<>("comments");
	public PaginatedList<NewsFeedLike> likes = new PaginatedList<>("likes");

    public String publicUrl;

    public boolean isPending;

    public boolean markDeleted;

    public String videoThumbnail;

    /**
     * Tracked apart from userTags: it is parsed from utags_count and decremented by removeUserTag,
     * so it may differ from the number of loaded tags.
     */
    public int userTagCount;

    public List<User> userTags;

    /**
     * The last item of comments after a parse, or the comment most recently passed to
     * appendComment; set to null by a parse when hasComments is false.
     */
    public NewsFeedComment feedComment;

    public List<Team> teams;


    /**
     * The live-stream strings are read without a null fallback, so absent keys give an empty
     * string; absent ints give 0.
     */
    public String liveStreamingSessionId;
    public int liveStreamingLikesCount;
    public int liveStreamingDislikesCount;
    public int liveStreamingDurationInSec;
    public String liveArchiveUrl;
    public int liveSubscriberCount;

    public NewsFeedPost() {
        super();
        // Gives photoType a value before any parse, so hasMessage can compare it on a fresh post.
        photoType = NewsFeedPostPhotoType.NONE;
    }

    public String getByLine() {
        return DateUtil.shortFuzzyString(date);
    }

    /**
     * Returns false only when there is no message text, no user tags, and either no source link or
     * media whose photo type is not USER. Example: empty message, no tags, sourceLink set,
     * photoType ARTICLE gives false. The same post with photoType USER gives true, as does any
     * post with at least one user tag.
     */
    public boolean hasMessage() {
        if ((message == null || message.isEmpty()) && (userTags == null || userTags.size() <= 0) && ((sourceLink == null || sourceLink.isEmpty()) || (hasMedia() && photoType != NewsFeedPostPhotoType.USER))) {
            return false;
        }
        return true;
    }

    /**
     * A photo URL alone is enough; hasUploadedVideo, by contrast, looks only at sourceLink.
     */
    public boolean hasMedia() {
        return ((sourceLink != null && !sourceLink.isEmpty()) || (photoUrl != null && !photoUrl.isEmpty()));
    }

    public boolean hasTeams() {
        // Only the first team is checked. A tag whose id was missing from the payload parses to 0,
        // which makes this false.
        return teams != null && teams.size() > 0 && teams.get(0).tagId !=0;
    }

    public boolean hasPhoto() {
        return photoUrl != null && !photoUrl.isEmpty();
    }

    public boolean hasVotes() {
        return (likesCount > 0 || dislikesCount > 0);
    }

    public boolean hasComments() {
        // Needs both loaded comment items and a positive server count, so a post whose count is
        // zero reports no comments even when items were loaded.
        return comments != null && comments.allItems.size() > 0 && commentCount > 0;
    }

    public boolean isShare() {
        return sharedPostId != null && sharedPosterId != null;
    }

    public boolean hasUploadedVideo() {
        // Decides from the link text alone: the link must contain a fixed host substring and end
        // in .mp4 or .m4v, compared case-sensitively.
        return (sourceLink != null && sourceLink.contains("cloudinary") && (sourceLink.endsWith(".mp4") || sourceLink.endsWith(".m4v")));
    }

	@Override
	public boolean equals(Object o) {
		// The instanceof test also rejects null, so no separate null check is needed.
		if (!(o instanceof NewsFeedPost)) {
			return false;
		}

		if (this == o) {
			return true;
		}

        NewsFeedPost post = (NewsFeedPost)o;

        // When serverId is null, only the identical instance (caught above) is equal; hashCode
        // returns 0 for such posts, which stays consistent with this.
        return (serverId != null && serverId.equals(post.serverId));
	}

    @Override
    public int hashCode() {
        return serverId != null ? serverId.hashCode() : 0;
    }

	@Override
	public void fromJSON(JSONObject data) {
        data = CoreObject.getPayloadIfNeeded(data);

        serverId = data.optString("id", null);
		latitude = data.optDouble("latitude", 0.0);
		longitude = data.optDouble("longitude", 0.0);
		
		venueName = data.optString("venue_name", null);
        // Unlike venueName, there is no null fallback here, so an absent venue_id yields an empty
        // string.
        venueId = data.optString("venue_id");
		
		// A missing or unknown type falls back to ARTICLE inside forString.
		type = NewsFeedPostType.forString(data.optString("type", null));
		date = CoreObject.parseDate(data.optString("date", null));
		posterImageUrl = data.optString("poster_image_url", null);
        posterScore = data.optInt("poster_score");
		posterLocation = data.optString("poster_location", null);
		posterId = data.optString("poster_id", null);
		posterName = data.optString("poster_name", null);

		message = data.optString("message", null);

        if (message != null) {
            message = message.trim();
        }

		photoUrl = data.optString("photo_url", null);

        // A missing or unrecognized photo_type becomes NONE.
        photoType = NewsFeedPostPhotoType.forString(data.optString("photo_type", null));


		photoTitle = data.optString("photo_title", null);

		sourceName = data.optString("source_name", null);
		
		sourceLink = data.optString("source_link", null);
        // Must run after sourceLink is assigned, because the thumbnail is derived from it. It
        // writes videoThumbnail only for uploaded videos and otherwise leaves any earlier value in
        // place.
        parseVideoThumbnail();

		likesCount = data.optInt("likes_count");
		dislikesCount = data.optInt("dislikes_count");
		shareCount = data.optInt("share_count");
		commentCount = data.optInt("comment_count");
		sharedPostId = data.optString("shared_id", null);
		sharedPosterId = data.optString("shared_poster_id", null);
        sharedPosterName = data.optString("shared_poster_name", null);
		sharedPosterImageUrl = data.optString("shared_poster_image_url", null);
        sharedPosterScore = data.optInt("shared_poster_score");
        // Only the integer 1 counts as video; a missing key, 0 or a non-numeric value gives false.
        isVideo = data.has("video") && data.optInt("video") == 1;

		likeState = NewsFeedLikeType.forString(data.optString("like_state", null));

		hasShared = data.optBoolean("share_state");
		isCheckin = data.optBoolean("checkin");

		// Both lists are refilled in place. When a key is absent, optJSONObject returns null and
		// that null is passed straight to the list's fromJSON.
		likes.fromJSON(data.optJSONObject("likes"));
		comments.fromJSON(data.optJSONObject("comments"));

        liveStreamingSessionId = data.optString("video_stream_session_id");
        liveStreamingDurationInSec = data.optInt("video_stream_stats_duration");
        liveStreamingLikesCount = data.optInt("video_stream_karma_upvotes");
        liveStreamingDislikesCount = data.optInt("video_stream_stats_karma_downvotes");
        liveArchiveUrl = data.optString("video_stream_archive_id");
        liveSubscriberCount = data.optInt("video_stream_stats_subscriber_count");

        // teams is rebuilt only when a tags array is present, and otherwise keeps its previous
        // value (null on a fresh post). A tag element missing id or name gets 0 or an empty
        // string.
        if (data.optJSONArray("tags") != null) {
            JSONArray tags = data.optJSONArray("tags");
            teams = new ArrayList<>(tags.length());
            for (int i = 0; i < tags.length(); i++) {
                JSONObject theTagData = tags.optJSONObject(i);
                Team theTag = new Team();
                theTag.tagId = theTagData.optInt("id");
                theTag.name = theTagData.optString("name");
                teams.add(theTag);
            }
        }

        // If utags holds something other than an array, optJSONArray yields null, and that null is
        // passed to parseUserArray.
        if (data.has("utags")) {
            JSONArray tags = data.optJSONArray("utags");
            userTags = User.parseUserArray(tags);
        }

        userTagCount = data.optInt("utags_count");

        facebookError = data.optString("facebook_error_code", null);
        twitterError = data.optString("twitter_error_code", null);
        partialPostError = data.optString("partial_success_message", null);

        // Must come last, because it reads both the freshly parsed comments list and commentCount.
        refreshFeedComment();
	}

    /**
     * Swaps the extension for .jpg and inserts a fixed transformation segment after every
     * "upload/". Example: .../upload/v1/clip.mp4 becomes
     * .../upload/vs_25,dl_200,w_300/v1/clip.jpg.
     */
    private void parseVideoThumbnail() {
        if (hasUploadedVideo()) {
            if (sourceLink.endsWith(".mp4")) {
                videoThumbnail = sourceLink.replace(".mp4", ".jpg").replace("upload/", "upload/vs_25,dl_200,w_300/");
            } else if (sourceLink.endsWith(".m4v")) {
                videoThumbnail = sourceLink.replace(".m4v", ".jpg").replace("upload/", "upload/vs_25,dl_200,w_300/");
            }
        }
    }

    /**
     * Always bumps commentCount and sets feedComment. The comment is added to the loaded items
     * only when no further page is pending, so allItems stays a contiguous run of loaded items.
     */
    public void appendComment(NewsFeedComment comment) {
        commentCount ++;

        if (!comments.hasNextSet()) {
            comments.appendObjectToList(comment);
        }

        feedComment = comment;
    }

    private void refreshFeedComment() {
        if (hasComments()) {
            // The last loaded item is treated as the newest comment.
            feedComment = comments.allItems.get(comments.allItems.size()-1);
        } else {
            feedComment = null;
        }
    }

    /**
     * Reparses this same instance in place from the fetched post, then hands it to
     * handler.onSuccess. A non-200 status or a response with no success payload calls onFail with
     * null; a transport failure calls onFail with the post.
     */
    public void refresh(final CoreObjectHandler handler) {
        final NewsFeedPost post = this;
        WebService.getSinglePostById(serverId, new FCJsonResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject payload = WebService.ifSuccessReturnPayload(response);

                if (statusCode == 200 && payload != null) {
                    post.fromJSON(payload);
                    handler.onSuccess(post);
                } else {
                    handler.onFail(null, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                handler.onFail(post, false);
            }

        });
    }

    /**
     * Once publicUrl is non-null, the handler runs synchronously and no request is sent. A success
     * payload without post_url stores an empty string, which is non-null and so is cached as well.
     */
    public void loadPublicUrl(final CoreObjectHandler handler) {
        // Link already loaded, return post with link URL
        if (publicUrl != null) {
            handler.onSuccess(this);
            return;
        }

        final NewsFeedPost post = this;
        WebService.getPublicURLforPostId(serverId, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                if (payload != null) {
                    // optString without a fallback returns an empty string when post_url is
                    // absent.
                    post.publicUrl = payload.optString("post_url");
                    handler.onSuccess(post);
                } else {
                    handler.onFail(post, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                handler.onFail(post, false);
            }
        });
    }

    public void copyToClipboard() {
        CoreObjectHandler clipboardOnLoadHandler = new CoreObjectHandler() {
            // The copy and the confirmation alert happen only after the link is available; a
            // failed load does nothing visible.
            @Override
            public void onSuccess(CoreObject object) {
                NewsFeedPost post = (NewsFeedPost)object;

                ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(MainActivity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("simple text", post.publicUrl);

                clipboard.setPrimaryClip(clip);
                AlertUtil.show("Link Copied", "The link for this post was copied successfully.");
            }

            @Override
            public void onFail(CoreObject object, boolean didTimeout) { /* Empty */ }
        };

        loadPublicUrl(clipboardOnLoadHandler);
    }

    public void sendInEmail() {
        // The message is captured when sendInEmail is called, so the body uses that text even if
        // the field changes before the link arrives.
        final String message = this.message;

        CoreObjectHandler emailOnLoadHandler = new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                NewsFeedPost post = (NewsFeedPost) object;
                String content;
                // Example: message "Hi\nthere" with link L gives "Hi<br/>there<br/> - <a
                // href=L>L</a>" followed by the download footer. Html.fromHtml then turns this
                // into styled text for EXTRA_TEXT.
                if (message != null && !message.isEmpty()) {
                    String theMessage = message.replace("\n", "<br/>");
                    content = theMessage + "<br/> - ";
                } else {
                    content = "";
                }
                content += "<a href="+ post.publicUrl +">" + post.publicUrl + "</a>";
                content += "<br/> <br/> <br/> Download the Pellevik app <a href=http://ad.apps.fm/APP_LINK_ID> here. </a>";

                // Configure Email Here:
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, "I saw this on Pellevik...");
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

                try {
                    MainActivity.getInstance().startActivity(Intent.createChooser(email, "Pellevik Post"));
                } catch (ActivityNotFoundException ex) {
                    DebugUtil.logError(ex);
                }
            }

            @Override
            public void onFail(CoreObject object, boolean didTimeout) { /* Empty */ }
        };

        loadPublicUrl(emailOnLoadHandler);
    }

    public void sendInText() {
        CoreObjectHandler textOnLoadHandler = new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                NewsFeedPost post = (NewsFeedPost)object;

                // The "sms:" scheme with an "sms_body" extra pre-fills the text message. Like
                // the email paths, startActivity is wrapped in a try here.
                Uri uri = Uri.parse("sms:");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                // The "sms:" URI carries no recipient, so the user chooses one in the messaging
                // app.
                i.putExtra("sms_body", "I saw this on Pellevik: " + post.publicUrl);
                try {
                    MainActivity.getInstance().startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    DebugUtil.logError(ex);
                }
            }

            @Override
            public void onFail(CoreObject object, boolean didTimeout) { /* Empty */ }
        };

        loadPublicUrl(textOnLoadHandler);
    }

    /**
     * Emails a fixed report address. The subject carries serverId, and the body links the post and
     * ends with a "Reason for Report" line for the user to complete.
     */
    public void reportAbuse() {
        CoreObjectHandler textOnLoadHandler = new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                NewsFeedPost post = (NewsFeedPost)object;

                String content;

                content = "Post: <a href="+ post.publicUrl +">" + post.publicUrl + "</a>";
                content += " <br/> Reason for Report: <br/>";

                // Configure Email Here:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String []{"report-abuse@sportsfeed.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Abuse Report for Post with ID: " + post.serverId);
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

                try {
                    MainActivity.getInstance().startActivity(Intent.createChooser(email, "Pellevik Post"));
                } catch (ActivityNotFoundException ex) {
                    DebugUtil.logError(ex);
                }
            }

            @Override
            public void onFail(CoreObject object, boolean didTimeout) { /* Empty */ }
        };

        loadPublicUrl(textOnLoadHandler);
    }

    public void removeUserTag() {
        // Matches the current user through User.equals. userTags must be non-null here, and the
        // count drops only when an element was actually removed.
        boolean found = userTags.remove(AppSettings.getInstance().currentUser.user);

        if (found) {
            userTagCount--;
        }
    }

    public boolean isLiveStreamingPost() {
        // Absent stream keys parse to an empty string, so posts without a stream return false.
        return (liveStreamingSessionId != null && !liveStreamingSessionId.isEmpty());
    }

    public boolean isLiveStreamingEnded() {
        // A positive recorded duration marks the stream as ended; an absent duration parses to 0.
        return liveStreamingDurationInSec > 0;
    }
}
