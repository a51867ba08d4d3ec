package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingRequest: the geofences to add, made with
 * GeofencingRequest.Builder. The initial trigger is taken and dropped.
 */
public class GeofencingRequest {

	public static final int INITIAL_TRIGGER_ENTER = 1;

	public static class Builder {
		private final List<Geofence> geofences = new ArrayList<>();

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		public GeofencingRequest build() {
			return new GeofencingRequest(geofences);
		}
	}

	final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = new ArrayList<>(geofences);
	}
}
