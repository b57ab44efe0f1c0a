/*
 * Stand-in for the legacy Firebase client's DataSnapshot, over a snapshot of the
 * com.google.firebase.database stand-in.
 */
package com.firebase.client;

public class DataSnapshot {
    private final com.google.firebase.database.DataSnapshot snapshot;

    DataSnapshot(com.google.firebase.database.DataSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public <T> T getValue(Class<T> valueType) {
        return snapshot.getValue(valueType);
    }
}
