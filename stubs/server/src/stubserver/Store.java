/* Part of the stand-in backend for this machine (stubs/server): the in-memory state and its seed. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the servers remember, loaded from seed.json at start and changed only by requests.
 * Callers hold the Store's monitor while they read or change it (StubServer does that for every
 * request except PubNub's long poll).
 */
final class Store {

    /** The backend's own base URL: every EnvConfig base and Retrofit's fixed base point here. */
    static final String API = "https://api.example";
    static final String S3 = "https://s3.us-west-2.amazonaws.com";
    /** Not a DNS-style bucket name, so the AWS SDK addresses it path-style on the S3 host. */
    static final String UPLOAD_BUCKET = "stub_uploads";
    static final String WEB = "https://sportsclub.example";
    static final String CLOUDINARY_RES = "https://res.cloudinary.com/example-cloud/video/upload/";

    static final class User {
        String id, email, password, firstName, lastName, headline, location, description, selfUrl,
                imageUrl, backgroundUrl, gender = "UNSET", birthday, slug, type = "INDIVIDUAL",
                registerType = "email", facebookToken, googleSubject, twitterToken, twitterSecret,
                twitterName, regToken;
        int score, bump, lastScore, lastBump, coins;
        long created = System.currentTimeMillis() / 1000;
        boolean onboarded, facebookLogin, locked, deleted, pushEnabled = true;
        final List<Integer> allegiances = new ArrayList<>();
        final Set<String> follows = new LinkedHashSet<>();
        final Set<String> blocks = new LinkedHashSet<>();
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<Map<String, Object>> devices = new ArrayList<>();

        String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }

        /** The user's PubNub id: private chat updates go to channel "chat_user_" + this. */
        String pubnubUuid() {
            return "pn-" + id;
        }
    }

    static final class Post {
        String id, posterId, type = "article", date, message, photoUrl, photoType, photoTitle,
                sourceName, sourceLink, venueId, venueName, sharedId, uploadId,
                liveSession, liveArchiveUrl;
        double lat, lng;
        boolean video, checkin, deleted;
        int liveDuration, liveUp, liveDown, liveSubscribers;
        final List<Integer> tags = new ArrayList<>();
        final List<String> utags = new ArrayList<>();
        /** User id to LIKE or DISLIKE, in voting order. */
        final Map<String, String> votes = new LinkedHashMap<>();
        final Set<String> sharers = new HashSet<>();
        final List<String> commentIds = new ArrayList<>();
    }

    /** A comment on a post, or a reply (parentId = the comment) sharing the same id space. */
    static final class Comment {
        String id, postId, parentId, posterId, toUserId, message, date;
        boolean deleted;
        final Map<String, String> votes = new LinkedHashMap<>();
        final List<String> replyIds = new ArrayList<>();
    }

    static final class Notification {
        int id, score;
        String userId, actorId, type, p1, message, date;
        boolean viewed, seen;
    }

    static final class Upload {
        String id, userId, type, ext, filename, editPostId, postId;
        boolean uploaded, completed;
    }

    static final class Live {
        String sessionId, userId, postId, archiveId;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** Client token to user id. */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, Live> lives = new HashMap<>();

    // catalog and options, as the seed gives them
    List<Object> sports = new ArrayList<>();
    List<Object> tags = new ArrayList<>();
    String teamsModified, tagsModified;
    List<Object> featured = new ArrayList<>();
    Map<String, Object> policies = new LinkedHashMap<>();
    List<Object> scoreHistory = new ArrayList<>();
    List<Object> venues = new ArrayList<>();

    // comments, chat and payment service
    final List<Map<String, Object>> channelComments = new ArrayList<>();
    final List<Map<String, Object>> privateChats = new ArrayList<>();
    /** "me|peer" pairs whose dialog is hidden until the next message. */
    final Set<String> hiddenDialogs = new HashSet<>();
    final List<Map<String, Object>> orders = new ArrayList<>();
    final Set<String> usedPurchaseTokens = new HashSet<>();
    final List<Map<String, Object>> eventLogs = new ArrayList<>();
    List<Object> chargeProducts = new ArrayList<>();
    List<Object> businessProducts = new ArrayList<>();

    // arena / OpenTok event API
    final Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
    final List<Map<String, Object>> events = new ArrayList<>();
    /** "eventId|userId|like" entries of votes already cast. */
    final Set<String> eventVotes = new HashSet<>();
    /** Fan bearer token to the {fanUrl, adminId} it was made for. */
    final Map<String, Map<String, Object>> fanTokens = new HashMap<>();

    // S3 objects ("bucket/key"), Cloudinary videos, Twitter OAuth tokens
    final Map<String, byte[]> objects = new HashMap<>();
    final Map<String, String> objectTypes = new HashMap<>();
    final Map<String, byte[]> videos = new HashMap<>();
    final Map<String, Map<String, String>> twitterTokens = new HashMap<>();

    private final Map<String, Long> seq = new HashMap<>();

    // ---- helpers ----

    static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The next number of a sequence ("user", "post", "comment", ...); seeds use lower ids. */
    synchronized long next(String kind) {
        long n = seq.getOrDefault(kind, 1000L) + 1;
        seq.put(kind, n);
        return n;
    }

    private void atLeast(String kind, String id) {
        try {
            long n = Long.parseLong(id);
            if (n >= seq.getOrDefault(kind, 1000L)) {
                seq.put(kind, n);
            }
        } catch (NumberFormatException ignored) {
            // not numeric: no effect on the sequence
        }
    }

    static long num(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** A live (not deleted) user, or null. */
    User user(String id) {
        User u = id == null ? null : users.get(id);
        return u == null || u.deleted ? null : u;
    }

    User userByToken(String token) {
        return token == null ? null : user(tokens.get(token.trim()));
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (!u.deleted && u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    String issueToken(User u) {
        String t = "ct-" + random();
        tokens.put(t, u.id);
        return t;
    }

    /** True when either user blocks the other. */
    boolean blocked(User a, User b) {
        return a != null && b != null && (a.blocks.contains(b.id) || b.blocks.contains(a.id));
    }

    Post post(String id) {
        Post p = id == null ? null : posts.get(id);
        return p == null || p.deleted || user(p.posterId) == null ? null : p;
    }

    Comment comment(String id) {
        Comment c = id == null ? null : comments.get(id);
        return c == null || c.deleted ? null : c;
    }

    /** The team entry (a seed map) with this team id, or null. */
    Map<String, Object> team(int teamId) {
        for (Map<String, Object> t : teams()) {
            if (Json.num(t, "id", -1) == teamId) {
                return t;
            }
        }
        return null;
    }

    Map<String, Object> teamByTag(int tagId) {
        for (Map<String, Object> t : teams()) {
            if (Json.num(t, "tag_id", -1) == tagId) {
                return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> teams() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object s : sports) {
            for (Object g : Json.arr(s, "groups")) {
                for (Object t : Json.arr(g, "teams")) {
                    all.add((Map<String, Object>) t);
                }
            }
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> tag(int tagId) {
        for (Object t : tags) {
            if (Json.num(t, "id", -1) == tagId) {
                return (Map<String, Object>) t;
            }
        }
        return null;
    }

    /** Records an in-app notification for a user, unless the actor is that user. */
    void notify(String toUserId, User actor, String type, String p1, String message) {
        User to = user(toUserId);
        if (to == null || (actor != null && actor.id.equals(toUserId))) {
            return;
        }
        Notification n = new Notification();
        n.id = (int) next("notification");
        n.userId = toUserId;
        n.actorId = actor == null ? null : actor.id;
        n.type = type;
        n.p1 = p1;
        n.score = to.score;
        n.message = (actor == null ? "" : actor.name() + " ") + message;
        n.date = now();
        notifications.add(n);
    }

    // ---- seed ----

    @SuppressWarnings("unchecked")
    void load(String seedText) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(seedText);
        putObject("config.example/platform.json",
                Json.write(Json.map(seed, "maintenance")).getBytes(StandardCharsets.UTF_8), "application/json");
        sports = Json.arr(seed, "sports");
        tags = Json.arr(seed, "tags");
        teamsModified = Json.str(seed, "teams_last_modified");
        tagsModified = Json.str(seed, "tags_last_modified");
        featured = Json.arr(seed, "featured_messages");
        policies = Json.map(seed, "policies");
        scoreHistory = Json.arr(seed, "score_history");
        venues = Json.arr(seed, "venues");
        chargeProducts = Json.arr(seed, "charge_products");
        businessProducts = Json.arr(seed, "business_products");

        for (Object o : Json.arr(seed, "users")) {
            User u = new User();
            u.id = Json.str(o, "id");
            u.email = Json.str(o, "email");
            u.password = Json.str(o, "password");
            u.firstName = Json.str(o, "first_name");
            u.lastName = Json.str(o, "last_name");
            u.headline = Json.str(o, "headline");
            u.location = Json.str(o, "location");
            u.description = Json.str(o, "description");
            u.imageUrl = Json.str(o, "image_url");
            u.backgroundUrl = Json.str(o, "background_url");
            u.selfUrl = Json.str(o, "self_url");
            u.slug = Json.str(o, "slug");
            u.birthday = Json.str(o, "birthday");
            if (Json.str(o, "gender") != null) {
                u.gender = Json.str(o, "gender");
            }
            if (Json.str(o, "type") != null) {
                u.type = Json.str(o, "type");
            }
            u.score = (int) Json.num(o, "score", 0);
            u.lastScore = u.score;
            u.bump = (int) Json.num(o, "bump", 0);
            u.coins = (int) Json.num(o, "coins", 0);
            u.created = Json.num(o, "created", u.created);
            u.onboarded = Json.bool(o, "onboarded");
            u.facebookToken = Json.str(o, "facebook_token");
            u.facebookLogin = u.facebookToken != null;
            for (Object a : Json.arr(o, "allegiances")) {
                u.allegiances.add(((Number) a).intValue());
            }
            for (Object f : Json.arr(o, "follows")) {
                u.follows.add(String.valueOf(f));
            }
            for (Object b : Json.arr(o, "blocks")) {
                u.blocks.add(String.valueOf(b));
            }
            users.put(u.id, u);
            atLeast("user", u.id);
        }

        for (Object o : Json.arr(seed, "posts")) {
            Post p = new Post();
            p.id = Json.str(o, "id");
            p.posterId = Json.str(o, "poster_id");
            p.date = Json.str(o, "date");
            p.message = Json.str(o, "message");
            p.photoUrl = Json.str(o, "photo_url");
            p.photoType = Json.str(o, "photo_type");
            p.photoTitle = Json.str(o, "photo_title");
            p.sourceName = Json.str(o, "source_name");
            p.sourceLink = Json.str(o, "source_link");
            p.venueId = Json.str(o, "venue_id");
            p.venueName = Json.str(o, "venue_name");
            p.lat = Json.dbl(o, "latitude");
            p.lng = Json.dbl(o, "longitude");
            p.checkin = p.venueId != null;
            p.type = p.checkin ? "checkin" : "article";
            p.sharedId = Json.str(o, "shared_id");
            for (Object t : Json.arr(o, "tags")) {
                p.tags.add(((Number) t).intValue());
            }
            for (Object t : Json.arr(o, "utags")) {
                p.utags.add(String.valueOf(t));
            }
            Map<String, Object> votes = Json.map(o, "votes");
            if (votes != null) {
                votes.forEach((k, v) -> p.votes.put(k, String.valueOf(v)));
            }
            posts.put(p.id, p);
            atLeast("post", p.id);
            if (p.sharedId != null && posts.containsKey(p.sharedId)) {
                Post original = posts.get(p.sharedId);
                original.sharers.add(p.posterId);
            }
            for (Object co : Json.arr(o, "comments")) {
                Comment c = seedComment(co, p.id, null);
                p.commentIds.add(c.id);
                for (Object ro : Json.arr(co, "replies")) {
                    c.replyIds.add(seedComment(ro, p.id, c.id).id);
                }
            }
        }

        for (Object o : Json.arr(seed, "notifications")) {
            Notification n = new Notification();
            n.id = (int) Json.num(o, "id", 0);
            n.userId = Json.str(o, "user_id");
            n.actorId = Json.str(o, "actor_id");
            n.type = Json.str(o, "type");
            n.p1 = Json.str(o, "p1");
            n.message = Json.str(o, "message");
            n.date = Json.str(o, "date");
            n.viewed = Json.bool(o, "viewed");
            User to = users.get(n.userId);
            n.score = to == null ? 0 : to.score;
            notifications.add(n);
            atLeast("notification", String.valueOf(n.id));
        }

        Map<String, Object> onair = Json.map(seed, "onair");
        for (Object c : Json.arr(onair, "channels")) {
            channels.put(Json.str(c, "id"), (Map<String, Object>) c);
        }
        for (Object e : Json.arr(onair, "events")) {
            events.add((Map<String, Object>) e);
        }
        for (Object c : Json.arr(seed, "channel_comments")) {
            channelComments.add((Map<String, Object>) c);
            atLeast("message", Json.str(c, "message_id"));
        }
        for (Object c : Json.arr(seed, "private_chats")) {
            privateChats.add((Map<String, Object>) c);
            atLeast("message", Json.str(c, "message_id"));
        }
    }

    private Comment seedComment(Object o, String postId, String parentId) {
        Comment c = new Comment();
        c.id = Json.str(o, "id");
        c.postId = postId;
        c.parentId = parentId;
        c.posterId = Json.str(o, "poster_id");
        c.toUserId = Json.str(o, "to_user_id");
        c.message = Json.str(o, "message");
        c.date = Json.str(o, "date");
        Map<String, Object> votes = Json.map(o, "votes");
        if (votes != null) {
            votes.forEach((k, v) -> c.votes.put(k, String.valueOf(v)));
        }
        comments.put(c.id, c);
        atLeast("comment", c.id);
        return c;
    }

    /**
     * Unlike S3, which keeps an object until it is deleted, objects here live only in this
     * in-memory Store. A restart, or a reset through StubServer's load, builds a fresh Store, and
     * only the seeded config.example/platform.json comes back.
     */
    void putObject(String bucketKey, byte[] data, String contentType) {
        objects.put(bucketKey, data);
        if (contentType != null) {
            objectTypes.put(bucketKey, contentType);
        } else {
            objectTypes.remove(bucketKey);
        }
    }
}
