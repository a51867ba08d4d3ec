package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's FirebaseMessagingService: a Service that passes each intent
 * delivered to it (onStartCommand) on the main thread to onNewToken when it carries EXTRA_TOKEN,
 * and otherwise to onMessageReceived as a data message (see RemoteMessage).
 */
public class FirebaseMessagingService extends Service {

	/** String, a new registration token. */
	public static final String EXTRA_TOKEN = "com.google.firebase.messaging.stub.TOKEN";
	/** String, the sender of a message; not part of its data. */
	public static final String EXTRA_FROM = "com.google.firebase.messaging.stub.FROM";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String token = intent.getStringExtra(EXTRA_TOKEN);
		if (token != null) {
			onNewToken(token);
		} else {
			onMessageReceived(new RemoteMessage(intent));
		}
		return START_NOT_STICKY;
	}

	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}
}
