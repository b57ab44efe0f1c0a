/*
 * Stand-in for the Firebase Realtime Database client's GenericTypeIndicator: subclassed with the
 * type to read as its type argument.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
