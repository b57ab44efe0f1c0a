/*
 * Holds, as a constant, the name of the app's custom message permission string.
 */
package com.ixvifen.ashraf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixvifen.ashraf.permission.C2D_MESSAGE";
    }
}
