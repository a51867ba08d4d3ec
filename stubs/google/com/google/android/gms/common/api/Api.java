package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names an API to add to a GoogleApiClient
 * (LocationServices.API). It carries nothing.
 */
public final class Api {
}
