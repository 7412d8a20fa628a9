/* Part of the stand-in backend for this machine (stubs/server): profiles, crews, allegiances, catalog, options and notifications (api.example). */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Profiles and their edits, vanity slugs, user search, follows and blocks (crews), allegiances,
 * onboarding, the team/tag catalog with its last_modified versions, suggestions, featured
 * messages, policies, the score report and the notification list.
 */
final class UserApi extends Api {

    static final int MAX_ALLEGIANCES = 25;

    UserApi(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) {
        Resp resp = profiles(r);
        if (resp == null) {
            resp = crews(r);
        }
        if (resp == null) {
            resp = catalog(r);
        }
        if (resp == null) {
            resp = notifications(r);
        }
        return resp;
    }

    // ---- profiles, search, options ----

    private Resp profiles(Req r) {
        if (r.is("GET", "/v1/user/vanity")) {
            return ok(Json.obj("slug", me(r).slug));
        }
        if (r.is("PUT", "/v1/user/vanity")) {
            Store.User u = me(r);
            String slug = Json.str(r.obj(), "slug");
            for (Store.User o : st.users.values()) {
                if (o != u && slug != null && slug.equalsIgnoreCase(o.slug)) {
                    return fail(200, "VANITY_URL_ALREADY_TAKEN", "That profile URL is already taken.");
                }
            }
            u.slug = slug;
            return done();
        }
        if (r.is("GET", "/v1/user/tags") || r.is("GET", "/v1/user")) {
            Store.User viewer = viewer(r);
            String q = r.q("value") == null ? "" : r.q("value").toLowerCase();
            List<Store.User> found = users(u -> u.name().toLowerCase().contains(q), viewer);
            int page = (int) Math.max(1, Store.num(r.q("page")));
            List<Object> out = new ArrayList<>();
            for (int k = (page - 1) * PAGE; k < found.size() && k < page * PAGE; k++) {
                out.add(userJson(found.get(k)));
            }
            return ok(Json.obj("users", out));
        }
        if (r.is("GET", "/v1/user/*")) {
            Store.User viewer = viewer(r);
            Store.User u = st.user(r.arg(0));
            if (u == null) {
                return fail(404, "NOT_FOUND", "No such user.");
            }
            boolean blockedByThem = viewer != null && u.blocks.contains(viewer.id);
            return ok(blockedByThem ? 206 : 200, profileJson(u, viewer));
        }
        if (r.is("PUT", "/v2/user")) {
            Store.User u = me(r);
            updateProfile(u, r.obj());
            return ok(profileJson(u, u));
        }
        if (r.is("PUT", "/v1/user/*/onboarded") || r.is("PUT", "/v2/user/onboarded")) {
            me(r).onboarded = true;
            return done();
        }
        if (r.is("GET", "/v1/score/report")) {
            return ok(scoreReport(me(r)));
        }
        if (r.is("GET", "/v1/options/fmsg")) {
            long last = Store.num(r.q("lastID"));
            for (Object m : st.featured) {
                if (Store.num(Json.str(m, "id")) > last && Json.num(m, "expiresOn", Long.MAX_VALUE) > System.currentTimeMillis()) {
                    return ok(m);
                }
            }
            return Resp.bytes(204, null, new byte[0]);
        }
        if (r.is("GET", "/v1/options/policies")) {
            return ok(st.policies);
        }
        if (r.is("GET", "/v1/options/socialfriends")) {
            Store.User u = me(r);
            List<Object> friends = new ArrayList<>();
            if (u.facebookToken != null) {
                for (Store.User o : users(o -> o.facebookToken != null && !o.id.equals(u.id), u)) {
                    friends.add(userJson(o));
                }
            }
            return ok(friends);
        }
        if (r.is("GET", "/v1/options/suggestions/topfancred")) {
            Store.User u = me(r);
            return ok(views(users(o -> !o.id.equals(u.id), u)));
        }
        if (r.is("GET", "/v2/options/suggestions/users")) {
            Store.User u = me(r);
            return ok(Json.obj("users", views(users(o -> !o.id.equals(u.id) && !u.follows.contains(o.id), u))));
        }
        if (r.is("GET", "/v2/options/suggestions/tag/*")) {
            Store.User u = me(r);
            int tag = (int) Store.num(r.arg(0));
            Predicate<Store.User> fan = o -> !o.id.equals(u.id) && o.allegiances.contains(tag);
            return ok(Json.obj(
                    "tag_brands", views(users(fan.and(o -> !"INDIVIDUAL".equals(o.type)), u)),
                    "tag_users", views(users(fan.and(o -> "INDIVIDUAL".equals(o.type)), u)),
                    "users", views(users(o -> !o.id.equals(u.id), u))));
        }
        return null;
    }

    /** Live users matching the filter, not blocked either way with the viewer, best score first. */
    private List<Store.User> users(Predicate<Store.User> filter, Store.User viewer) {
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : st.users.values()) {
            if (!u.deleted && filter.test(u) && !st.blocked(viewer, u)) {
                out.add(u);
            }
        }
        out.sort(Comparator.comparingInt((Store.User u) -> -u.score).thenComparing(u -> u.id));
        return out;
    }

    private List<Object> views(List<Store.User> users) {
        List<Object> out = new ArrayList<>();
        for (Store.User u : users) {
            out.add(userJson(u));
        }
        return out;
    }

    private void updateProfile(Store.User u, Map<String, Object> b) {
        if (Json.str(b, "first_name") != null) {
            u.firstName = Json.str(b, "first_name");
        }
        if (Json.str(b, "last_name") != null) {
            u.lastName = Json.str(b, "last_name");
        }
        if (Json.str(b, "gender") != null) {
            u.gender = Json.str(b, "gender");
        }
        if (Json.str(b, "facebook_login") != null && u.facebookToken != null) {
            u.facebookLogin = Json.bool(b, "facebook_login");
        }
        u.location = edit(b, "location", u.location);
        u.headline = edit(b, "headline", u.headline);
        u.birthday = edit(b, "birthday", u.birthday);
        u.selfUrl = edit(b, "self_url", u.selfUrl);
    }

    /** A field the body sets, clears with delete_<key>:"true", or leaves as it was. */
    private static String edit(Map<String, Object> b, String key, String current) {
        if (Json.bool(b, "delete_" + key)) {
            return null;
        }
        return Json.str(b, key) != null ? Json.str(b, key) : current;
    }

    /**
     * The user's score report: the current score, the next one's preview and one history entry for
     * each lower score, score 1 first (the app reads entry i as score i + 1). Each score takes the
     * title, text and pictures of the seed's score_history level it has reached.
     */
    private Map<String, Object> scoreReport(Store.User u) {
        List<Object> history = new ArrayList<>();
        for (int s = 1; s < u.score; s++) {
            Object level = level(s);
            history.add(Json.obj("score", s, "title", Json.str(level, "title"),
                    "body", Json.str(level, "body"), "still_url", Json.str(level, "still_url"),
                    "animated_url", Json.str(level, "animated_url"), "date", Store.iso(u.created * 1000)));
        }
        Object current = level(u.score);
        Object next = level(u.score + 1);
        Map<String, Object> report = Json.obj("current", Json.obj("type", u.score >= u.lastScore ? "up" : "down",
                "score", u.score, "bump", u.bump, "share_text", "My fan score is " + u.score,
                "share_msg", "My fan score is " + u.score + ". " + Store.WEB,
                "title", Json.str(current, "title"), "body", Json.str(current, "body"),
                "still_url", Json.str(current, "still_url"), "animated_url", Json.str(current, "animated_url"),
                "date", Store.now()));
        if (next != null) {
            report.put("preview", Json.obj("still_url", Json.str(next, "still_url")));
        }
        report.put("history", history);
        return report;
    }

    /** The score_history level reached at the score: the one with the highest score not above it. */
    private Object level(int score) {
        Object reached = st.scoreHistory.isEmpty() ? null : st.scoreHistory.get(0);
        for (Object level : st.scoreHistory) {
            if (Json.num(level, "score", 0) <= score) {
                reached = level;
            }
        }
        return reached;
    }

    // ---- crews: follows and blocks ----

    private Resp crews(Req r) {
        if (r.is("GET", "/v1/user/*/followed/ids")) {
            return ok(new ArrayList<>(me(r).follows));
        }
        if (r.is("GET", "/v1/user/*/blocks/ids")) {
            return ok(new ArrayList<>(me(r).blocks));
        }
        if (r.is("PUT", "/v1/user/*/followed/*")) {
            Store.User u = me(r);
            Store.User other = st.user(r.arg(1));
            if (other == null) {
                return fail(404, "NOT_FOUND", "No such user.");
            }
            if (other.blocks.contains(u.id)) {
                return fail(200, "BLOCKED_USER", "You can't follow this user.");
            }
            follow(u, other);
            return done();
        }
        if (r.is("DELETE", "/v1/user/*/followed/*")) {
            me(r).follows.remove(r.arg(1));
            return done();
        }
        if (r.is("PUT", "/v1/user/*/followed")) {
            Store.User u = me(r);
            Object body = r.json();
            if (body instanceof List) {
                for (Object id : (List<?>) body) {
                    Store.User other = st.user(String.valueOf(id));
                    if (other != null && !other.blocks.contains(u.id)) {
                        follow(u, other);
                    }
                }
            }
            return done();
        }
        if (r.is("PUT", "/v1/user/*/blocks/*")) {
            Store.User u = me(r);
            Store.User other = st.user(r.arg(1));
            if (other == null) {
                return fail(404, "NOT_FOUND", "No such user.");
            }
            u.blocks.add(other.id);
            u.follows.remove(other.id);
            other.follows.remove(u.id);
            return done();
        }
        if (r.is("DELETE", "/v1/user/*/blocks/*")) {
            me(r).blocks.remove(r.arg(1));
            return done();
        }
        if (r.is("GET", "/v1/user/*/followed") || r.is("GET", "/v1/user/*/followers") || r.is("GET", "/v1/user/*/blocks")) {
            Store.User viewer = viewer(r);
            Store.User u = st.user(r.arg(0));
            if (u == null) {
                return fail(404, "NOT_FOUND", "No such user.");
            }
            String kind = r.path.substring(r.path.lastIndexOf('/') + 1);
            List<Store.User> list;
            if (kind.equals("followed")) {
                list = visible(u.follows, viewer);
            } else if (kind.equals("followers")) {
                list = users(o -> o.follows.contains(u.id), viewer);
            } else {
                list = visible(me(r).blocks, null);
            }
            return ok(offsetPage(r, kind.equals("blocks") ? "blocked" : kind, list, this::userJson));
        }
        if (r.is("PUT", "/v2/user/allegiances/*")) {
            Store.User u = me(r);
            int tag = (int) Store.num(r.arg(0));
            if (!u.allegiances.contains(tag)) {
                if (u.allegiances.size() >= MAX_ALLEGIANCES) {
                    return fail(400, "TOO_MANY_ALLEGIANCES", "You can follow up to " + MAX_ALLEGIANCES + " teams.");
                }
                u.allegiances.add(tag);
            }
            return done();
        }
        if (r.is("DELETE", "/v2/user/allegiances/*")) {
            me(r).allegiances.remove(Integer.valueOf((int) Store.num(r.arg(0))));
            return done();
        }
        if (r.is("PUT", "/v2/user/allegiances")) {
            Store.User u = me(r);
            Object body = r.json();
            if (body instanceof List) {
                for (Object id : (List<?>) body) {
                    int tag = ((Number) id).intValue();
                    if (!u.allegiances.contains(tag) && u.allegiances.size() < MAX_ALLEGIANCES) {
                        u.allegiances.add(tag);
                    }
                }
            }
            return done();
        }
        if (r.is("GET", "/v2/user/*/allegiances")) {
            Store.User u = st.user(r.arg(0));
            if (u == null) {
                return fail(404, "NOT_FOUND", "No such user.");
            }
            List<Object> out = new ArrayList<>();
            for (int tag : u.allegiances) {
                int total = 0;
                int photos = 0;
                String lastPhoto = null;
                for (Store.Post p : st.posts.values()) {
                    if (!p.deleted && p.posterId.equals(u.id) && p.tags.contains(tag)) {
                        total++;
                        if (p.photoUrl != null) {
                            photos++;
                            lastPhoto = p.photoUrl;
                        }
                    }
                }
                out.add(Json.obj("tag_id", tag, "total_post_count", total, "photo_post_count", photos,
                        "last_photo_url", lastPhoto));
            }
            return ok(Json.obj("allegiances", out));
        }
        return null;
    }

    private void follow(Store.User u, Store.User other) {
        if (u.follows.add(other.id)) {
            st.notify(other.id, u, "NEW_FOLLOWER", u.id, "started following you.");
        }
    }

    // ---- catalog ----

    private Resp catalog(Req r) {
        if (r.is("GET", "/v1/options/teams/attributes")) {
            boolean same = st.teamsModified.equals(r.q("lastModified"));
            return ok(Json.obj("sports", same ? List.of() : st.sports, "last_modified", st.teamsModified));
        }
        if (r.is("GET", "/v2/tag")) {
            boolean same = st.tagsModified.equals(r.q("lastModified"));
            return ok(Json.obj("tags", same ? List.of() : st.tags, "last_modified", st.tagsModified));
        }
        if (r.is("GET", "/v2/tag/suggestions") || r.is("GET", "/v2/tag/*/suggestions")) {
            Set<Integer> given = new LinkedHashSet<>();
            String ids = r.path.equals("/v2/tag/suggestions") ? r.q("tagIDs") : r.arg(0);
            for (String id : (ids == null ? "" : ids).split(",")) {
                if (!id.trim().isEmpty()) {
                    given.add((int) Store.num(id.trim()));
                }
            }
            return ok(Json.obj("tags", relatedTags(given), "last_modified", st.tagsModified));
        }
        return null;
    }

    /** Team tags of the same groups as the given tags, then the tags of no team; the given ones left out. */
    private List<Object> relatedTags(Set<Integer> given) {
        Set<Integer> related = new LinkedHashSet<>();
        for (Object s : st.sports) {
            for (Object g : Json.arr(s, "groups")) {
                List<Object> teams = Json.arr(g, "teams");
                boolean hit = teams.stream().anyMatch(t -> given.contains((int) Json.num(t, "tag_id", -1)));
                if (hit) {
                    teams.forEach(t -> related.add((int) Json.num(t, "tag_id", -1)));
                }
            }
        }
        for (Object t : st.tags) {
            if (st.teamByTag((int) Json.num(t, "id", -1)) == null) {
                related.add((int) Json.num(t, "id", -1));
            }
        }
        related.removeAll(given);
        List<Object> out = new ArrayList<>();
        for (int id : related) {
            if (st.tag(id) != null) {
                out.add(st.tag(id));
            }
        }
        return out;
    }

    // ---- notifications ----

    private Resp notifications(Req r) {
        if (!r.path.startsWith("/v1/user/") || !r.path.contains("/notifications")) {
            return null;
        }
        Store.User u = me(r);
        List<Store.Notification> mine = new ArrayList<>();
        for (int k = st.notifications.size() - 1; k >= 0; k--) {
            if (st.notifications.get(k).userId.equals(u.id)) {
                mine.add(st.notifications.get(k));
            }
        }
        long unviewed = mine.stream().filter(n -> !n.viewed).count();
        if (r.is("GET", "/v1/user/*/notifications/newcount")) {
            return ok(Json.obj("count", unviewed));
        }
        if (r.is("GET", "/v1/user/*/notifications/indicator")) {
            Store.Notification latest = mine.stream().filter(n -> !n.viewed).findFirst().orElse(null);
            Map<String, Object> j = latest == null ? Json.obj("id", 0) : notificationJson(latest);
            j.put("count", unviewed);
            j.put("last_modified", latest == null ? Store.now() : latest.date);
            return ok(j);
        }
        if (r.is("GET", "/v1/user/*/notifications/page/*")) {
            int page = "first".equals(r.arg(1)) ? 1 : (int) Math.max(1, Store.num(r.arg(1)));
            List<Object> items = new ArrayList<>();
            for (int k = (page - 1) * PAGE; k < mine.size() && k < page * PAGE; k++) {
                items.add(notificationJson(mine.get(k)));
            }
            String base = "/v1/user/" + u.id + "/notifications/page/";
            return ok(Json.obj("notifications", items,
                    "next", page * PAGE < mine.size() ? base + (page + 1) : null,
                    "prev", page > 1 ? base + (page - 1) : null));
        }
        if (r.is("PUT", "/v1/user/*/notifications/*")) {
            for (Store.Notification n : mine) {
                if (String.valueOf(n.id).equals(r.arg(1))) {
                    n.viewed |= "TRUE".equalsIgnoreCase(r.q("viewed"));
                    n.seen |= "TRUE".equalsIgnoreCase(r.q("seen"));
                    return done();
                }
            }
            return fail(404, "NOT_FOUND", "No such notification.");
        }
        if (r.is("PUT", "/v1/user/*/notifications")) {
            mine.forEach(n -> n.viewed = true);
            return done();
        }
        if (r.is("DELETE", "/v1/user/*/notifications/*")) {
            st.notifications.removeIf(n -> n.userId.equals(u.id) && String.valueOf(n.id).equals(r.arg(1)));
            return done();
        }
        return null;
    }

    private Map<String, Object> notificationJson(Store.Notification n) {
        Store.User actor = st.users.get(n.actorId);
        return Json.obj("id", n.id, "type", n.type, "image_url", actor == null ? null : actor.imageUrl,
                "date", n.date, "message", n.message, "p1", n.p1, "viewed", n.viewed, "score", n.score);
    }
}
