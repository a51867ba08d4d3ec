package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' BitmapDescriptor: a marker icon. It keeps the resource id it was made
 * from and draws nothing.
 */
public class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
