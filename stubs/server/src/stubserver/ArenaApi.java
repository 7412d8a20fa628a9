/* Part of the stand-in backend for this machine (stubs/server): the On Air channel/event API and its OpenTok token service. */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * api.arena.example: channels (a map of id to channel; the app appends "&amp;search=text" to the
 * path), the banner events and a channel's events, as the seed's camelCase objects.
 * opentokapi-prod.pellevik.com (and opentokapi-prod.example): a fan token for an event's
 * {fanUrl, adminId}, the OpenTok session ids and tokens for that fan (Bearer token), and one
 * like and one dislike per user and event (a repeat gets 409). pellevik-example.firebaseio.example:
 * the realtime database's tree (GET /.json): the channels and the events keyed by id.
 */
final class ArenaApi extends Api {

    static final String OPENTOK_KEY = "stub-opentok-key";

    ArenaApi(Store st) {
        super(st);
    }

    static Map<String, Object> event(Store st, String id) {
        for (Map<String, Object> e : st.events) {
            if (id != null && id.equals(Json.str(e, "id"))) {
                return e;
            }
        }
        return null;
    }

    @Override
    Resp handle(Req r) {
        if (r.method.equals("GET") && (r.path.equals("/api/channel") || r.path.startsWith("/api/channel&"))) {
            String search = null;
            int at = r.path.indexOf("&search=");
            if (at >= 0) {
                search = Req.pct(r.path.substring(at + "&search=".length())).toLowerCase();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> c : st.channels.values()) {
                String title = String.valueOf(Json.str(c, "title")).toLowerCase();
                if (search == null || search.isEmpty() || title.contains(search)) {
                    out.put(Json.str(c, "id"), c);
                }
            }
            return Resp.json(200, out);
        }
        if (r.is("GET", "/.json")) {
            // The realtime database's tree, as the backend mirrors its channels and events there.
            Map<String, Object> events = new LinkedHashMap<>();
            for (Map<String, Object> e : st.events) {
                events.put(Json.str(e, "id"), e);
            }
            return Resp.json(200, Json.obj("channels", st.channels, "events", events));
        }
        if (r.is("GET", "/api/event/get-events-on-banner")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : st.events) {
                if (Json.bool(e, "showOnScrollBanner")) {
                    Map<String, Object> banner = new LinkedHashMap<>(e);
                    banner.put("channelName", Json.str(st.channels.get(Json.str(e, "channelId")), "title"));
                    out.add(banner);
                }
            }
            return Resp.json(200, out);
        }
        if (r.is("GET", "/api/event/get-events-by-channelid/*")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : st.events) {
                if (r.arg(0).equals(Json.str(e, "channelId"))) {
                    out.add(e);
                }
            }
            return Resp.json(200, out);
        }
        if (r.is("POST", "/api/auth/token-fan")) {
            Map<String, Object> b = r.obj();
            Map<String, Object> e = byFanUrl(Json.str(b, "fanUrl"), Json.str(b, "adminId"));
            if (e == null) {
                return Resp.json(404, Json.obj("message", "no such event"));
            }
            String token = "fan-" + Store.random();
            st.fanTokens.put(token, Json.obj("eventId", Json.str(e, "id"), "fanUrl", Json.str(e, "fanUrl"),
                    "adminId", Json.str(e, "adminId")));
            return Resp.json(200, Json.obj("token", token));
        }
        if (r.is("POST", "/api/event/create-token-fan")) {
            Map<String, Object> fan = bearer(r);
            Map<String, Object> e = fan == null ? null : event(st, Json.str(fan, "eventId"));
            if (e == null) {
                return Resp.json(401, Json.obj("message", "invalid token"));
            }
            String session = sessionOf(e, "sessionId", "backstage");
            String stage = sessionOf(e, "stageSessionId", "stage");
            // The API key and both tokens are plain strings built here, not ones issued by
            // OpenTok, which signs its tokens with the project's secret; so OpenTok's own servers
            // would not accept them, unlike the real service's tokens.
            return Resp.json(200, Json.obj("apiKey", OPENTOK_KEY, "sessionId", session, "stageSessionId", stage,
                    "backstageToken", "T1==fan-" + session + "-" + Store.random(),
                    "stageToken", "T1==fan-" + stage + "-" + Store.random()));
        }
        if (r.is("POST", "/api/event/like/*") || r.is("POST", "/api/event/dislike/*")) {
            if (bearer(r) == null) {
                return Resp.json(401, Json.obj("message", "invalid token"));
            }
            Map<String, Object> e = event(st, r.arg(0));
            if (e == null) {
                return Resp.json(404, Json.obj("message", "no such event"));
            }
            boolean like = r.path.startsWith("/api/event/like/");
            String userId = Json.str(r.obj(), "userId");
            if (!st.eventVotes.add(e.get("id") + "|" + userId + "|" + like)) {
                return Resp.json(409, Json.obj("message", "already voted"));
            }
            String key = like ? "likes" : "dislikes";
            e.put(key, Json.num(e, key, 0) + 1);
            return Resp.json(200, e);
        }
        return null;
    }

    private Map<String, Object> bearer(Req r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? st.fanTokens.get(auth.substring(7).trim()) : null;
    }

    private Map<String, Object> byFanUrl(String fanUrl, String adminId) {
        for (Map<String, Object> e : st.events) {
            if (fanUrl != null && fanUrl.equals(Json.str(e, "fanUrl"))
                    && (adminId == null || adminId.equals(Json.str(e, "adminId")))) {
                return e;
            }
        }
        return null;
    }

    private static String sessionOf(Map<String, Object> e, String key, String kind) {
        String s = Json.str(e, key);
        return s != null ? s : "event-" + Json.str(e, "id") + "-" + kind;
    }
}
