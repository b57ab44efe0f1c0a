/*
 * Stand-in for Google Play services' Api (its play-services-base is not used here): a name for an
 * API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
