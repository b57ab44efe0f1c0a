package com.google.firebase.database;

/** Gives each test an empty database, with no listener of an earlier test's screens. */
public final class DatabaseReset {
    public static void run() {
        FirebaseDatabase.instance = null;
    }

    /** How many listeners stay attached. */
    public static int listeners() {
        return FirebaseDatabase.getInstance().registrations.size();
    }
}
