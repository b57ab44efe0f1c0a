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

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        reference.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                listener.onDataChange(new DataSnapshot(snapshot));
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onCancelled(new FirebaseError());
            }
        });
        return listener;
    }
}
