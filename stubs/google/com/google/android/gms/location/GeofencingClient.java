package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' GeofencingClient: keeps, for the app's process, which
 * geofences (by request id) stand under which PendingIntent. Tests play Google Play services'
 * part: they read what is registered with getRegisteredRequestIds() and send the PendingIntent an
 * intent that GeofencingEvent reads.
 */
public class GeofencingClient {

	private static final Map<PendingIntent, Set<String>> registered = new HashMap<>();

	GeofencingClient() {
	}

	public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		Set<String> requestIds = registered.get(pendingIntent);
		if (requestIds == null) {
			requestIds = new LinkedHashSet<>();
			registered.put(pendingIntent, requestIds);
		}
		for (Geofence geofence : request.geofences) {
			requestIds.add(geofence.getRequestId());
		}
	}

	public void removeGeofences(PendingIntent pendingIntent) {
		registered.remove(pendingIntent);
	}

	/**
	 * The request ids registered under each PendingIntent, in the order they were first added.
	 */
	public static Map<PendingIntent, List<String>> getRegisteredRequestIds() {
		Map<PendingIntent, List<String>> ids = new HashMap<>();
		for (Map.Entry<PendingIntent, Set<String>> entry : registered.entrySet()) {
			ids.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		return ids;
	}
}
