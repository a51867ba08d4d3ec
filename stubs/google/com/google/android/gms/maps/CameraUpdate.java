package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate: a camera move made by CameraUpdateFactory, either to a
 * whole CameraPosition or to a new target that keeps the zoom, tilt and bearing.
 */
public class CameraUpdate {

	private final CameraPosition position;
	private final LatLng target;

	CameraUpdate(CameraPosition position, LatLng target) {
		this.position = position;
		this.target = target;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition.Builder()
				.target(target)
				.zoom(current.zoom)
				.tilt(current.tilt)
				.bearing(current.bearing)
				.build();
	}
}
