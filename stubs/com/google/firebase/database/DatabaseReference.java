/*
 * Stand-in for the Firebase Realtime Database client's DatabaseReference: a location of the
 * in-memory tree of FirebaseDatabase, read and written there.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(database.newKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    /** Null removes the node. */
    public void setValue(Object value) {
        database.write(path, Collections.singletonMap("", value));
    }

    public void updateChildren(Map<String, Object> update) {
        database.write(path, update);
    }
}
