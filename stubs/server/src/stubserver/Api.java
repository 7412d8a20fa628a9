/* Part of the stand-in backend for this machine (stubs/server): shared envelope, auth and views. */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base of the request handlers: {@link #handle} answers a request it serves, or null to let the
 * next handler try. Holds the backend's envelope
 * {"status":{"success","err_code","user_msg"},"payload"}, the client-token check and the JSON
 * views of users, profiles, posts and comments that several handlers share.
 */
abstract class Api {

    /** Thrown to answer at once (e.g. a missing token); StubServer sends its response. */
    static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final Resp resp;

        Halt(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    final Store st;

    Api(Store st) {
        this.st = st;
    }

    abstract Resp handle(Req r) throws Exception;

    // ---- envelope ----

    static Resp ok(Object payload) {
        return ok(200, payload);
    }

    static Resp ok(int status, Object payload) {
        return Resp.json(status, Json.obj("status", Json.obj("success", true), "payload", payload));
    }

    /** A success envelope with no payload. */
    static Resp done() {
        return Resp.json(200, Json.obj("status", Json.obj("success", true)));
    }

    static Resp fail(int status, String errCode, String message) {
        return Resp.json(status, Json.obj("status",
                Json.obj("success", false, "err_code", errCode, "user_msg", message)));
    }

    // ---- auth ----

    /** The user of the request's client token (raw Authorization value), or null. */
    Store.User viewer(Req r) {
        return st.userByToken(r.header("Authorization"));
    }

    /** The user of the client token; without a valid one the request ends with 401 INVALID_CLIENT_TOKEN. */
    Store.User me(Req r) {
        Store.User u = viewer(r);
        if (u == null) {
            throw new Halt(fail(401, "INVALID_CLIENT_TOKEN", "Please sign in again."));
        }
        if (u.locked) {
            throw new Halt(fail(423, "LOCKED_ACCOUNT", "This account is locked."));
        }
        return u;
    }

    // ---- paging ----

    static final int PAGE = 20;

    /** The path of a page: the request path, its query without the given keys, plus extra pairs. */
    static String pagePath(Req r, List<String> drop, String... extra) {
        StringBuilder b = new StringBuilder(r.path);
        char sep = '?';
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (!drop.contains(e.getKey())) {
                b.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                sep = '&';
            }
        }
        for (int k = 0; k + 1 < extra.length; k += 2) {
            b.append(sep).append(extra[k]).append('=').append(enc(extra[k + 1]));
            sep = '&';
        }
        return b.toString();
    }

    /**
     * An offset page of items: {key:[…], next?} with next = the same path at the next offset.
     * The items key comes first, as PaginatedList takes the first key as the list.
     */
    static <T> Map<String, Object> offsetPage(Req r, String key, List<T> all, Function<T, Object> view) {
        int offset = (int) Math.max(0, Store.num(r.q("offset")));
        List<Object> items = new ArrayList<>();
        for (int k = offset; k < all.size() && k < offset + PAGE; k++) {
            items.add(view.apply(all.get(k)));
        }
        return Json.obj(key, items, "next", offset + PAGE < all.size()
                ? pagePath(r, List.of("offset"), "offset", String.valueOf(offset + PAGE)) : null);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- views ----

    /** A user as both User.fromJSON and Gson's UserResponse read it. */
    Map<String, Object> userJson(Store.User u) {
        List<Object> teams = new ArrayList<>();
        for (int tagId : u.allegiances) {
            Map<String, Object> team = st.teamByTag(tagId);
            teams.add(Json.obj("id", team == null ? 0 : Json.num(team, "id", 0), "tag_id", tagId,
                    "name", team == null ? null : Json.str(team, "name")));
        }
        long posts = st.posts.values().stream().filter(p -> !p.deleted && p.posterId.equals(u.id)).count();
        return Json.obj("id", u.id, "name", u.name(), "first_name", u.firstName, "last_name", u.lastName,
                "headline", u.headline, "image_url", u.imageUrl, "background_url", u.backgroundUrl,
                "score", u.score, "location", u.location, "description", u.description,
                "self_url", u.selfUrl, "post_count", posts,
                "createdDate", u.created, "teams", teams, "registerType", u.registerType, "type", u.type);
    }

    /** The users with these ids that are live and not blocked either way with the viewer. */
    List<Store.User> visible(Iterable<String> ids, Store.User viewer) {
        List<Store.User> out = new ArrayList<>();
        for (String id : ids) {
            Store.User u = st.user(id);
            if (u != null && !st.blocked(viewer, u)) {
                out.add(u);
            }
        }
        return out;
    }

    long followersCount(Store.User u) {
        return st.users.values().stream().filter(o -> !o.deleted && o.follows.contains(u.id)).count();
    }

    /** Profile.fromJSON's object; the account fields only for the user's own profile. */
    Map<String, Object> profileJson(Store.User u, Store.User viewer) {
        Map<String, Object> p = Json.obj("user", userJson(u), "followers_count", followersCount(u),
                "followed_count", (long) visible(u.follows, null).size(),
                "invite_sms_url", Store.WEB + "/invite/" + u.id, "invite_email_url", Store.WEB + "/invite/" + u.id,
                "bump", u.bump, "last_score", u.lastScore, "last_bump", u.lastBump,
                "type", u.type.toLowerCase(), "gender", u.gender);
        if (viewer != null && viewer.id.equals(u.id)) {
            p.put("email", u.email);
            p.put("password", u.password != null);
            p.put("facebook", u.facebookToken != null);
            p.put("facebook_login", u.facebookLogin);
            if (u.facebookToken != null) {
                p.put("facebook_account", u.name());
            }
            p.put("twitter", u.twitterToken != null);
            if (u.twitterName != null) {
                p.put("twitter_account", u.twitterName);
            }
            if (u.birthday != null) {
                p.put("birthday", u.birthday);
            }
            p.put("hasntOnboarded", !u.onboarded);
        }
        return p;
    }

    Map<String, Object> tagJson(int tagId) {
        Map<String, Object> tag = st.tag(tagId);
        return Json.obj("id", tagId, "name", tag == null ? "#" + tagId : Json.str(tag, "name"),
                "img_url", tag == null ? null : Json.str(tag, "img_url"));
    }

    Map<String, Object> likeJson(String userId, String type) {
        Store.User u = st.users.get(userId);
        return Json.obj("id", userId, "user_id", userId, "type", type,
                "image_url", u == null ? null : u.imageUrl, "full_name", u == null ? null : u.name(),
                "headline", u == null ? null : u.headline);
    }

    static int count(Map<String, String> votes, String type) {
        return (int) votes.values().stream().filter(type::equals).count();
    }

    /** A post as NewsFeedPost and LivePushingResponse read it, from the viewer's side. */
    Map<String, Object> postJson(Store.Post p, Store.User viewer) {
        Store.User poster = st.users.get(p.posterId);
        Store.Post content = p;
        Store.User original = null;
        if (p.sharedId != null && st.posts.containsKey(p.sharedId)) {
            content = st.posts.get(p.sharedId);
            original = st.users.get(content.posterId);
        }
        Map<String, Object> j = Json.obj("id", p.id, "type", content.type, "date", p.date,
                "poster_id", poster.id, "poster_name", poster.name(), "poster_image_url", poster.imageUrl,
                "poster_score", poster.score, "poster_location", poster.location,
                "message", p.message != null && !p.message.isEmpty() ? p.message : content.message);
        if (content.lat != 0 && content.lng != 0) {
            j.put("latitude", content.lat);
            j.put("longitude", content.lng);
        }
        j.putAll(Json.obj("venue_name", content.venueName, "venue_id", content.venueId,
                "photo_url", content.photoUrl, "photo_type", content.photoType, "photo_title", content.photoTitle,
                "source_name", content.sourceName, "source_link", content.sourceLink,
                "likes_count", count(p.votes, "LIKE"), "dislikes_count", count(p.votes, "DISLIKE"),
                "share_count", p.sharers.size(), "comment_count", liveComments(p.commentIds).size()));
        if (original != null) {
            j.putAll(Json.obj("shared_id", content.id, "shared_poster_id", original.id,
                    "shared_poster_name", original.name(), "shared_poster_image_url", original.imageUrl,
                    "shared_poster_score", original.score));
        }
        if (content.video) {
            j.put("video", 1);
        }
        if (viewer != null && p.votes.containsKey(viewer.id)) {
            j.put("like_state", p.votes.get(viewer.id));
        }
        j.put("share_state", viewer != null && p.sharers.contains(viewer.id));
        j.put("checkin", content.checkin);

        List<Object> likes = new ArrayList<>();
        List<String> voters = new ArrayList<>(p.votes.keySet());
        for (int k = voters.size() - 1; k >= 0 && likes.size() < PAGE; k--) {
            likes.add(likeJson(voters.get(k), p.votes.get(voters.get(k))));
        }
        j.put("likes", Json.obj("likes", likes,
                "next", voters.size() > PAGE ? "/v1/post/" + p.id + "/likes?offset=" + PAGE : null));

        List<Store.Comment> all = liveComments(p.commentIds);
        int from = Math.max(0, all.size() - 2);
        List<Object> shown = new ArrayList<>();
        for (Store.Comment c : all.subList(from, all.size())) {
            shown.add(commentJson(c, viewer));
        }
        j.put("comments", Json.obj("comments", shown,
                "prev", from > 0 ? "/v1/post/" + p.id + "/comments?before=" + all.get(from).id : null));

        List<Object> tags = new ArrayList<>();
        for (int t : content.tags) {
            tags.add(tagJson(t));
        }
        j.put("tags", tags);
        List<Store.User> tagged = visible(content.utags, null);
        List<Object> utags = new ArrayList<>();
        for (Store.User u : tagged) {
            utags.add(userJson(u));
        }
        j.put("utags", utags);
        j.put("utags_count", utags.size());
        j.put("public_url", Store.WEB + "/post/" + p.id);
        if (p.liveSession != null) {
            j.putAll(Json.obj("video_stream_session_id", p.liveSession,
                    "video_stream_stats_duration", p.liveDuration, "video_stream_karma_upvotes", p.liveUp,
                    "video_stream_stats_karma_downvotes", p.liveDown,
                    "video_stream_archive_id", p.liveArchiveUrl,
                    "video_stream_stats_subscriber_count", p.liveSubscribers));
        }
        return j;
    }

    List<Store.Comment> liveComments(List<String> ids) {
        List<Store.Comment> out = new ArrayList<>();
        for (String id : ids) {
            Store.Comment c = st.comment(id);
            if (c != null && st.user(c.posterId) != null) {
                out.add(c);
            }
        }
        return out;
    }

    /** A comment (with its replies) or a reply, as NewsFeedComment / NewsFeedReply read it. */
    Map<String, Object> commentJson(Store.Comment c, Store.User viewer) {
        Store.User poster = st.users.get(c.posterId);
        List<Object> likes = new ArrayList<>();
        c.votes.forEach((uid, type) -> likes.add(Json.obj("id", uid, "user_id", uid, "type", type)));
        Map<String, Object> j = Json.obj("id", c.id, "poster_id", poster.id, "date", c.date,
                "location", poster.location, "poster_name", poster.name(), "poster_score", poster.score,
                "poster_image_url", poster.imageUrl, "message", c.message,
                "likes_count", count(c.votes, "LIKE"), "dislikes_count", count(c.votes, "DISLIKE"),
                "likes", likes);
        if (c.parentId == null) {
            List<Object> replies = new ArrayList<>();
            for (Store.Comment reply : liveComments(c.replyIds)) {
                replies.add(commentJson(reply, viewer));
            }
            j.put("comment_replies_count", replies.size());
            j.put("comment_replies", replies);
        } else {
            Store.User to = st.users.get(c.toUserId);
            j.put("to_user_id", c.toUserId);
            j.put("to_user_name", to == null ? null : to.name());
        }
        return j;
    }
}
