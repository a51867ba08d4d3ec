package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices: the entry point to the fused location and
 * geofencing clients below.
 */
public class LocationServices {

	public static final Api API = new Api();

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

	public static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient();
	}
}
