package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback: receives each fix from
 * FusedLocationProviderClient.
 */
public abstract class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}
}
