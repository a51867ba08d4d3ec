/*
 * Firebase messaging service that registers refreshed tokens with the server and turns data
 * messages into a notification plus a dialog activity. A message is acted on only when its id is
 * positive and differs from the stored push_id. The payload is copied into fields first, because
 * sendNotification and sendDialog read those fields rather than taking parameters.
 */
package jp.quavono.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import jp.quavono.AlertDialogActivity;
import jp.quavono.R;
import jp.quavono.normal2d.MainActivity;

import org.apache.commons.lang.math.NumberUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private String TAG = "MyFirebaseMessagingService";

	private String type;
	private int id;
	private String title;
	private String content;
	private int freePageId;
	private String thumbnail;
	private String publishdate;
	/**
	 * Assigned only in onNewToken and used by the registration success callback. onMessageReceived
	 * uses its own local of the same name.
	 */
	private SharedPreferences sp;

	@Override
	public void onNewToken(String token) {

		// Has to be set before sendRegistrationId, whose success callback writes through this
		// field.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		Log.d(TAG, "Refreshed token: " + token);
		sendRegistrationId(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From : " + remoteMessage.getFrom());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Log.d(TAG, "remoteMessage.getData().size() : " +remoteMessage.getData().size());
		if (remoteMessage.getData().size() > 0) {
			final Map<String, String> map = remoteMessage.getData();

			type = map.get("type"); // Type
			// Missing or non-numeric ids become 0, so such messages are skipped by the id > 0
			// check.
			id = NumberUtils.toInt(map.get("id"),0); // ID
			title = map.get("title"); // Title
			content = map.get("content"); // Content
			freePageId = NumberUtils.toInt(map.get("freePageId"),0); // freePageId
			thumbnail = map.get("thumbnail"); // Thumbnail
			publishdate = map.get("publishdate"); // publishdate
			Log.d(TAG, "type : "+type);
			Log.d(TAG, "id : "+id);
			Log.d(TAG, "title : "+title);
			Log.d(TAG, "content : "+content);
			Log.d(TAG, "freePageId : "+freePageId);
			Log.d(TAG, "thumbnail : "+thumbnail);
			Log.d(TAG, "publishdate : "+publishdate);

			if (id > 0) {
				Log.d(TAG, "push_id: " + sp.getInt("push_id", 0));
				if (sp.getInt("push_id", 0) != id) {
					sendNotification();
					final KeyguardManager kManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
					// The id is stored only while the lock screen is showing. When unlocked, a
					// repeated message with the same id notifies again.
					final boolean isTimeToShowDialog = kManager.inKeyguardRestrictedInputMode();
					if(isTimeToShowDialog) {
						sp.edit().putInt("push_id", id).commit();
					}
					// The dialog activity is launched whether or not the screen is locked.
					sendDialog();
				}
			}
		}
		remoteMessage.getNotification();
	}

	private void sendRegistrationId(String registrationId) {
		// The app id is sent both as a URL query parameter and in the request parameters.
		String url = getString(R.string.url_registration) + "?db=" + getString(R.string.app_id);

		//言語
		getResources().getConfiguration().locale.getLanguage();

		HashMap<String,String> params = new HashMap<>();
		params.put("db", getString(R.string.app_id));
		params.put("id", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
		params.put("os", "0");
		params.put("reg", registrationId);

		SimpleHttpTask simpleHttpTask = new SimpleHttpTask(MyFirebaseMessagingService.this, url, new SimpleHttpCallback() {

			@Override
			public void onSuccess(byte[] result) {
				// The token and device id are saved only on success; failure and no-network
				// callbacks store nothing.
				sp.edit().putString("registration_id", registrationId).commit();
				sp.edit().putString("android_id", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)).commit();
			}

			@Override
			public void onFailure(int errorCode) {
			}

			@Override
			public void onNetworkNoConnected() {

			}

		});
		simpleHttpTask.execute(params);
	}

	/**
	 * プッシュ通知を出力
	 */
	private void sendNotification() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// The message type string is used as the extra key, with true as its value.
		intent.putExtra(type, true);
		intent.putExtra("id", id);
		intent.putExtra("freePageId", freePageId);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so the
		// newest id and freePageId are delivered.
		PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),getString(R.string.notification_channel_id));
		mBuilder.setTicker(title);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.notification_channel_id);
			String channelName = getString(R.string.notification_channel_name);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager.createNotificationChannel(channel);
		}
		
		// Shares the id R.string.app_name with geofence notifications, so each one replaces the
		// one before.
		manager.notify(R.string.app_name, mBuilder.build());
	}


	private void sendDialog(){

		final Intent intent = new Intent(this, AlertDialogActivity.class);

		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("freePageId", freePageId);
		intent.putExtra("thumbnail", thumbnail);
		intent.putExtra("publishdate", publishdate);
		PendingIntent pendingIntent = null;

		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	    /* fire Intent */
		try {
			// Sending the PendingIntent starts AlertDialogActivity right away; a cancelled intent
			// is only logged.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

	}
}
