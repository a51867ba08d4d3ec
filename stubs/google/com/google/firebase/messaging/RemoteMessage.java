package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage: a data message made from an intent delivered to
 * FirebaseMessagingService. getData() holds the intent's string extras except EXTRA_FROM, which
 * getFrom() returns. Every message here is a data message, so getNotification() is null.
 */
public class RemoteMessage {

	/** The notification part of a message; data messages have none. */
	public static class Notification {
		private Notification() {
		}
	}

	private final String from;
	private final Map<String, String> data = new HashMap<>();

	RemoteMessage(Intent intent) {
		from = intent.getStringExtra(FirebaseMessagingService.EXTRA_FROM);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String && !key.equals(FirebaseMessagingService.EXTRA_FROM)) {
					data.put(key, (String) value);
				}
			}
		}
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return null;
	}
}
