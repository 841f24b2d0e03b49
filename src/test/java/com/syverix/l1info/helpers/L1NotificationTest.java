/*
 * Checks that L1Notification.send posts a notification through the system NotificationManager. The
 * given title and text must be in its extras and the given PendingIntent must be its content
 * intent. The icon and the third string are not checked.
 */
package com.syverix.l1info.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class L1NotificationTest {

	@Test
	public void postsTheNotification() {
		Context context = RuntimeEnvironment.getApplication();
		// PendingIntents need an explicit mutability flag on Android 12 and later, so this one is
		// created immutable.
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		L1Notification.send(context, "Paris - Lyon", "1 - 0", "But !", android.R.drawable.ic_dialog_info, intent);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification the shadow manager recorded is taken as the one send posted.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Paris - Lyon", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("1 - 0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(intent, n.contentIntent);
	}
}
