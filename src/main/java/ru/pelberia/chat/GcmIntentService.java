/*
 * Handles push messages delivered through Google Cloud Messaging on the IntentService worker
 * thread. Send-error and deleted events are only logged. A regular message whose "message" extra
 * is a JSON object with type "notification" becomes a system notification that opens MainActivity,
 * titled by its "title" field or the app name. After handling, the intent is passed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package ru.pelberia.chat;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private NotificationManager mNotificationManager;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d("Chat", "Error message received: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d("Chat", "Deleted message received: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				try {
					JSONObject json = new JSONObject(extras.getString("message"));
					// A missing or malformed payload, or a missing "type" or "message" field, ends
					// in one of the catches below: no notification is posted, but the message is
					// still logged.
					if (json.getString("type").equals("notification")) {
						mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
						Intent nIntent = new Intent(this, MainActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, 0);
						NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.ic_launcher_round)
								.setVibrate(null)
								.setContentTitle(json.has("title") ? json.getString("title") : getString(R.string.app_name))
								.setContentText(json.getString("message"));
						mBuilder.setContentIntent(contentIntent);
						Notification notification = mBuilder.build();
						// Sound and vibration come from the device defaults, added to the built
						// notification.
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						// A fixed id, so each new notification replaces the one posted before
						// instead of stacking.
						mNotificationManager.notify(2, notification);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("Chat", "Message received: " + extras.toString());
			}
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
