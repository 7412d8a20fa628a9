/* Part of the stand-in backend for this machine (stubs/server): feeds, posts, comments, votes, uploads and live streams (api.example). */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Feeds are newest first, 10 posts a page: "next" (older) pages by ?before=&lt;post id&gt;, "prev"
 * (newer) pages by ?after=&lt;post id&gt;; the first page always carries a prev cursor. Posts
 * are created by POST /v1/post (plain, share with share_id, or live with
 * video_stream_session_id) or from an image upload, which is stored by the S3 stand-in.
 */
final class FeedApi extends Api {

    static final int FEED_PAGE = 10;
    private static final Pattern VIDEO_LINK =
            Pattern.compile("\\s*(https://res\\.cloudinary\\.com/\\S+\\.(?:m4v|mp4))\\s*");

    FeedApi(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) {
        Resp resp = feeds(r);
        if (resp == null) {
            resp = posts(r);
        }
        if (resp == null) {
            resp = comments(r);
        }
        if (resp == null) {
            resp = uploads(r);
        }
        if (resp == null) {
            resp = live(r);
        }
        return resp;
    }

    // ---- feeds ----

    private Resp feeds(Req r) {
        if (r.is("GET", "/v1/feed")) {
            Predicate<Store.Post> filter = p -> true;
            if (r.q("posterFilter") != null) {
                String uid = r.q("posterFilter");
                filter = p -> p.posterId.equals(uid);
            } else if (r.q("teamFilter") != null || r.q("teamFollowedFilter") != null) {
                int id = (int) Store.num(r.q("teamFilter") != null ? r.q("teamFilter") : r.q("teamFollowedFilter"));
                Map<String, Object> team = st.team(id);
                int tag = team == null ? id : (int) Json.num(team, "tag_id", id);
                filter = p -> content(p).tags.contains(tag);
            } else if ("TRUE".equalsIgnoreCase(r.q("hotFilter"))) {
                filter = p -> !p.votes.isEmpty() || !liveComments(p.commentIds).isEmpty() || !p.sharers.isEmpty();
            }
            return feed(r, filter);
        }
        if (r.is("GET", "/v2/feed/profile/*") || r.is("GET", "/v2/feed/profile/*/userPhoto")
                || r.is("GET", "/v2/feed/profile/*/tag/*") || r.is("GET", "/v2/feed/profile/*/tag/*/userPhoto")) {
            String uid = r.arg(0);
            int tag = r.path.contains("/tag/") ? (int) Store.num(r.arg(1)) : -1;
            boolean photos = r.path.endsWith("/userPhoto");
            return feed(r, p -> p.posterId.equals(uid) && (tag < 0 || content(p).tags.contains(tag))
                    && (!photos || content(p).photoUrl != null));
        }
        return null;
    }

    /** The original of a share, otherwise the post itself. */
    private Store.Post content(Store.Post p) {
        return p.sharedId != null && st.posts.containsKey(p.sharedId) ? st.posts.get(p.sharedId) : p;
    }

    private Resp feed(Req r, Predicate<Store.Post> filter) {
        Store.User viewer = viewer(r);
        List<Store.Post> all = new ArrayList<>();
        for (Store.Post p : st.posts.values()) {
            if (st.post(p.id) != null && !st.blocked(viewer, st.user(p.posterId)) && filter.test(p)) {
                all.add(p);
            }
        }
        all.sort(Comparator.comparingLong((Store.Post p) -> Store.num(p.id)).reversed());
        List<String> cursors = List.of("before", "after");
        List<Object> items = new ArrayList<>();
        if (r.q("after") != null) {
            long after = Store.num(r.q("after"));
            String newest = r.q("after");
            for (Store.Post p : all) {
                if (Store.num(p.id) > after && items.size() < 50) {
                    items.add(postJson(p, viewer));
                    newest = items.size() == 1 ? p.id : newest;
                }
            }
            return ok(Json.obj("posts", items, "prev", pagePath(r, cursors, "after", newest)));
        }
        long before = r.q("before") == null ? Long.MAX_VALUE : Store.num(r.q("before"));
        List<Store.Post> older = new ArrayList<>();
        for (Store.Post p : all) {
            if (Store.num(p.id) < before) {
                older.add(p);
            }
        }
        for (int k = 0; k < older.size() && k < FEED_PAGE; k++) {
            items.add(postJson(older.get(k), viewer));
        }
        String next = older.size() > FEED_PAGE ? pagePath(r, cursors, "before", older.get(FEED_PAGE - 1).id) : null;
        String prev = r.q("before") != null ? null
                : pagePath(r, cursors, "after", all.isEmpty() ? "0" : all.get(0).id);
        return ok(Json.obj("posts", items, "next", next, "prev", prev));
    }

    // ---- posts ----

    private Resp posts(Req r) {
        if (r.is("GET", "/v1/post/*")) {
            Store.Post p = st.post(r.arg(0));
            return p == null ? fail(404, "NOT_FOUND", "This post was deleted.") : ok(postJson(p, viewer(r)));
        }
        if (r.is("GET", "/v1/post/*/url")) {
            Store.Post p = st.post(r.arg(0));
            return p == null ? fail(404, "NOT_FOUND", "This post was deleted.")
                    : ok(Json.obj("post_url", Store.WEB + "/post/" + p.id));
        }
        if (r.is("GET", "/v1/post/*/utags")) {
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            List<Object> out = new ArrayList<>();
            for (Store.User u : visible(content(p).utags, viewer(r))) {
                out.add(userJson(u));
            }
            return ok(out);
        }
        if (r.is("DELETE", "/v1/post/*/utags/*")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            if (!u.id.equals(r.arg(1)) && !u.id.equals(p.posterId)) {
                return fail(403, "FORBIDDEN", "You can't remove this tag.");
            }
            p.utags.remove(r.arg(1));
            return done();
        }
        if (r.is("GET", "/v1/post/*/likes")) {
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            List<String> voters = new ArrayList<>(p.votes.keySet());
            java.util.Collections.reverse(voters);
            return ok(offsetPage(r, "likes", voters, uid -> likeJson(uid, p.votes.get(uid))));
        }
        if (r.is("POST", "/v1/post")) {
            return create(me(r), r.obj(), null);
        }
        if (r.is("PUT", "/v1/post/*")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(0));
            if (p == null || !p.posterId.equals(u.id)) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            apply(p, r.obj());
            return crossPosted(u, r.obj(), p, 200);
        }
        if (r.is("DELETE", "/v1/post/*")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(0));
            if (p == null || !p.posterId.equals(u.id)) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            p.deleted = true;
            if (p.sharedId != null && st.posts.containsKey(p.sharedId)) {
                st.posts.get(p.sharedId).sharers.remove(u.id);
            }
            return done();
        }
        if (r.is("POST", "/v1/post/*/likestates") || r.is("DELETE", "/v1/post/*/likestates")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            if (st.blocked(u, st.user(p.posterId))) {
                return fail(403, "BLOCKED_USER", "You can't vote on this post.");
            }
            Store.User poster = st.user(p.posterId);
            String old = p.votes.get(u.id);
            poster.score -= weight(old);
            if (r.method.equals("DELETE")) {
                p.votes.remove(u.id);
                return ok(Json.obj("likes_count", count(p.votes, "LIKE"), "dislikes_count", count(p.votes, "DISLIKE")));
            }
            String type = "DISLIKE".equals(Json.str(r.obj(), "type")) ? "DISLIKE" : "LIKE";
            p.votes.remove(u.id);
            p.votes.put(u.id, type);
            poster.score += weight(type);
            if (!type.equals(old)) {
                st.notify(poster.id, u, type.equals("LIKE") ? "PUPVOTE" : "PDOWNVOTE", p.id,
                        type.equals("LIKE") ? "upvoted your post." : "downvoted your post.");
            }
            return ok(201, likeJson(u.id, type));
        }
        return null;
    }

    private static int weight(String vote) {
        return "LIKE".equals(vote) ? 1 : "DISLIKE".equals(vote) ? -1 : 0;
    }

    /** A new post: plain, a share (share_id), a live stream (video_stream_session_id) or from an upload. */
    private Resp create(Store.User u, Map<String, Object> b, Store.Upload upload) {
        Store.Post p = new Store.Post();
        String shareId = Json.str(b, "share_id");
        if (shareId != null) {
            Store.Post original = st.post(shareId);
            if (original == null) {
                return fail(404, "NOT_FOUND", "The post you tried to share no longer exists.");
            }
            Store.Post origin = content(original);
            if (st.blocked(u, st.user(origin.posterId))) {
                return fail(403, "BLOCKED_USER", "You can't share this post.");
            }
            p.sharedId = origin.id;
            origin.sharers.add(u.id);
            st.notify(origin.posterId, u, "PSHARE", origin.id, "shared your post.");
        }
        p.id = String.valueOf(st.next("post"));
        p.posterId = u.id;
        p.date = Store.now();
        apply(p, b);
        if (upload != null) {
            attach(p, upload);
        }
        String session = Json.str(b, "video_stream_session_id");
        if (session != null) {
            p.liveSession = session;
            p.photoType = "uvstream";
            Store.Live live = st.lives.get(session);
            if (live != null) {
                live.postId = p.id;
            }
        }
        st.posts.put(p.id, p);
        return crossPosted(u, b, p, 201);
    }

    /** The post; 206 with the error codes when a network it was to go to is not linked. */
    private Resp crossPosted(Store.User u, Map<String, Object> b, Store.Post p, int status) {
        Map<String, Object> j = postJson(p, u);
        boolean partial = false;
        if (Json.bool(b, "useTwitter") && u.twitterToken == null) {
            j.put("twitter_error_code", "TWITTER_AUTH_FAILURE");
            partial = true;
        }
        if (Json.bool(b, "useFacebook") && u.facebookToken == null) {
            j.put("facebook_error_code", "FACEBOOK_AUTH_FAILURE");
            partial = true;
        }
        if (partial) {
            j.put("partial_success_message", "Your post went up, but it could not be shared to every network.");
        }
        return ok(partial ? 206 : status, j);
    }

    /** Sets the fields UserPost.toJSON / PublishLiveBody send; a video link ending the message becomes the video. */
    private void apply(Store.Post p, Map<String, Object> b) {
        String message = Json.str(b, "message");
        if (message != null) {
            Matcher m = VIDEO_LINK.matcher(message);
            if (m.find()) {
                p.sourceLink = m.group(1);
                p.video = true;
                message = (message.substring(0, m.start()) + " " + message.substring(m.end())).trim();
            }
        }
        p.message = message;
        p.tags.clear();
        for (Object t : Json.arr(b, "tags")) {
            long id = Json.num(t, "id", -1);
            if (id >= 0 && !p.tags.contains((int) id)) {
                p.tags.add((int) id);
            }
        }
        List<String> before = new ArrayList<>(p.utags);
        p.utags.clear();
        for (Object t : Json.arr(b, "utags")) {
            String id = Json.str(t, "id");
            if (id != null && st.user(id) != null && !p.utags.contains(id)) {
                p.utags.add(id);
                if (!before.contains(id)) {
                    st.notify(id, st.user(p.posterId), "UTAG", p.id, "tagged you in a post.");
                }
            }
        }
        p.venueId = Json.str(b, "venue_id");
        p.venueName = Json.str(b, "venue_name");
        p.checkin = p.venueId != null;
        p.type = p.checkin ? "checkin" : "article";
        p.lat = Json.dbl(b, "latitude");
        p.lng = Json.dbl(b, "longitude");
        if (Json.str(b, "photo_url") != null) {
            p.photoUrl = Json.str(b, "photo_url");
            p.photoType = Json.str(b, "photo_type") != null ? Json.str(b, "photo_type") : "user";
        }
        // A shared article (as the backend's link posts carry it); the app itself sends none.
        if (Json.str(b, "source_link") != null) {
            p.sourceLink = Json.str(b, "source_link");
            p.sourceName = Json.str(b, "source_name");
            p.photoTitle = Json.str(b, "photo_title");
        }
    }

    // ---- comments and replies ----

    private Resp comments(Req r) {
        if (r.is("GET", "/v1/post/*/comments")) {
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            List<Store.Comment> all = liveComments(p.commentIds);
            int end = all.size();
            for (int k = 0; k < all.size(); k++) {
                if (all.get(k).id.equals(r.q("before"))) {
                    end = k;
                }
            }
            int from = Math.max(0, end - PAGE);
            List<Object> items = new ArrayList<>();
            for (Store.Comment c : all.subList(from, end)) {
                items.add(commentJson(c, viewer(r)));
            }
            return ok(Json.obj("comments", items,
                    "prev", from > 0 ? "/v1/post/" + p.id + "/comments?before=" + all.get(from).id : null));
        }
        if (r.is("POST", "/v1/post/*/comments")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(0));
            if (p == null) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            if (st.blocked(u, st.user(p.posterId))) {
                return fail(403, "BLOCKED_USER", "You can't comment on this post.");
            }
            Store.Comment c = newComment(u, p.id, null, Json.str(r.obj(), "message"));
            p.commentIds.add(c.id);
            st.notify(p.posterId, u, "PCOMMENT", p.id, "commented on your post.");
            for (String other : commenters(p)) {
                if (!other.equals(p.posterId)) {
                    st.notify(other, u, "COMMENT", p.id, "also commented on a post.");
                }
            }
            return ok(201, commentJson(c, u));
        }
        if (r.is("DELETE", "/v1/post/*/comments/*")) {
            Store.User u = me(r);
            Store.Comment c = st.comment(r.arg(1));
            Store.Post p = st.posts.get(r.arg(0));
            if (c == null || p == null || !(u.id.equals(c.posterId) || u.id.equals(p.posterId))) {
                return fail(404, "NOT_FOUND", "No such comment.");
            }
            c.deleted = true;
            return done();
        }
        if (r.is("POST", "/v1/comment/*/replies")) {
            Store.User u = me(r);
            Store.Comment parent = st.comment(r.arg(0));
            if (parent != null && parent.parentId != null) {
                parent = st.comment(parent.parentId);
            }
            Store.Post p = parent == null ? null : st.post(parent.postId);
            if (p == null) {
                return fail(404, "NOT_FOUND", "This comment was deleted.");
            }
            if (st.blocked(u, st.user(p.posterId)) || st.blocked(u, st.user(parent.posterId))) {
                return fail(403, "BLOCKED_USER", "You can't reply here.");
            }
            Map<String, Object> b = r.obj();
            Store.Comment reply = newComment(u, p.id, parent.id, Json.str(b, "message"));
            reply.toUserId = Json.str(b, "to_user_id") != null ? Json.str(b, "to_user_id") : parent.posterId;
            parent.replyIds.add(reply.id);
            st.notify(reply.toUserId, u, "REPLY", p.id, "replied to your comment.");
            if (!p.posterId.equals(reply.toUserId)) {
                st.notify(p.posterId, u, "PREPLY", p.id, "replied to a comment on your post.");
            }
            return ok(201, commentJson(reply, u));
        }
        if (r.is("DELETE", "/v1/comment/*/replies/*")) {
            Store.User u = me(r);
            Store.Comment reply = st.comment(r.arg(1));
            Store.Post p = reply == null ? null : st.posts.get(reply.postId);
            if (reply == null || p == null || !(u.id.equals(reply.posterId) || u.id.equals(p.posterId))) {
                return fail(404, "NOT_FOUND", "No such reply.");
            }
            reply.deleted = true;
            return done();
        }
        if (r.is("POST", "/v1/comment/*/likestates") || r.is("DELETE", "/v1/comment/*/likestates")) {
            Store.User u = me(r);
            Store.Comment c = st.comment(r.arg(0));
            Store.Post p = c == null ? null : st.post(c.postId);
            if (p == null) {
                return fail(404, "NOT_FOUND", "This comment was deleted.");
            }
            if (st.blocked(u, st.user(c.posterId)) || st.blocked(u, st.user(p.posterId))) {
                return fail(403, "BLOCKED_USER", "You can't vote here.");
            }
            if (r.method.equals("DELETE")) {
                c.votes.remove(u.id);
                return ok(Json.obj("likes_count", count(c.votes, "LIKE"), "dislikes_count", count(c.votes, "DISLIKE")));
            }
            String type = "DISLIKE".equals(Json.str(r.obj(), "type")) ? "DISLIKE" : "LIKE";
            String old = c.votes.put(u.id, type);
            if (!type.equals(old)) {
                String kind = (c.parentId == null ? "PCOMMENT_" : "PCOMMENT_REPLY_") + (type.equals("LIKE") ? "UPVOTE" : "DOWNVOTE");
                st.notify(c.posterId, u, kind, p.id, (type.equals("LIKE") ? "upvoted" : "downvoted")
                        + (c.parentId == null ? " your comment." : " your reply."));
            }
            return ok(201, Json.obj("id", u.id, "user_id", u.id, "type", type));
        }
        return null;
    }

    private Store.Comment newComment(Store.User u, String postId, String parentId, String message) {
        Store.Comment c = new Store.Comment();
        c.id = String.valueOf(st.next("comment"));
        c.postId = postId;
        c.parentId = parentId;
        c.posterId = u.id;
        c.message = message == null ? "" : message;
        c.date = Store.now();
        st.comments.put(c.id, c);
        return c;
    }

    private List<String> commenters(Store.Post p) {
        List<String> out = new ArrayList<>();
        for (Store.Comment c : liveComments(p.commentIds)) {
            if (!out.contains(c.posterId)) {
                out.add(c.posterId);
            }
        }
        return out;
    }

    // ---- image uploads (the bytes go to the S3 stand-in) ----

    static String objectKey(Store.Upload up) {
        return Store.UPLOAD_BUCKET + "/" + up.filename;
    }

    private Map<String, Object> registration(Store.Upload up) {
        return Json.obj("id", up.id, "ext", up.ext, "filename", up.filename, "endpoint", Store.S3,
                "bucket", Store.UPLOAD_BUCKET, "key", "STUBACCESSKEY" + up.userId, "secret", "stub-secret-" + up.id,
                "token", "stub-session-" + up.id);
    }

    private void attach(Store.Post p, Store.Upload up) {
        p.photoUrl = Store.S3 + "/" + objectKey(up);
        p.photoType = "user";
        p.uploadId = up.id;
        up.postId = p.id;
    }

    private Resp uploads(Req r) {
        if (!r.path.startsWith("/v1/user/") || !r.path.contains("/upload")) {
            return null;
        }
        Store.User u = me(r);
        if (r.is("POST", "/v1/user/*/upload")) {
            Map<String, Object> b = r.obj();
            Store.Upload up = new Store.Upload();
            up.id = String.valueOf(st.next("upload"));
            up.userId = u.id;
            up.type = Json.str(b, "type") == null ? "POST" : Json.str(b, "type");
            up.ext = Json.str(b, "ext") == null ? "jpg" : Json.str(b, "ext");
            up.filename = "u" + u.id + "/" + up.id + "." + up.ext;
            st.uploads.put(up.id, up);
            return ok(registration(up));
        }
        if (r.is("GET", "/v1/user/*/upload/all")) {
            List<Object> jobs = new ArrayList<>();
            for (Store.Upload up : st.uploads.values()) {
                if (up.userId.equals(u.id) && !up.completed) {
                    String status = !up.uploaded ? "PROCESSING" : st.objects.containsKey(objectKey(up)) ? "DONE" : "FAILED";
                    jobs.add(Json.obj("id", up.id, "status", status));
                }
            }
            return ok(jobs);
        }
        Store.Upload up = r.segCount() >= 5 ? st.uploads.get(r.seg(4)) : null;
        if (up == null || !up.userId.equals(u.id)) {
            return fail(404, "NOT_FOUND", "No such upload.");
        }
        if (r.is("PUT", "/v1/user/*/upload/*")) {
            if ("UPLOADED".equalsIgnoreCase(r.q("status"))) {
                up.uploaded = true;
            }
            return done();
        }
        if (r.is("DELETE", "/v1/user/*/upload/*")) {
            st.uploads.remove(up.id);
            return done();
        }
        if (r.is("POST", "/v1/user/*/upload/*/token")) {
            return up.completed ? fail(409, "UPLOAD_COMPLETED", "This upload is already complete.") : ok(registration(up));
        }
        if (r.is("POST", "/v1/user/*/upload/*/post")) {
            up.completed = true;
            Store.Post existing = st.post(up.postId);
            if (existing != null) {
                apply(existing, r.obj());
                attach(existing, up);
                return crossPosted(u, r.obj(), existing, 201);
            }
            return create(u, r.obj(), up);
        }
        if (r.is("PUT", "/v1/user/*/upload/*/post")) {
            Store.Post p = st.post(up.postId);
            if (p == null) {
                // Not posted yet: the post is made when the app sends it with its text.
                return fail(424, "UPLOAD_NOT_POSTED", "This upload is not part of a post yet.");
            }
            up.completed = true;
            return ok(201, postJson(p, u));
        }
        if (r.is("PUT", "/v1/user/*/upload/*/post/*") || r.is("POST", "/v1/user/*/upload/*/post/*/complete")) {
            Store.Post p = st.post(r.arg(2));
            if (p == null || !p.posterId.equals(u.id)) {
                return fail(404, "NOT_FOUND", "This post was deleted.");
            }
            if (r.method.equals("PUT")) {
                apply(p, r.obj());
            }
            attach(p, up);
            up.completed = true;
            return r.method.equals("PUT") ? crossPosted(u, r.obj(), p, 200) : ok(201, postJson(p, u));
        }
        if (r.is("PUT", "/v1/user/*/upload/*/profile") || r.is("PUT", "/v1/user/*/upload/*/background")) {
            if (!st.objects.containsKey(objectKey(up))) {
                return fail(424, "UPLOAD_MISSING", "The image never arrived.");
            }
            String url = Store.S3 + "/" + objectKey(up);
            if (r.path.endsWith("/profile")) {
                u.imageUrl = url;
            } else {
                u.backgroundUrl = url;
            }
            up.completed = true;
            return ok(201, userJson(u));
        }
        return null;
    }

    // ---- live streams ----

    private Resp live(Req r) {
        if (r.is("POST", "/v2/user/*/upload/stream")) {
            Store.Live live = new Store.Live();
            live.userId = me(r).id;
            live.sessionId = "live-session-" + st.next("live");
            st.lives.put(live.sessionId, live);
            return ok(streamConfig(live.sessionId, "publisher"));
        }
        if (r.is("POST", "/v2/user/*/upload/stream/session/*/archive")) {
            Store.User u = me(r);
            Store.Live live = st.lives.get(r.arg(1));
            if (live == null || !live.userId.equals(u.id)) {
                return fail(404, "NOT_FOUND", "No such stream.");
            }
            live.archiveId = "archive-" + st.next("archive");
            return ok(Json.obj("stream_archive_id", live.archiveId));
        }
        if (r.is("POST", "/v2/user/*/upload/stream/post/*/stop")) {
            Store.User u = me(r);
            Store.Post p = st.post(r.arg(1));
            if (p == null || !p.posterId.equals(u.id)) {
                return fail(404, "NOT_FOUND", "No such post.");
            }
            Map<String, Object> b = r.obj();
            p.liveSubscribers = (int) Json.num(b, "subscriber_count", 0);
            p.liveDuration = (int) Json.num(b, "stream_duration", 0);
            p.liveUp = (int) Json.num(b, "karma_upvotes", 0);
            p.liveDown = (int) Json.num(b, "karma_downvotes", 0);
            String archive = Json.str(b, "stream_archive_id");
            Store.Live live = st.lives.get(p.liveSession);
            if (archive == null && live != null) {
                archive = live.archiveId;
            }
            if (archive != null) {
                p.liveArchiveUrl = Store.CLOUDINARY_RES + archive + ".mp4";
            }
            return done();
        }
        if (r.is("GET", "/v2/feed/video/stream/*/token")) {
            me(r);
            return st.lives.containsKey(r.arg(0)) ? ok(streamConfig(r.arg(0), "subscriber"))
                    : fail(404, "NOT_FOUND", "No such stream.");
        }
        return null;
    }

    private Map<String, Object> streamConfig(String session, String role) {
        // The token is only "T1==" followed by the role, the session id and a random value, with
        // no signature from an API secret, unlike tokens made by the OpenTok server SDKs, so a
        // real OpenTok session would not accept it.
        return Json.obj("api_key", ArenaApi.OPENTOK_KEY, "sessionid", session,
                "token", "T1==" + role + "-" + session + "-" + Store.random());
    }
}
