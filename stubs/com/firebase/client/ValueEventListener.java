/*
 * Stand-in for the legacy Firebase client's ValueEventListener.
 */
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
