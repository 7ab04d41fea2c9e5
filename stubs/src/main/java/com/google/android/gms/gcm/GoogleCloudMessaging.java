// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), written for this project.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * register() hands out a made-up registration id (package, senders and a random UUID), the same
 * one for the same senders for the life of the process. getMessageType() reads a push intent.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	private final String mPackageName;
	private final Map<String, String> mRegistrations = new HashMap<String, String>();

	private GoogleCloudMessaging(Context context) {
		mPackageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return sInstance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		String key = senders.toString();
		String id = mRegistrations.get(key);
		if (id == null) {
			id = UUID.nameUUIDFromBytes((mPackageName + ":" + key).getBytes("UTF-8")) + ":" + UUID.randomUUID();
			mRegistrations.put(key, id);
		}
		return id;
	}

	/** The type of a received push intent, or null if it is not one (an intent without action counts). */
	public String getMessageType(Intent intent) {
		if (intent == null || (intent.getAction() != null && !ACTION_RECEIVE.equals(intent.getAction()))) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
