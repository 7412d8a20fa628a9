/* Part of the stand-in backend for this machine (stubs/server): accounts, sign-in, settings and social links (api.example). */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Registration, e-mail/Facebook/Google sign-in, tokens, password and e-mail changes, sign-out,
 * account deletion, notification settings, push devices, Facebook/Twitter linking and the
 * Twitter OAuth headers. No mail leaves this machine, so a new e-mail account counts as verified
 * at once and the verify call that follows registration signs it in.
 */
final class AuthApi extends Api {

    /** The keys EnvConfig.setEndpointsForPayload reads from a login payload. */
    static final String KEY_CLIENT_API_URL = "client_api_url";
    static final String KEY_FEED_READ_URL = "feed_read_url";
    static final String KEY_FEED_WRITE_URL = "feed_write_url";

    static final List<String> NOTIFY_KEYS = List.of("notify_push_new_follower", "notify_push_upvote",
            "notify_push_downvote", "notify_push_comment", "notify_push_usertagged", "notify_push_share",
            "notify_push_score_increase", "notify_push_score_decrease", "notify_push_friend_join",
            "notify_push_chat");

    AuthApi(Store st) {
        super(st);
    }

    @Override
    Resp handle(Req r) {
        if (r.is("POST", "/v2/user")) {
            return createUser(r.obj());
        }
        if (r.is("POST", "/v2/token")) {
            return token(r.obj());
        }
        if (r.is("PUT", "/v2/user/verification")) {
            Store.User u = byRegToken(Json.str(r.obj(), "token"));
            return u == null ? fail(400, "BAD_TOKEN", "There was an error with your verification.")
                    : ok(Json.obj("reg_token", u.regToken));
        }
        if (r.is("PUT", "/v2/password/resetrequest")) {
            return st.userByEmail(Json.str(r.obj(), "email")) == null
                    ? fail(404, "BAD_EMAIL", "There is no account with that email.") : done();
        }
        if (r.is("PUT", "/v2/password")) {
            return changePassword(me(r), r.obj());
        }
        if (r.is("POST", "/v2/user/email")) {
            return changeEmail(me(r), Json.str(r.obj(), "email"));
        }
        if (r.is("DELETE", "/v1/user/*/token")) {
            me(r);
            st.tokens.remove(r.header("Authorization").trim());
            return done();
        }
        if (r.is("DELETE", "/v2/user")) {
            return deleteAccount(me(r));
        }
        if (r.is("GET", "/v1/user/*/settings")) {
            Store.User u = me(r);
            Map<String, Object> s = Json.obj();
            for (String k : NOTIFY_KEYS) {
                s.put(k, u.settings.getOrDefault(k, true));
            }
            return ok(s);
        }
        if (r.is("PUT", "/v1/user/*/settings")) {
            Store.User u = me(r);
            r.obj().forEach((k, v) -> u.settings.put(k, Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v))));
            return done();
        }
        if (r.is("GET", "/v1/user/*/device")) {
            return ok(Json.obj("devices", me(r).devices));
        }
        if (r.is("POST", "/v1/user/*/device")) {
            Store.User u = me(r);
            Map<String, Object> device = r.obj();
            u.devices.removeIf(d -> Json.str(d, "uuid") != null && Json.str(d, "uuid").equals(Json.str(device, "uuid")));
            u.devices.add(device);
            return done();
        }
        if (r.is("PUT", "/v2/settings/facebook")) {
            return linkFacebook(me(r), Json.str(r.obj(), "token"));
        }
        if (r.is("PUT", "/v2/settings/twitter")) {
            return linkTwitter(me(r), r.obj());
        }
        if (r.is("DELETE", "/v2/settings/facebook") || r.is("DELETE", "/v2/settings/twitter")) {
            return unlink(me(r), r.path.endsWith("facebook"));
        }
        if (r.is("POST", "/v2/twitter/requesttoken/header")) {
            me(r);
            String callback = Json.str(r.obj(), "callback");
            return ok(Json.obj("header", WebApi.oauthHeader("POST", WebApi.TWITTER + "/oauth/request_token",
                    Json.obj("oauth_callback", callback), null)));
        }
        if (r.is("POST", "/v2/twitter/accesstoken/header")) {
            me(r);
            Map<String, Object> b = r.obj();
            // The app sends /oauth/access_token as a GET, so the header is signed for GET.
            return ok(Json.obj("header", WebApi.oauthHeader("GET", WebApi.TWITTER + "/oauth/access_token",
                    Json.obj("oauth_token", Json.str(b, "token"), "oauth_verifier", Json.str(b, "verifier")),
                    Json.str(b, "secret"))));
        }
        return null;
    }

    /** The login payload: client token, profile and the base URLs EnvConfig keeps. */
    private Map<String, Object> loginPayload(Store.User u) {
        return Json.obj("client_token", st.issueToken(u), "profile", profileJson(u, u),
                KEY_CLIENT_API_URL, Store.API, KEY_FEED_READ_URL, Store.API, KEY_FEED_WRITE_URL, Store.API);
    }

    /** 200 for an onboarded user, 201 for one who still has to complete the profile. */
    private Resp signedIn(Store.User u) {
        if (u.locked) {
            return fail(423, "LOCKED_ACCOUNT", "This account is locked.");
        }
        return ok(u.onboarded ? 200 : 201, loginPayload(u));
    }

    private Resp createUser(Map<String, Object> b) {
        String type = Json.str(b, "type");
        if ("FACEBOOK".equals(type) || "GOOGLE".equals(type)) {
            return socialSignIn("FACEBOOK".equals(type), Json.str(b, "token"));
        }
        if (!"EMAIL".equals(type)) {
            return fail(400, "BAD_REQUEST", "Unknown registration type.");
        }
        String email = Json.str(b, "email");
        Resp bad = checkEmail(email);
        if (bad != null) {
            return bad;
        }
        String password = Json.str(b, "password");
        if (weak(password)) {
            return fail(400, "WEAK_PASSWORD", "Passwords must be 8 to 32 characters long.");
        }
        Store.User u = newUser(Json.str(b, "first_name"), Json.str(b, "last_name"), "email");
        u.email = email.trim();
        u.password = password;
        u.regToken = "rt-" + Store.random();
        return ok(201, Json.obj("reg_token", u.regToken));
    }

    private Resp socialSignIn(boolean facebook, String token) {
        if (token == null || token.isEmpty()) {
            return fail(401, facebook ? "FACEBOOK_AUTH_FAILURE" : "GOOGLE_AUTH_FAILURE", "The sign-in token is missing.");
        }
        // Facebook's token is opaque; Google's ID token is a JWT whose subject is the account.
        Object claims = facebook ? null : jwtPayload(token);
        String account = facebook ? token : Json.str(claims, "sub"), email = Json.str(claims, "email");
        if (account == null) {
            return fail(401, "GOOGLE_AUTH_FAILURE", "The Google sign-in token is not valid.");
        }
        for (Store.User u : st.users.values()) {
            if (!u.deleted && account.equals(facebook ? u.facebookToken : u.googleSubject)) {
                if (facebook && !u.facebookLogin) {
                    return fail(403, "UNAPPROVED_LOGIN_TYPE", "Facebook sign-in is turned off for this account.");
                }
                return signedIn(u);
            }
        }
        if (!facebook && st.userByEmail(email) != null) {
            return fail(409, "EMAIL_EXISTS", "An account with that email already exists.");
        }
        Store.User u = facebook ? newUser("Facebook", "Fan", "facebook")
                : newUser(Json.str(claims, "given_name"), Json.str(claims, "family_name"), "google");
        if (facebook) {
            u.facebookToken = token;
            u.facebookLogin = true;
        } else {
            u.googleSubject = account;
            u.email = email;
        }
        return signedIn(u);
    }

    /**
     * A JWT's payload, or null if the token is no JWT. Its signature is not checked: Google's keys
     * are not on this machine.
     */
    private static Object jwtPayload(String token) {
        String[] parts = token.split("\\.");
        try {
            return parts.length == 3 ? Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Store.User newUser(String first, String last, String registerType) {
        Store.User u = new Store.User();
        u.id = String.valueOf(st.next("user"));
        u.firstName = first;
        u.lastName = last;
        u.registerType = registerType;
        st.users.put(u.id, u);
        return u;
    }

    private Resp token(Map<String, Object> b) {
        String type = Json.str(b, "type");
        if ("VERIFY".equals(type)) {
            Store.User u = byRegToken(Json.str(b, "token"));
            return u == null ? fail(400, "BAD_TOKEN", "There was an error with your verification.") : signedIn(u);
        }
        if (!"EMAIL".equals(type)) {
            return fail(400, "BAD_REQUEST", "Unknown sign-in type.");
        }
        Store.User u = st.userByEmail(Json.str(b, "email"));
        if (u == null) {
            return fail(404, "BAD_EMAIL", "There is no account with that email.");
        }
        if (u.locked) {
            return fail(423, "LOCKED_ACCOUNT", "This account is locked.");
        }
        if (u.password == null || !u.password.equals(Json.str(b, "password"))) {
            return fail(401, "BAD_PASSWORD", "That password is not right.");
        }
        return signedIn(u);
    }

    private Store.User byRegToken(String token) {
        for (Store.User u : st.users.values()) {
            if (!u.deleted && u.regToken != null && u.regToken.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private static boolean weak(String password) {
        return password == null || password.length() < 8 || password.length() > 32;
    }

    private Resp checkEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(400, "REJECTED_EMAIL", "That email address is not valid.");
        }
        if (!email.chars().allMatch(c -> c < 128)) {
            return fail(400, "I18N_UNSUPPORTED", "Only plain ASCII email addresses are supported.");
        }
        if (st.userByEmail(email.trim()) != null) {
            return fail(409, "EMAIL_EXISTS", "An account with that email already exists.");
        }
        return null;
    }

    private Resp changePassword(Store.User u, Map<String, Object> b) {
        if (u.email == null) {
            return fail(400, "BAD_EMAIL", "Add an email to your account first.");
        }
        if (u.password != null && !u.password.equals(Json.str(b, "current_password"))) {
            return fail(401, "BAD_PASSWORD", "Your current password is not right.");
        }
        String next = Json.str(b, "new_password");
        if (weak(next)) {
            return fail(400, "WEAK_PASSWORD", "Passwords must be 8 to 32 characters long.");
        }
        u.password = next;
        return done();
    }

    private Resp changeEmail(Store.User u, String email) {
        Resp bad = checkEmail(email);
        if (bad != null) {
            return bad;
        }
        u.email = email.trim();
        return done();
    }

    private Resp deleteAccount(Store.User u) {
        u.deleted = true;
        st.tokens.values().removeIf(u.id::equals);
        for (Store.User o : st.users.values()) {
            o.follows.remove(u.id);
            o.blocks.remove(u.id);
        }
        return done();
    }

    private Resp linkFacebook(Store.User u, String token) {
        if (token == null || token.isEmpty()) {
            return fail(401, "FACEBOOK_AUTH_FAILURE", "Your Facebook credentials were not accepted.");
        }
        for (Store.User o : st.users.values()) {
            if (o != u && !o.deleted && token.equals(o.facebookToken)) {
                return fail(409, "ACCOUNT_ALREADY_LINKED", "That Facebook account is linked to another user.");
            }
        }
        u.facebookToken = token;
        return done();
    }

    /** Accepts only an access token that the Twitter stand-in issued, with its secret. */
    private Resp linkTwitter(Store.User u, Map<String, Object> b) {
        String token = Json.str(b, "token");
        Map<String, String> issued = token == null ? null : st.twitterTokens.get(token);
        if (issued == null || !"access".equals(issued.get("kind")) || !issued.get("secret").equals(Json.str(b, "secret"))) {
            return fail(200, "TWITTER_AUTH_FAILURE", "Your Twitter credentials were not accepted.");
        }
        for (Store.User o : st.users.values()) {
            if (o != u && !o.deleted && token.equals(o.twitterToken)) {
                return fail(200, "ACCOUNT_ALREADY_LINKED", "That Twitter account is linked to another user.");
            }
        }
        u.twitterToken = token;
        u.twitterSecret = issued.get("secret");
        u.twitterName = issued.get("screen_name");
        return done();
    }

    private Resp unlink(Store.User u, boolean facebook) {
        if (facebook) {
            if (u.password == null && u.googleSubject == null) {
                return fail(400, "FINAL_AUTH_TYPE", "Add an email and password before unlinking Facebook.");
            }
            u.facebookToken = null;
            u.facebookLogin = false;
        } else {
            u.twitterToken = null;
            u.twitterSecret = null;
            u.twitterName = null;
        }
        return done();
    }
}
