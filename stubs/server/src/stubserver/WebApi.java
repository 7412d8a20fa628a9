/* Part of the stand-in backend for this machine (stubs/server): Foursquare venue search, Twitter OAuth and the plain web pages. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * api.foursquare.com GET /v2/venues/search (the seed's venues, nearest to ll first; intent=match
 * filters by name). api.twitter.com: OAuth 1.0a request_token, authenticate (a page whose link
 * goes to the callback with oauth_token and oauth_verifier) and access_token, each checking the
 * HMAC-SHA1 signature of the Authorization header that the backend built; twitter.com's tweet
 * intent. sportsclub.example, profile.vanity.example and client.app.example: small HTML pages.
 */
final class WebApi extends Api {

    static final String TWITTER = "https://api.twitter.com";
    static final String CONSUMER_KEY = "stub-twitter-consumer-key";
    static final String CONSUMER_SECRET = "stub-twitter-consumer-secret";

    WebApi(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) throws Exception {
        switch (r.host) {
            case "api.foursquare.com":
                return r.is("GET", "/v2/venues/search") ? venues(r) : null;
            case "api.twitter.com":
                return twitter(r);
            case "twitter.com":
                // Tweet intent page that only echoes the text back. On twitter.com, the intent
                // opens a compose form for a signed-in account.
                return r.is("GET", "/intent/tweet") ? page("Tweet", "Tweet: " + esc(String.valueOf(r.q("text")))) : null;
            case "sportsclub.example":
                return site(r);
            case "profile.vanity.example":
                for (Store.User u : st.users.values()) {
                    if (!u.deleted && u.slug != null && r.segCount() == 1 && u.slug.equalsIgnoreCase(r.seg(0))) {
                        return page(u.name(), esc(u.name()) + (u.headline == null ? "" : "<p>" + esc(u.headline) + "</p>"));
                    }
                }
                return Resp.text(404, "text/html", "<html><body>No such profile</body></html>");
            case "client.app.example":
                return page("Signed in", "You can return to the app.");
            default:
                return r.path.equals("/") ? page("Stub server", "The stand-in backend of this machine is running.") : null;
        }
    }

    private static Resp page(String title, String bodyHtml) {
        return Resp.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><div>" + bodyHtml + "</div></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Resp site(Req r) {
        if (r.is("GET", "/")) {
            return page("Sports Club", "Fans, teams and the talk around them.");
        }
        String[][] docs = {{"/tos.html", "Terms of Service"}, {"/pp.html", "Privacy Policy"},
                {"/aup.html", "Acceptable Use Policy"}, {"/faq.html", "Frequently Asked Questions"}};
        for (String[] d : docs) {
            if (r.is("GET", d[0])) {
                return page(d[1], "<p>" + d[1] + " of the service.</p>");
            }
        }
        if (r.is("GET", "/post/*")) {
            Store.Post p = st.post(r.arg(0));
            return p == null ? Resp.text(404, "text/html", "<html><body>Post deleted</body></html>")
                    : page(st.users.get(p.posterId).name(), esc(p.message == null ? "" : p.message));
        }
        if (r.is("GET", "/invite/*")) {
            Store.User u = st.user(r.arg(0));
            return page("Join me", esc(u == null ? "A fan" : u.name()) + " invites you to join.");
        }
        return null;
    }

    // ---- Foursquare ----

    private Resp venues(Req r) {
        double[] ll = {0, 0};
        String[] parts = String.valueOf(r.q("ll")).split(",");
        if (parts.length == 2) {
            try {
                ll[0] = Double.parseDouble(parts[0]);
                ll[1] = Double.parseDouble(parts[1]);
            } catch (NumberFormatException ignored) {
                // no position: the order stays as seeded
            }
        }
        String query = "match".equals(r.q("intent")) && r.q("query") != null ? r.q("query").toLowerCase() : null;
        List<Object> out = new ArrayList<>();
        // All seeded venues that match the query come back. The limit and radius parameters, which
        // Foursquare applies to venue search, are ignored here.
        for (Object v : st.venues) {
            if (query == null || String.valueOf(Json.str(v, "name")).toLowerCase().contains(query)) {
                out.add(v);
            }
        }
        double lat0 = Math.toRadians(ll[0]);
        out.sort(Comparator.comparingDouble(v -> {
            Map<String, Object> loc = Json.map(v, "location");
            double lat = Math.toRadians(Json.dbl(loc, "lat"));
            // the cosine of the central angle (spherical law of cosines): the larger, the nearer
            return -(Math.sin(lat0) * Math.sin(lat)
                    + Math.cos(lat0) * Math.cos(lat) * Math.cos(Math.toRadians(Json.dbl(loc, "lng") - ll[1])));
        }));
        return Resp.json(200, Json.obj("meta", Json.obj("code", 200), "response", Json.obj("venues", out)));
    }

    // ---- Twitter OAuth 1.0a ----

    static String pct(String s) {
        return enc(s).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String signature(String method, String url, Map<String, String> params, String tokenSecret) throws Exception {
        StringBuilder p = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            p.append(p.length() == 0 ? "" : "&").append(pct(e.getKey())).append('=').append(pct(e.getValue()));
        }
        String base = method + "&" + pct(url) + "&" + pct(p.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String key = pct(CONSUMER_SECRET) + "&" + (tokenSecret == null ? "" : pct(tokenSecret));
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    /** The Authorization value for a Twitter OAuth call, signed for that method and URL. */
    static String oauthHeader(String method, String url, Map<String, Object> extra, String tokenSecret) {
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", CONSUMER_KEY);
        params.put("oauth_nonce", Store.random());
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        extra.forEach((k, v) -> params.put(k, String.valueOf(v)));
        try {
            params.put("oauth_signature", signature(method, url, params, tokenSecret));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder h = new StringBuilder("OAuth ");
        params.forEach((k, v) -> h.append(h.length() > 6 ? ", " : "").append(pct(k)).append("=\"").append(pct(v)).append('"'));
        return h.toString();
    }

    /** The header's oauth_* values when its signature is right for this request, else null. */
    private Map<String, String> verified(Req r, String tokenSecret) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> params = new TreeMap<>();
        for (String item : auth.substring(6).split(",")) {
            String[] kv = item.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(Req.pct(kv[0].trim()), Req.pct(kv[1].trim().replace("\"", "")));
            }
        }
        String given = params.remove("oauth_signature");
        params.putAll(r.query);
        if (String.valueOf(r.header("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            params.putAll(r.form());
        }
        if (tokenSecret == null && params.containsKey("oauth_token")) {
            Map<String, String> t = st.twitterTokens.get(params.get("oauth_token"));
            tokenSecret = t == null ? null : t.get("secret");
        }
        // Only the consumer key and the HMAC-SHA1 signature are checked. oauth_timestamp and
        // oauth_nonce are not, unlike Twitter, which rejects stale timestamps and repeated nonces.
        boolean ok = given != null && CONSUMER_KEY.equals(params.get("oauth_consumer_key"))
                && given.equals(signature(r.method, TWITTER + r.path, params, tokenSecret));
        return ok ? params : null;
    }

    private Resp twitter(Req r) throws Exception {
        if (r.is("POST", "/oauth/request_token")) {
            Map<String, String> p = verified(r, null);
            if (p == null || p.get("oauth_callback") == null) {
                return Resp.text(401, "text/plain", "Could not authenticate you.");
            }
            String token = "rq" + Store.random();
            String secret = Store.random();
            st.twitterTokens.put(token, new TreeMap<>(Map.of("kind", "request", "secret", secret,
                    "callback", p.get("oauth_callback"), "verifier", Store.random().substring(0, 12))));
            return Resp.text(200, "application/x-www-form-urlencoded",
                    "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        }
        // No sign-in happens here. The page links straight back to the callback with the verifier,
        // while Twitter first asks for an account and its consent.
        if (r.is("GET", "/oauth/authenticate") || r.is("GET", "/oauth/authorize")) {
            Map<String, String> t = st.twitterTokens.get(String.valueOf(r.q("oauth_token")));
            if (t == null || !"request".equals(t.get("kind"))) {
                return Resp.text(404, "text/html", "<html><body>This request token is not valid.</body></html>");
            }
            String back = t.get("callback") + (t.get("callback").contains("?") ? "&" : "?")
                    + "oauth_token=" + pct(r.q("oauth_token")) + "&oauth_verifier=" + pct(t.get("verifier"));
            return page("Authorize app", "<p>Allow the app to use your account?</p><a id=\"allow\" href=\""
                    + esc(back) + "\">Authorize app</a>");
        }
        if ((r.method.equals("GET") || r.method.equals("POST")) && r.path.equals("/oauth/access_token")) {
            Map<String, String> p = verified(r, null);
            Map<String, String> request = p == null ? null : st.twitterTokens.get(p.get("oauth_token"));
            if (request == null || !"request".equals(request.get("kind"))
                    || !request.get("verifier").equals(p.get("oauth_verifier"))) {
                return Resp.text(401, "text/plain", "Invalid request token.");
            }
            st.twitterTokens.remove(p.get("oauth_token"));
            String token = "ac" + Store.random();
            String secret = Store.random();
            long n = st.next("twitter");
            // The access token is tied to an invented account, "stub_fan_" plus a counter value.
            // Twitter returns the id and screen name of the account that authorized the app.
            st.twitterTokens.put(token, new TreeMap<>(Map.of("kind", "access", "secret", secret,
                    "screen_name", "stub_fan_" + n, "user_id", String.valueOf(n))));
            return Resp.text(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
                    + secret + "&user_id=" + n + "&screen_name=stub_fan_" + n);
        }
        return null;
    }
}
