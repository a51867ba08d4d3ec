package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence: a region under a request id, made with
 * Geofence.Builder. The request id and the circular region are kept; nothing here watches
 * positions, so the expiry and transition types are taken and dropped.
 */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final long NEVER_EXPIRE = -1L;

	public static class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long expirationDuration) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Geofence build() {
			return new Geofence(requestId, latitude, longitude, radius);
		}
	}

	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;

	private Geofence(String requestId, double latitude, double longitude, float radius) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public String getRequestId() {
		return requestId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
}
