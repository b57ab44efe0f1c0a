/*
 * Stand-in for the Firebase Realtime Database client's Query: a location of the in-memory tree of
 * FirebaseDatabase, optionally narrowed to the children whose given child equals a value.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, boolean filtered, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, FirebaseDatabase.join("", key), filtered, equalTo);
    }

    /**
     * Only string values can be matched in this stub; the real Query also has equalTo overloads
     * for numbers and booleans.
     */
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    DataSnapshot snapshot(Object value) {
        if (!filtered) {
            return new DataSnapshot(value);
        }
        Map<String, Object> matches = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : FirebaseDatabase.castMap(value).entrySet()) {
                if (Objects.equals(equalTo, new DataSnapshot(child.getValue()).child(orderBy).getValue())) {
                    matches.put(child.getKey(), child.getValue());
                }
            }
        }
        return new DataSnapshot(matches.isEmpty() ? null : matches);
    }
}
