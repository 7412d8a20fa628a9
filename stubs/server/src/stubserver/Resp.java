/* Part of the stand-in backend for this machine (stubs/server): one response. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, content type, extra headers and body bytes of an answer. */
final class Resp {
    final int status;
    final String type;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Resp(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Resp json(int status, Object value) {
        return text(status, "application/json; charset=utf-8", Json.write(value));
    }

    static Resp text(int status, String type, String text) {
        return new Resp(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static Resp bytes(int status, String type, byte[] body) {
        return new Resp(status, type, body);
    }

    Resp header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
