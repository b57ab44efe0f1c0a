/*
 * Stand-in for Firebase Authentication (firebase-auth is not served): email and password accounts
 * kept in this process's memory, one signed-in user at a time. Nothing connects anywhere and no
 * email is sent. Results come as real play-services Tasks.
 */
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps accounts in two maps keyed by email, signs a new account in at once, and answers each call
 * with an already finished Task.
 */
public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        check(email, password);
        if (!EMAIL.matcher(email).matches()) {
            // Failures here are plain IllegalArgumentException or IllegalStateException, where
            // Firebase Authentication fails with its FirebaseAuthException subclasses.
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        }
        if (users.containsKey(email)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The password must be 6 characters long or more."));
        }
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", "")));
        passwords.put(email, password);
        return signInWithEmailAndPassword(email, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        check(email, password);
        if (!password.equals(passwords.get(email))) {
            return Tasks.forException(new IllegalArgumentException("The email or the password is wrong."));
        }
        currentUser = users.get(email);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        check(email);
        if (!users.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("There is no user with this email."));
        }
        return Tasks.forResult(null);
    }

    private static void check(String... values) {
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
        }
    }
}
