package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a marker GoogleMap.addMarker made, with the position, title,
 * snippet and icon of its options. It draws nothing.
 */
public class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	/** Used by the stand-in GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
