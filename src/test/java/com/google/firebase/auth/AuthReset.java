package com.google.firebase.auth;

/** Gives each test no accounts and nobody signed in. */
public final class AuthReset {
    public static void run() {
        FirebaseAuth.instance = null;
    }
}
