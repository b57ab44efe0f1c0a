/*
 * Stand-in for the Firebase Realtime Database client's DatabaseError. The in-memory database never
 * cancels a listener, so none is made.
 */
package com.google.firebase.database;

public class DatabaseError {
}
