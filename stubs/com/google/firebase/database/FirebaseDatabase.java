/*
 * Stand-in for the Firebase Realtime Database client (firebase-database is not served): one
 * in-memory tree of maps and plain values for this process. Nothing connects anywhere. Objects are
 * mapped as Firebase maps them, through Jackson, and listeners are called later on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    static FirebaseDatabase instance;

    private Object root;
    final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A key of digits and lowercase letters; a later key sorts after an earlier one. */
    synchronized String newKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // Keys here are a hex time and a decimal counter, unlike the real client's 20-character
        // push keys drawn from a 64-character alphabet.
        return String.format("-%012x%04d", now, pushCount);
    }

    synchronized Object read(String path) {
        return copy(find(root, path));
    }

    /** The node at path below node, or null. */
    static Object find(Object node, String path) {
        for (String name : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    /** Writes each value at path/key (an empty key writes at path itself), then tells listeners. */
    synchronized void write(String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String target = entry.getKey().isEmpty() ? path : join(path, entry.getKey());
            root = put(root, segments(target), 0, copy(MAPPER.convertValue(entry.getValue(), Object.class)));
        }
        // Every listener whose path overlaps the written path is called again, even when its data
        // did not change; the real client raises value events only when the value at that location
        // changes.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (within(path, registration.query.path) || within(registration.query.path, path)) {
                deliver(registration);
            }
        }
    }

    /**
     * Listeners here are never cancelled, since onCancelled is never called; the real client calls
     * it when a read is refused, for example by security rules.
     */
    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener);
        if (!once) {
            registrations.add(registration);
        }
        deliver(registration);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.query.path.equals(query.path) && registration.listener.equals(listener)) {
                registrations.remove(registration);
            }
        }
    }

    private void deliver(final Registration registration) {
        final DataSnapshot snapshot = registration.query.snapshot(read(registration.query.path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static Object put(Object node, String[] names, int depth, Object value) {
        if (depth == names.length) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll(castMap(node));
        }
        Object child = put(map.get(names[depth]), names, depth + 1, value);
        if (child == null) {
            map.remove(names[depth]);
        } else {
            map.put(names[depth], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A deep copy with keys in order; null values and empty maps are dropped, as Firebase does. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> entry : castMap(value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                map.put(entry.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Joins a path and a relative path, checking each name as the real client does. */
    static String join(String path, String relative) {
        StringBuilder joined = new StringBuilder(path);
        for (String name : relative.split("/")) {
            if (name.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid Firebase Database path: " + relative
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (!name.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(name);
            }
        }
        return joined.toString();
    }

    private static boolean within(String ancestor, String path) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
