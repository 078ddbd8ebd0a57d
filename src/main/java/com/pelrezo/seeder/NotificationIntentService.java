/*
 * Posts each intent's "message" extra as a notification whose tap opens Seeder. The same id goes
 * into Seeder's "notification_id" extra, into the PendingIntent request code and into the notify
 * call.
 */
package com.pelrezo.seeder;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the "message" extra of each intent as a notification. Tapping it opens Seeder, which
 * cancels it through the "notification_id" extra.
 */
public class NotificationIntentService extends IntentService {

	public NotificationIntentService() {
		super("NotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context context = getApplicationContext();
		// The id is the clock in milliseconds, cut down to an int. Because the request code
		// differs per id, each notification keeps its own PendingIntent. Two intents handled in
		// the same millisecond get the same id, so the later one replaces the earlier.
		int notificationId = (int) System.currentTimeMillis();

		Intent seederIntent = new Intent(context, Seeder.class);
		seederIntent.putExtra("notification_id", notificationId);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(PendingIntent.getActivity(context, notificationId, seederIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
}
