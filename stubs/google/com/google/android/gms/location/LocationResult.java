package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationResult: the one fix FusedLocationProviderClient
 * delivers.
 */
public class LocationResult {

	private final Location location;

	LocationResult(Location location) {
		this.location = location;
	}

	public Location getLastLocation() {
		return location;
	}
}
