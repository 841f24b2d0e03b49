/*
 * Builds and posts an auto-cancelling notification that opens the given PendingIntent when tapped.
 * On Android O and later it goes through a single channel.
 */
package com.syverix.l1info.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.syverix.l1info.R;

/**
 * Posts the service's notifications (game alarm, goal alert, update available). A notification
 * replaces the earlier one with the same title.
 */
public class L1Notification {

	private static final String CHANNEL = "l1info";

	public static void send(Context context, CharSequence title, CharSequence text, CharSequence ticker, int icon,
							PendingIntent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title)
			.setContentText(text).setTicker(ticker).setContentIntent(intent).setAutoCancel(true);
		// From Android O, a notification without a channel is not shown. Creating a channel that
		// already exists makes no new channel, so this can run on every send.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		// The id is the hash of the title, so equal titles replace each other, and so would two
		// different titles that share a hash. A null title is hashed as "null".
		nm.notify(String.valueOf(title).hashCode(), builder.build());
	}
}
