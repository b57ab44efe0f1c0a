package com.google.firebase.database;

/** Gives each test an empty database, with no listener of an earlier test's screens. */
public final class DatabaseReset {
    public static void run() {
        FirebaseDatabase.instance = null;
    }
}
