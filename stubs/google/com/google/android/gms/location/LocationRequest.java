package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: keeps the priority the caller sets.
 */
public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
