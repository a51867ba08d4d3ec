/*
 * Background service that registers one geofence per push entry stored in the database. onCreate
 * loads every gps_push row joined with its branch coordinates and starts connecting to Google Play
 * services. Once connected, onConnected either registers geofences routed to
 * GeofenceNotificationReceiver or removes them. It removes them when there are no rows or a stop
 * was requested. onDestroy sets the stop flag, disconnects and removes the geofences.
 */
package jp.quavono.util;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import jp.quavono.db.DBHelper;
import jp.quavono.db.D_gps_push;

public class GeofenceService extends Service
		implements GoogleApiClient.ConnectionCallbacks {

	private static final String TAG = "GeofenceService";
	/**
	 * Gates only the lifecycle logs; the per-row logs in addGeofence are always written.
	 */
	private static final boolean DEBUG = true;

	private GoogleApiClient mApiClient;
	private List<Geofence> mGeofenceRequest;

	/**
	 * Loaded once in onCreate, so database changes take effect only when the service is created
	 * again.
	 */
	private D_gps_push[] d_gps_push;

	/**
	 * Set by onDestroy and cleared by each start command, so a late onConnected after destruction
	 * removes geofences instead of adding them.
	 */
	private boolean geofeneStop = false;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		if(DEBUG)Log.d(TAG, "onCreate");

		DBHelper dBHelper = new DBHelper(this);
		SQLiteDatabase db = dBHelper.getWritableDatabase();
		db.beginTransaction();

		d_gps_push = new D_gps_push().getFromDb(db, "select gps_push.*, branch.lat, branch.lon from gps_push left join branch on gps_push.branch = branch.id");

		db.endTransaction();
		db.close();

		mApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.build();
		mApiClient.connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(DEBUG)Log.d(TAG, "onDestroy");

		if (mApiClient != null) {
			geofeneStop = true;
			mApiClient.disconnect();
			removeGeofence();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		geofeneStop = false;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * ジオフェンスを追加する
	 */
	@SuppressWarnings("MissingPermission")
	private void addGeofence() {
		// Without fine location permission the method returns without registering anything.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		mGeofenceRequest = new ArrayList<>();
		for (int i = 0; i < d_gps_push.length; i++){
			Geofence.Builder builder = new Geofence.Builder();

			Log.d(TAG,"Received: "+d_gps_push[i].getBranch());
			Log.d(TAG,"Received: "+d_gps_push[i].getMessage());
			Log.d(TAG,"Received: "+d_gps_push[i].getUrl());
			Log.d(TAG,"Received: "+d_gps_push[i].getLat());
			Log.d(TAG,"Received: "+d_gps_push[i].getLon());
			Log.d(TAG,"Received: "+d_gps_push[i].getRange());

			// The branch id becomes the request id, which the receiver parses back to look up the
			// message.
			builder.setRequestId(""+d_gps_push[i].getBranch());
			// Range is passed as the circle radius, in meters.
			builder.setCircularRegion(d_gps_push[i].getLat(), d_gps_push[i].getLon(), d_gps_push[i].getRange());
			builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
			builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
			mGeofenceRequest.add(builder.build());
		}

		final Intent intent = new Intent(this, GeofenceNotificationReceiver.class);
		// Uses the same intent and request code as removeGeofence, so both resolve to the same
		// PendingIntent. Removing first clears the previously registered set before the current
		// one is added.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		LocationServices.getGeofencingClient(this).removeGeofences(pendingIntent);

		final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// A device already inside a region gets an enter event as soon as the geofence is added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofences(mGeofenceRequest);

		final GeofencingRequest request = builder.build();
		LocationServices.getGeofencingClient(this).addGeofences(request, pendingIntent);
	}

	/**
	 * ジオフェンスを削除する
	 */
	private void removeGeofence() {
		final Intent intent = new Intent(this, GeofenceNotificationReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		LocationServices.getGeofencingClient(this).removeGeofences(pendingIntent);
	}

	@Override
	public void onConnected(Bundle bundle) {
		if(DEBUG)Log.d(TAG, "onConnected");

		if (d_gps_push.length > 0 && !geofeneStop) {
			addGeofence();
		} else {
			removeGeofence();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}
}
