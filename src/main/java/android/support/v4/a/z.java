/*
 * Fills a given notification in place with the legacy latest-event fields and a full-screen
 * intent, and returns that same object.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

@SuppressWarnings("deprecation")
class z {

	public static Notification a(Notification notification, Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent,PendingIntent fullScreenIntent) {
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.fullScreenIntent = fullScreenIntent;
		return notification;
	}
}
