package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' GeofencingClient: keeps, for the app's process, which
 * geofences stand under which PendingIntent (a later one with the same request id replaces the
 * earlier). Tests play Google Play services' part: they read what is registered with
 * getRegisteredGeofences() and send the PendingIntent an
 * intent that GeofencingEvent reads.
 */
public class GeofencingClient {

	private static final Map<PendingIntent, Map<String, Geofence>> registered = new HashMap<>();

	GeofencingClient() {
	}

	public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		Map<String, Geofence> geofences = registered.get(pendingIntent);
		if (geofences == null) {
			geofences = new LinkedHashMap<>();
			registered.put(pendingIntent, geofences);
		}
		for (Geofence geofence : request.geofences) {
			geofences.put(geofence.getRequestId(), geofence);
		}
	}

	public void removeGeofences(PendingIntent pendingIntent) {
		registered.remove(pendingIntent);
	}

	/**
	 * The geofences registered under each PendingIntent, in the order their ids were first added.
	 */
	public static Map<PendingIntent, List<Geofence>> getRegisteredGeofences() {
		Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();
		for (Map.Entry<PendingIntent, Map<String, Geofence>> entry : registered.entrySet()) {
			geofences.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
		}
		return geofences;
	}
}
