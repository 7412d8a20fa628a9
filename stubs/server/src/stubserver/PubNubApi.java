/* Part of the stand-in backend for this machine (stubs/server): PubNub's REST origin (ps.pndsn.com) as an in-memory relay. */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The calls the PubNub Java SDK 4 makes for subscribing and publishing: GET
 * /v2/subscribe/{sub}/{channels}/0 (tt=0 answers the current timetoken at once; later calls wait
 * up to {@link #POLL_MILLIS} for messages newer than tt), presence heartbeat and leave, /time/0,
 * and publish by GET (message in the path) or POST (message in the body). Messages live in
 * memory; the comments service publishes its updates here too.
 */
final class PubNubApi extends Api {

    static final long POLL_MILLIS = 20_000;

    private static final class Message {
        final String channel;
        final long timetoken;
        final Object payload;
        final String publisher;

        Message(String channel, long timetoken, Object payload, String publisher) {
            this.channel = channel;
            this.timetoken = timetoken;
            this.payload = payload;
            this.publisher = publisher;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private long lastTimetoken;

    PubNubApi(Store st) {
        super(st);
    }

    /** A 17-digit timetoken (100 ns units since 1970), strictly increasing. */
    private synchronized long timetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        return lastTimetoken;
    }

    /** Publishes a message on a channel and wakes the waiting subscribers; returns its timetoken. */
    synchronized long publish(String channel, Object payload, String publisher) {
        long tt = timetoken();
        messages.add(new Message(channel, tt, payload, publisher));
        if (messages.size() > 10_000) {
            messages.subList(0, 1_000).clear();
        }
        notifyAll();
        return tt;
    }

    @Override
    Resp handle(Req r) throws Exception {
        if (r.is("GET", "/v2/subscribe/*/*/0")) {
            return subscribe(r.arg(0), Arrays.asList(r.arg(1).split(",")), Store.num(r.q("tt")));
        }
        if (r.is("GET", "/v2/presence/sub-key/*/channel/*/heartbeat")) {
            return Resp.json(200, Json.obj("status", 200, "message", "OK", "service", "Presence"));
        }
        if (r.is("GET", "/v2/presence/sub-key/*/channel/*/leave")) {
            return Resp.json(200, Json.obj("status", 200, "message", "OK", "action", "leave", "service", "Presence"));
        }
        if (r.is("GET", "/time/0")) {
            return Resp.json(200, Json.list(timetoken()));
        }
        if (r.is("GET", "/publish/*/*/0/*/0/*") || r.is("POST", "/publish/*/*/0/*/0")) {
            String text = r.method.equals("GET") ? r.arg(3) : r.text();
            Object payload;
            try {
                payload = Json.parse(text);
            } catch (IllegalArgumentException e) {
                return Resp.json(400, Json.list(0, "Invalid JSON", "0"));
            }
            long tt = publish(r.arg(2), payload, r.q("uuid"));
            return Resp.json(200, Json.list(1, "Sent", String.valueOf(tt)));
        }
        return null;
    }

    private Resp subscribe(String subKey, List<String> channels, long tt) throws InterruptedException {
        List<Object> found = new ArrayList<>();
        long next;
        synchronized (this) {
            if (tt <= 0) {
                next = timetoken();
            } else {
                long deadline = System.currentTimeMillis() + POLL_MILLIS;
                while (true) {
                    for (Message m : messages) {
                        if (m.timetoken > tt && channels.contains(m.channel)) {
                            found.add(Json.obj("a", "1", "f", 0, "i", m.publisher, "p",
                                    Json.obj("t", String.valueOf(m.timetoken), "r", 1), "k", subKey,
                                    "c", m.channel, "d", m.payload, "e", 0));
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (!found.isEmpty() || left <= 0) {
                        break;
                    }
                    wait(left);
                }
                next = Math.max(tt, messages.isEmpty() ? tt : messages.get(messages.size() - 1).timetoken);
            }
        }
        Map<String, Object> envelope = Json.obj("t", Json.obj("t", String.valueOf(next), "r", 1), "m", found);
        return Resp.json(200, envelope);
    }
}
