/*
 * Stand-in for the legacy Firebase client's FirebaseError. The in-memory database never cancels a
 * listener.
 */
package com.firebase.client;

public class FirebaseError {
}
