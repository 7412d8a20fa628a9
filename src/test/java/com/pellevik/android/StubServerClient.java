package com.pellevik.android;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What a test does on stubs/server directly, as another client of the same servers. */
public final class StubServerClient {

    static final String MAINTENANCE_URL = "https://s3.us-west-2.amazonaws.com/config.example/platform.json";

    private StubServerClient() {}

    /** Switches the maintenance flag the app polls ("1" on, "0" off). */
    public static void setMaintenance(String on) throws Exception {
        send("PUT", MAINTENANCE_URL, "{\"pollingInterval\":1,\"maintenance\":{\"on\":\"" + on + "\"}}");
    }

    /** The login payload the backend answers an e-mail sign-in with. */
    public static JSONObject signIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("type", "EMAIL").put("email", email).put("password", password);
        return new JSONObject(send("POST", "https://api.example/v2/token", body.toString())).getJSONObject("payload");
    }

    public static String send(String method, String url, String json) throws Exception {
        return send(method, url, json, null);
    }

    /** Sends a request as the app would, with the given Authorization value (none when null). */
    public static String send(String method, String url, String json, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
