/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (not served by any registry here).
 * Own code written from the app's calls: one in-process, in-memory tree shared by every
 * getInstance(), read once from the backend (stubs/server) and kept in memory from then on.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The whole database lives in this process. Nodes are HashMaps keyed by path segment; leaves are
 * String, Long, Double or Boolean. Lists are stored as maps keyed "0", "1", ... and read back as
 * lists. An empty node does not exist. Anything that calls DatabaseReference.setValue (the app or
 * a test acting as the server) writes to the same tree, and every listener on a path whose value
 * changed is told on the main looper.
 */
public class FirebaseDatabase {

    static final Gson GSON = new Gson();

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<List<String>> removalsOnDisconnect = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * The first use reads the tree the backend keeps (GET of the database URL of the app's
     * Firebase settings, plus "/.json"); it starts empty when that cannot be read.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String url = FirebaseApp.getInstance().getOptions().getDatabaseUrl() + "/.json";
            try (Reader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
                instance.root = toStored(JsonParser.parseReader(in));
            } catch (IOException e) {
                Log.w("FirebaseDatabase", "could not read " + url, e);
            }
        }
        return instance;
    }

    /**
     * Path segments are separated by '/'; empty segments are ignored, so "" is the root.
     */
    public DatabaseReference getReference(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(this, segments);
    }

    /**
     * Nothing to connect to: the tree is always reachable.
     */
    public void goOnline() {
    }

    /**
     * Acts as a dropped connection: runs the removals registered through OnDisconnect, once.
     * Listeners stay registered.
     */
    public void goOffline() {
        List<List<String>> removals;
        synchronized (this) {
            removals = new ArrayList<>(removalsOnDisconnect);
            removalsOnDisconnect.clear();
        }
        for (List<String> path : removals) {
            write(path, null);
        }
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, toStored(GSON.toJsonTree(value)));
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.once) {
                continue;
            }
            Object now = toPlain(get(registration.path));
            if (!Objects.equals(now, registration.last)) {
                registration.last = toPlain(get(registration.path));
                deliver(registration, now);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        registration.last = toPlain(get(path));
        registrations.add(registration);
        deliver(registration, toPlain(get(path)));
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registrations.remove(registration);
            }
        }
    }

    synchronized void removeOnDisconnect(List<String> path) {
        removalsOnDisconnect.add(path);
    }

    /**
     * Calls the listener on the main looper, unless it was removed (or, for a single event,
     * already told) by then.
     */
    private void deliver(final Registration registration, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                    if (registration.once) {
                        registrations.remove(registration);
                    }
                }
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /**
     * Returns the node after placing value at path below it; null when the node ends up empty.
     * Removing below a leaf leaves the leaf alone.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * JSON tree to stored form: objects and arrays become maps, empty ones and nulls disappear,
     * whole numbers become Long and the rest Double.
     */
    private static Object toStored(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            double number = primitive.getAsDouble();
            if (number == Math.rint(number) && Math.abs(number) < 9.2e18) {
                return primitive.getAsLong();
            }
            return number;
        }
        Map<String, Object> map = new HashMap<>();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = toStored(array.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
        } else {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Stored form to a fresh copy of plain values. A map whose keys are all indexes, with at least
     * half of the slots up to the largest one filled, is read as an ArrayList (gaps are null).
     */
    private static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            String text = (String) key;
            if (!text.matches("0|[1-9][0-9]{0,8}")) {
                max = -1;
                break;
            }
            max = Math.max(max, Integer.parseInt(text));
        }
        if (max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Arrays.asList(new Object[max + 1]));
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                list.set(Integer.parseInt((String) entry.getKey()), toPlain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return copy;
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
