/* Part of the stand-in backend for this machine (stubs/server): one incoming request. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The method, host (without port), path (trailing slash dropped), query and body of a request,
 * with a small path matcher: {@link #is} compares segments, "*" matches any one segment and its
 * value is kept for {@link #arg}.
 */
final class Req {
    final String method;
    final String host;
    final String path;
    final String rawQuery;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    final HttpExchange ex;
    private final String[] segs;
    private final List<String> args = new ArrayList<>();

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "localhost";
        }
        int colon = h.lastIndexOf(':');
        host = (colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h).toLowerCase();
        String p = ex.getRequestURI().getRawPath();
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        path = p;
        segs = p.equals("/") ? new String[0] : p.substring(1).split("/", -1);
        rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        body = out.toByteArray();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String q(String key) {
        return query.get(key);
    }

    /** True when the method and the path match; "*" takes any one segment (decoded, see arg). */
    boolean is(String m, String pattern) {
        if (!method.equals(m)) {
            return false;
        }
        String[] ps = pattern.equals("/") ? new String[0] : pattern.substring(1).split("/", -1);
        if (ps.length != segs.length) {
            return false;
        }
        List<String> found = new ArrayList<>();
        for (int k = 0; k < ps.length; k++) {
            if (ps[k].equals("*")) {
                found.add(pct(segs[k]));
            } else if (!ps[k].equals(segs[k])) {
                return false;
            }
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    String arg(int k) {
        return args.get(k);
    }

    int segCount() {
        return segs.length;
    }

    String seg(int k) {
        return pct(segs[k]);
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body parsed as JSON, or null when it is empty or not JSON. */
    Object json() {
        String t = text().trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return Json.parse(t);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The body as a JSON object; an empty map when it is anything else. */
    @SuppressWarnings("unchecked")
    Map<String, Object> obj() {
        Object o = json();
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** An application/x-www-form-urlencoded body. */
    Map<String, String> form() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Percent-decoding of a path segment ("+" stays a plus sign). */
    static String pct(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length() && isHex(s.charAt(k + 1)) && isHex(s.charAt(k + 2))) {
                out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
