/*
 * Stand-in for the legacy Firebase client (com.firebase.client), which only talks to its own
 * server: new Firebase(url) points at the url's path in the same in-memory database as the
 * com.google.firebase.database stand-in. Nothing connects anywhere.
 */
package com.firebase.client;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.net.URI;

public class Firebase {
    private final DatabaseReference reference;

    public Firebase(String url) {
        this(FirebaseDatabase.getInstance().getReference(URI.create(url).getPath()));
    }

    private Firebase(DatabaseReference reference) {
        this.reference = reference;
    }

    public Firebase child(String pathString) {
        return new Firebase(reference.child(pathString));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        reference.addValueEventListener(new Listener(listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        reference.removeEventListener(new Listener(listener));
    }

    /** Hands the new client's calls on to a legacy listener; equal for the same legacy listener. */
    private static class Listener implements com.google.firebase.database.ValueEventListener {
        private final ValueEventListener listener;

        Listener(ValueEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            listener.onDataChange(new DataSnapshot(snapshot));
        }

        @Override
        public void onCancelled(DatabaseError error) {
            listener.onCancelled(new FirebaseError());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Listener && ((Listener) other).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }
}
