/*
 * Handles geofence broadcasts and shows at most one notification per branch per local day. On an
 * enter transition, each triggering geofence's request id is parsed as a branch id. That id is
 * used to load the branch's push message and URL from the database. The gps_push_branch table is
 * then checked for a row modified today. If there is none, the current time is recorded and a
 * notification is posted that opens MainActivity with the URL.
 */
package jp.quavono.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import jp.quavono.R;
import jp.quavono.db.DBHelper;
import jp.quavono.db.D_gps_push;
import jp.quavono.normal2d.MainActivity;

import org.apache.commons.lang.math.NumberUtils;

/**
 * ジオフェンスBroadcastReceiver
 */
public class GeofenceNotificationReceiver extends BroadcastReceiver {
	private String TAG = "GeofenceNotificationReceiver";

	/**
	 * Set on each onReceive so sendNotification can build intents and read resources.
	 */
	private Context context;

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// On an error only the error code is logged and no notification is sent.
		if (event.hasError()) {
			Log.d(TAG,"Location Services error: "+event.getErrorCode());
		}
		else {
			// ジオフェンスイベント取得
			int transition = event.getGeofenceTransition();
			List<Geofence> geofences = event.getTriggeringGeofences();
			Log.d(TAG,"geofences.size(): "+geofences.size()+" "+event.getTriggeringLocation().toString());
			// 送信
			switch(transition){
				case Geofence.GEOFENCE_TRANSITION_ENTER:
					for(Geofence geofence: geofences){
						Log.d(TAG,"geofence.getRequestId(): "+geofence.getRequestId());
						// The request id is the branch id that GeofenceService wrote as a string.
						// A non-numeric id becomes 0 and is queried as branch 0.
						int id = NumberUtils.toInt(geofence.getRequestId());


						DBHelper dBHelper = new DBHelper(context);
						SQLiteDatabase db = dBHelper.getWritableDatabase();
						db.beginTransaction();

						// Only the first matching row supplies the message and URL below.
						final D_gps_push[] d_gps_push = new D_gps_push().getFromDb(db, "select gps_push.*, branch.lat, branch.lon from gps_push left join branch on gps_push.branch = branch.id where gps_push.branch = "+id);

						db.endTransaction();
						db.close();


						String title = context.getString(R.string.app_name);
						String desctiption = d_gps_push[0].getMessage();
						String detail = d_gps_push[0].getUrl();

						Log.d(TAG,"Received: "+id);
						Log.d(TAG,"Received: "+title);
						Log.d(TAG,"Received: "+desctiption);
						Log.d(TAG,"Received: "+detail);

						db = dBHelper.getWritableDatabase();
						db.beginTransaction();

						boolean pushed;

						// Matches a row modified between 00:00:00 and 23:59:59 of the current
						// local day. A push recorded at 23:50 therefore does not block an entry at
						// 00:10 the next day.
						Cursor c = db.rawQuery("select * from `gps_push_branch` where `branch`=" + id
								+ " and datetime(`modified`)>=strftime('%Y-%m-%d 00:00:00', datetime('now','localtime'))"
								+ " and datetime(`modified`)<=strftime('%Y-%m-%d 23:59:59', datetime('now','localtime'))", null);
						c.moveToFirst();
						pushed = c.getCount() > 0;
						c.close();

						db.endTransaction();
						db.close();
						// The database is closed and reopened between the check and the insert.
						// Each step runs in its own transaction.
						if (!pushed) {
							db = dBHelper.getWritableDatabase();

							db.beginTransaction();

							// Stores the current local time for this branch, so later entries on
							// the same day take the pushed branch.
							db.execSQL("insert or replace into `gps_push_branch` values(" + id + ",datetime('now','localtime'))");

							db.setTransactionSuccessful();

							db.endTransaction();
							db.close();

							sendNotification("GEOFENCE", id, title, desctiption, detail);
						} else {
							//Gpspush pushed tody.
							Log.d(TAG, "id: " + id + " pushed");
						}

					}
					break;
				// Exit and dwell transitions are ignored.
				default:

			}
		}

	}

	@SuppressLint("NewApi")
	private void sendNotification(String type, int id, String title,String description,String detail){
		Intent intent = new Intent(context, MainActivity.class);
		// The URL goes to MainActivity under GEOFENCE_URL. The type string itself becomes a
		// boolean extra key that flags the notification's origin.
		intent.putExtra("GEOFENCE_URL", detail);
		intent.putExtra(type, true);

		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of this
		// kind, so only the newest extras are delivered.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id));
		mBuilder.setTicker(title);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(description);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Creating a channel with an existing id
		// does not add a duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.notification_channel_id);
			String channelName = context.getString(R.string.notification_channel_name);
			NotificationChannel channel =
					new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mNotificationManager.createNotificationChannel(channel);
		}
		// The notification id is the resource constant R.string.app_name, which the Firebase
		// service also uses. A new notification from either source replaces the previous one.
		mNotificationManager.notify(R.string.app_name, mBuilder.build());
	}
}
