/* Part of the stand-in backend for this machine (stubs/server): the program that serves every host the app calls. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: {@code java stubserver.StubServer seed.json keystore.jks password}. Serves HTTPS on
 * 127.0.0.1:443 (key pair from the keystore) and HTTP on 127.0.0.1:80 with one handler, picks the
 * service by the Host header and the path, logs one line per request and runs until killed.
 */
public final class StubServer {

    private final String seedText;
    private Store store;
    private PubNubApi pubnub;
    private Map<String, List<Api>> byHost;

    private StubServer(String seedText) {
        this.seedText = seedText;
        load();
    }

    /**
     * (Re)builds the state from the seed. POST http://localhost/stub/reset does it again, so that
     * each test run of a build starts from the seed.
     */
    private synchronized void load() {
        store = new Store();
        pubnub = new PubNubApi(store);
        byHost = new LinkedHashMap<>();
        store.load(seedText);
        Api backend = new AuthApi(store);
        route(List.of("api.example"), backend, new UserApi(store), new FeedApi(store));
        route(List.of("s3.us-west-2.amazonaws.com"), new S3Api(store));
        route(List.of("commenting-api.example", "comments.api.example", "comments.pellevik.com"),
                new CommentsApi(store, pubnub));
        route(List.of("api.arena.example", "opentokapi-prod.pellevik.com", "opentokapi-prod.example",
                "pellevik-example.firebaseio.example"),
                new ArenaApi(store));
        route(List.of("media.example", "api.cloudinary.com", "res.cloudinary.com"), new MediaApi(store));
        route(List.of("api.foursquare.com", "api.twitter.com", "twitter.com", "sportsclub.example",
                "profile.vanity.example", "client.app.example", "localhost", "127.0.0.1"), new WebApi(store));
        route(List.of("ps.pndsn.com"), pubnub);
    }

    private void route(List<String> hosts, Api... apis) {
        for (String h : hosts) {
            byHost.computeIfAbsent(h, k -> new ArrayList<>()).addAll(List.of(apis));
        }
    }

    private void serve(HttpExchange ex) {
        int status = 500;
        String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
        try {
            Req r = new Req(ex);
            Resp resp = dispatch(r);
            status = resp.status;
            send(ex, resp);
        } catch (Throwable t) {
            System.out.println("  ! " + t);
            t.printStackTrace(System.out);
            try {
                // Any thrown error gets this JSON 500 body on every host, the S3 host included.
                // Real S3 sends its errors as XML, as S3Api's own error answers do.
                send(ex, Resp.json(500, Json.obj("status",
                        Json.obj("success", false, "err_code", "SERVER_ERROR", "user_msg", String.valueOf(t)))));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
            System.out.println(line + " -> " + status);
        }
    }

    private Resp dispatch(Req r) throws Exception {
        if ("localhost".equals(r.host) && "POST".equals(r.method) && "/stub/reset".equals(r.path)) {
            load();
            return Resp.text(200, "text/plain", "reset");
        }
        Store store;
        PubNubApi pubnub;
        List<Api> apis;
        synchronized (this) {
            store = this.store;
            pubnub = this.pubnub;
            apis = byHost.get(r.host);
        }
        if (apis == null) {
            return Resp.text(404, "text/plain", "unknown host " + r.host);
        }
        try {
            if (apis.size() == 1 && apis.get(0) == pubnub) {
                // PubNub's long poll waits without holding the store.
                Resp resp = pubnub.handle(r);
                return resp != null ? resp : Resp.text(404, "text/plain", "not found");
            }
            synchronized (store) {
                for (Api api : apis) {
                    Resp resp = api.handle(r);
                    if (resp != null) {
                        return resp;
                    }
                }
            }
        } catch (Api.Halt h) {
            return h.resp;
        }
        return Api.fail(404, "NOT_FOUND", "No such resource: " + r.method + " " + r.path);
    }

    private static void send(HttpExchange ex, Resp resp) throws IOException {
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (resp.type != null) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
        }
        boolean empty = resp.body.length == 0 || resp.status == 204 || resp.status == 304
                || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StubServer seed.json keystore.jks password [address]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        StubServer server = new StubServer(Files.readString(Path.of(args[0])));
        // The loopback address to listen on (stubs/hosts maps every host to it): 127.0.0.1 unless a
        // fourth argument names another, so that two builds can test side by side.
        String address = args.length > 3 ? args[3] : "127.0.0.1";

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newFixedThreadPool(32);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::serve);
        https.setExecutor(pool);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 64);
        http.createContext("/", server::serve);
        http.setExecutor(pool);
        https.start();
        http.start();
        System.out.println("stub server: https://" + address + ":443 and http://" + address + ":80 for " + server.byHost.keySet());
    }
}
