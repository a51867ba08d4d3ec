package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent: reads a geofence event from the intent sent
 * to the PendingIntent given to GeofencingClient.addGeofences. Here a test plays Play services
 * and puts the event in the intent under the EXTRA_* names below.
 */
public class GeofencingEvent {

	/** int; absent or -1 means no error. */
	public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";
	/** int, e.g. Geofence.GEOFENCE_TRANSITION_ENTER; absent gives -1. */
	public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
	/** String[], the request ids of the triggering geofences. */
	public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stub.REQUEST_IDS";
	/** android.location.Location, the triggering location. */
	public static final String EXTRA_LOCATION = "com.google.android.gms.location.stub.LOCATION";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> geofences = new ArrayList<>();
	private final Location location;

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (requestIds != null) {
			for (String requestId : requestIds) {
				geofences.add(new Geofence.Builder().setRequestId(requestId).build());
			}
		}
		location = intent.getParcelableExtra(EXTRA_LOCATION);
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return geofences;
	}

	public Location getTriggeringLocation() {
		return location;
	}
}
