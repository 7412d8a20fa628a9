/* Part of the stand-in backend for this machine (stubs/server): the comments, private chat and payment service. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Served on commenting-api.example, comments.api.example and comments.pellevik.com. Answers are
 * bare JSON (no envelope) except event_logs. The Authorization header is the app's
 * SecurityUtil token: base64url(JSON claims) "." base64url(HMAC-SHA256 of the first part, keyed
 * with the shared secret); its "token" claim is the user's client token. A token that does not
 * verify gets 401. New channel comments are announced on PubNub channel
 * "comments_channel_" + channel_id, new private messages on "chat_user_" + the recipient's
 * pubnub_uuid.
 */
final class CommentsApi extends Api {

    /** The secret the app's SecurityUtil signs with. */
    static final String SHARED_SECRET = "pellevik-comments-shared-secret";

    private final PubNubApi pubnub;

    CommentsApi(Store st, PubNubApi pubnub) {
        super(st);
        this.pubnub = pubnub;
    }

    @Override
    Resp handle(Req r) {
        if (r.is("POST", "/api/v1/event_logs")) {
            Store.User u = me(r);
            Map<String, Object> log = r.obj();
            log.put("user_id", u.id);
            st.eventLogs.add(log);
            return done();
        }
        if (!r.path.startsWith("/api/v1/")) {
            return null;
        }
        Store.User u = caller(r);
        if (u == null) {
            return Resp.json(401, Json.obj("message", "invalid authorization"));
        }
        if (r.is("GET", "/api/v1/users/me")) {
            return Resp.json(200, Json.obj("id", u.id, "pubnub_uuid", u.pubnubUuid(), "balance", u.coins));
        }
        if (r.is("GET", "/api/v1/users/badge")) {
            long unread = st.privateChats.stream()
                    .filter(m -> u.id.equals(Json.str(m, "to_user_id")) && !Json.bool(m, "read")).count();
            return Resp.json(200, Json.obj("badge", unread));
        }
        if (r.is("GET", "/api/v1/settings")) {
            return Resp.json(200, Json.obj("enable_push", u.pushEnabled));
        }
        if (r.is("POST", "/api/v1/settings/update")) {
            u.pushEnabled = "true".equalsIgnoreCase(r.form().get("enable_push"));
            return Resp.json(200, Json.obj("enable_push", u.pushEnabled));
        }
        Resp resp = comments(r, u);
        if (resp == null) {
            resp = privateChat(r, u);
        }
        if (resp == null) {
            resp = payment(r, u);
        }
        return resp;
    }

    /** The user of a verified SecurityUtil token, or null. */
    Store.User caller(Req r) {
        String auth = r.header("Authorization");
        int dot = auth == null ? -1 : auth.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SHARED_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(auth.substring(0, dot).getBytes(StandardCharsets.US_ASCII));
            byte[] given = Base64.getUrlDecoder().decode(auth.substring(dot + 1).trim());
            if (!MessageDigest.isEqual(expected, given)) {
                return null;
            }
            Object claims = Json.parse(new String(Base64.getUrlDecoder().decode(auth.substring(0, dot)), StandardCharsets.UTF_8));
            return st.userByToken(Json.str(claims, "token"));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> sender(Store.User u) {
        return Json.obj("id", u.id, "name", u.name(), "avatar", u.imageUrl);
    }

    /**
     * Up to limit items of a message list sorted by message_id, oldest first: those after the
     * "after" id, or else the newest ones before the "before" id (or overall).
     */
    private static List<Map<String, Object>> window(List<Map<String, Object>> all, Req r) {
        all.sort(Comparator.comparingLong(m -> Json.num(m, "message_id", 0)));
        int limit = (int) (r.q("limit") == null ? 20 : Math.max(1, Store.num(r.q("limit"))));
        List<Map<String, Object>> out = new ArrayList<>();
        if (r.q("after") != null) {
            long after = Store.num(r.q("after"));
            for (Map<String, Object> m : all) {
                if (Json.num(m, "message_id", 0) > after && out.size() < limit) {
                    out.add(m);
                }
            }
            return out;
        }
        long before = r.q("before") == null ? Long.MAX_VALUE : Store.num(r.q("before"));
        for (Map<String, Object> m : all) {
            if (Json.num(m, "message_id", 0) < before) {
                out.add(m);
            }
        }
        return new ArrayList<>(out.subList(Math.max(0, out.size() - limit), out.size()));
    }

    // ---- channel comments and super chats ----

    private Resp comments(Req r, Store.User u) {
        if (r.is("GET", "/api/v1/comments")) {
            String channel = r.q("channel_id");
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> c : st.channelComments) {
                if (Json.str(c, "channel_id").equals(channel) && !blockedSender(u, c)) {
                    all.add(c);
                }
            }
            return Resp.json(200, window(all, r));
        }
        if (r.is("GET", "/api/v1/comments/superchats")) {
            long now = System.currentTimeMillis() / 1000;
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : st.channelComments) {
                Map<String, Object> md = Json.map(c, "meta_data");
                if (Json.str(c, "channel_id").equals(r.q("channel_id")) && md != null
                        && Json.num(md, "expired_time", 0) > now) {
                    out.add(c);
                }
            }
            return Resp.json(200, out);
        }
        if (r.is("GET", "/api/v1/comments/*")) {
            for (Map<String, Object> c : st.channelComments) {
                if (r.arg(0).equals(Json.str(c, "message_id"))) {
                    return Resp.json(200, c);
                }
            }
            return Resp.json(404, Json.obj("message", "no such comment"));
        }
        if (r.is("POST", "/api/v1/comments")) {
            Map<String, Object> b = r.obj();
            String channel = Json.str(b, "channel_id");
            String text = Json.str(b, "text");
            if (channel == null || text == null || text.trim().isEmpty()) {
                return Resp.json(400, Json.obj("message", "channel_id and text are required"));
            }
            long sent = Json.num(b, "sent_time", System.currentTimeMillis() / 1000);
            Map<String, Object> c = Json.obj("message_id", st.next("message"), "channel_id", channel,
                    "user_id", u.id, "text", text.trim(), "sent_time", sent, "sender", sender(u));
            Map<String, Object> md = Json.map(b, "meta_data");
            String productId = Json.str(md, "product_id");
            if (productId != null) {
                Map<String, Object> order = null;
                for (Map<String, Object> o : st.orders) {
                    if (u.id.equals(Json.str(o, "user_id")) && productId.equals(Json.str(o, "product_id"))
                            && Json.str(md, "order_no") != null && Json.str(md, "order_no").equals(Json.str(o, "order_no"))
                            && !Json.bool(o, "fulfilled")) {
                        order = o;
                    }
                }
                Object product = businessProduct(productId);
                if (order == null || product == null) {
                    return Resp.json(402, Json.obj("message", "no paid order for this super chat"));
                }
                order.put("fulfilled", true);
                Map<String, Object> look = Json.map(product, "meta_data");
                long ticker = Json.num(look, "ticker_seconds", 60);
                c.put("meta_data", Json.obj("product_id", productId, "order_no", Json.str(order, "order_no"),
                        "coins", Json.num(product, "coins", 0), "expired_time", System.currentTimeMillis() / 1000 + ticker,
                        "ticker_seconds", ticker, "content_bg_color", Json.str(look, "content_bg_color"),
                        "header_bg_color", Json.str(look, "header_bg_color"),
                        "header_text_color", Json.str(look, "header_text_color"),
                        "text_color", Json.str(look, "text_color"), "name_text_color", Json.str(look, "name_text_color")));
            }
            st.channelComments.add(c);
            pubnub.publish("comments_channel_" + channel, Json.obj("event_name", "new_comment",
                    "message_id", c.get("message_id"), "channel_id", channel, "superchat", productId != null), u.pubnubUuid());
            return Resp.json(200, c);
        }
        return null;
    }

    private boolean blockedSender(Store.User u, Map<String, Object> c) {
        return st.blocked(u, st.user(Json.str(c, "user_id")));
    }

    private Object businessProduct(String id) {
        for (Object p : st.businessProducts) {
            if (id.equals(Json.str(p, "id"))) {
                return p;
            }
        }
        return null;
    }

    // ---- private chat ----

    private Resp privateChat(Req r, Store.User u) {
        if (r.is("GET", "/api/v1/private_chat")) {
            String peer = r.q("peer_user_id");
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> m : st.privateChats) {
                String from = Json.str(m, "from_user_id");
                String to = Json.str(m, "to_user_id");
                if ((u.id.equals(from) && peer != null && peer.equals(to)) || (u.id.equals(to) && peer != null && peer.equals(from))) {
                    all.add(m);
                    if (u.id.equals(to)) {
                        m.put("read", true);
                    }
                }
            }
            return Resp.json(200, window(all, r));
        }
        if (r.is("POST", "/api/v1/private_chat")) {
            Map<String, Object> b = r.obj();
            Store.User to = st.user(Json.str(b, "to_user_id"));
            String text = Json.str(b, "text");
            if (to == null || text == null || text.trim().isEmpty()) {
                return Resp.json(400, Json.obj("message", "to_user_id and text are required"));
            }
            if (st.blocked(u, to)) {
                return Resp.json(403, Json.obj("message", "blocked"));
            }
            Map<String, Object> m = Json.obj("message_id", st.next("message"), "from_user_id", u.id,
                    "sender", sender(u), "text", text.trim(),
                    "sent_time", Json.num(b, "sent_time", System.currentTimeMillis() / 1000),
                    "to_user_id", to.id, "read", false);
            st.privateChats.add(m);
            st.hiddenDialogs.remove(u.id + "|" + to.id);
            st.hiddenDialogs.remove(to.id + "|" + u.id);
            pubnub.publish("chat_user_" + to.pubnubUuid(),
                    Json.obj("event_name", "new_chat", "peer_user_id", u.id), u.pubnubUuid());
            return Resp.json(200, m);
        }
        if (r.is("GET", "/api/v1/private_chat/dialogs")) {
            Map<String, Map<String, Object>> byPeer = new LinkedHashMap<>();
            for (Map<String, Object> m : st.privateChats) {
                String from = Json.str(m, "from_user_id");
                String to = Json.str(m, "to_user_id");
                String peer = u.id.equals(from) ? to : u.id.equals(to) ? from : null;
                Store.User other = st.user(peer);
                if (other == null || st.hiddenDialogs.contains(u.id + "|" + peer)) {
                    continue;
                }
                Map<String, Object> d = byPeer.computeIfAbsent(peer, k -> Json.obj("id", other.id,
                        "name", other.name(), "avatar", other.imageUrl, "badge", 0L));
                d.put("last_message", Json.str(m, "text"));
                d.put("last_message_sent_time", Json.num(m, "sent_time", 0));
                if (u.id.equals(to) && !Json.bool(m, "read")) {
                    d.put("badge", Json.num(d, "badge", 0) + 1);
                }
            }
            List<Map<String, Object>> dialogs = new ArrayList<>(byPeer.values());
            dialogs.sort(Comparator.comparingLong(d -> -Json.num(d, "last_message_sent_time", 0)));
            return Resp.json(200, dialogs);
        }
        if (r.is("POST", "/api/v1/private_chat/dialogs/hide")) {
            st.hiddenDialogs.add(u.id + "|" + r.form().get("peer_user_id"));
            return done();
        }
        return null;
    }

    // ---- payment: coins, products, orders ----

    private Resp payment(Req r, Store.User u) {
        if (r.is("GET", "/api/v1/charge_products")) {
            return Resp.json(200, Json.obj("products", st.chargeProducts));
        }
        if (r.is("GET", "/api/v1/business_products")) {
            List<Object> out = new ArrayList<>();
            for (Object p : st.businessProducts) {
                if (r.q("business_type") == null || r.q("business_type").equals(Json.str(p, "business_type"))) {
                    out.add(p);
                }
            }
            return Resp.json(200, Json.obj("products", out));
        }
        if (r.is("POST", "/api/v1/orders")) {
            Map<String, Object> b = r.obj();
            List<Object> ids = Json.arr(b, "product_ids");
            String type = Json.str(b, "business_type");
            if (ids.size() != 1) {
                return Resp.json(400, Json.obj("message", "one product id is required"));
            }
            String productId = String.valueOf(ids.get(0));
            long price;
            if (Json.bool(b, "use_external_id")) {
                Map<String, Object> event = ArenaApi.event(st, productId);
                if (event == null) {
                    return Resp.json(404, Json.obj("message", "no such event"));
                }
                price = Json.num(event, "premiumEventPrice", 0);
            } else {
                Object product = businessProduct(productId);
                if (product == null) {
                    return Resp.json(404, Json.obj("message", "no such product"));
                }
                price = Json.num(product, "coins", 0);
            }
            if (u.coins < price) {
                return Resp.json(402, Json.obj("message", "not enough coins", "balance", u.coins));
            }
            u.coins -= price;
            String orderNo = "ORD" + st.next("order");
            st.orders.add(Json.obj("order_no", orderNo, "user_id", u.id, "business_type", type,
                    "product_id", productId, "use_external_id", Json.bool(b, "use_external_id"),
                    "coins", price, "fulfilled", false));
            return Resp.json(200, Json.obj("order", Json.obj("order_no", orderNo)));
        }
        if (r.is("GET", "/api/v1/orders/has_order_product")) {
            return Resp.json(200, Json.obj("has_order", openOrder(u, r.q("product_id"), "true".equals(r.q("use_external_id"))) != null));
        }
        if (r.is("POST", "/api/v1/orders/fulfill_product_order")) {
            Map<String, Object> b = r.obj();
            Map<String, Object> order = openOrder(u, Json.str(b, "product_id"), Json.bool(b, "use_external_id"));
            if (order == null) {
                return Resp.json(404, Json.obj("message", "no open order for this product"));
            }
            order.put("fulfilled", true);
            return Resp.json(200, Json.obj("order", Json.obj("order_no", Json.str(order, "order_no"))));
        }
        if (r.is("POST", "/api/v1/orders/verify_receipt")) {
            Object receipt;
            try {
                receipt = Json.parse(String.valueOf(Json.str(r.obj(), "receipt")));
            } catch (IllegalArgumentException e) {
                return Resp.json(400, Json.obj("message", "receipt is not JSON"));
            }
            String token = Json.str(receipt, "purchaseToken");
            Object product = null;
            for (Object p : st.chargeProducts) {
                if (Json.str(p, "product_id").equals(Json.str(receipt, "productId"))) {
                    product = p;
                }
            }
            if (product == null || token == null || token.isEmpty()) {
                return Resp.json(400, Json.obj("message", "unknown product or purchase"));
            }
            if (!st.usedPurchaseTokens.add(token)) {
                return Resp.json(409, Json.obj("message", "this purchase was already credited"));
            }
            u.coins += (int) Json.num(product, "coins", 0);
            return Resp.json(200, Json.obj("user", Json.obj("balance", u.coins)));
        }
        return null;
    }

    private Map<String, Object> openOrder(Store.User u, String productId, boolean external) {
        for (Map<String, Object> o : st.orders) {
            if (u.id.equals(Json.str(o, "user_id")) && productId != null && productId.equals(Json.str(o, "product_id"))
                    && Json.bool(o, "use_external_id") == external && !Json.bool(o, "fulfilled")) {
                return o;
            }
        }
        return null;
    }
}
