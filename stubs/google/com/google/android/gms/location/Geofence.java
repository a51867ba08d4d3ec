package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence: a region under a request id, made with
 * Geofence.Builder. Only the request id is kept; nothing here watches positions, so the region,
 * expiry and transition types are taken and dropped.
 */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;

	public static class Builder {
		private String requestId;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		public Builder setExpirationDuration(long expirationDuration) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Geofence build() {
			return new Geofence(requestId);
		}
	}

	private final String requestId;

	private Geofence(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}
}
