/*
 * Wraps a platform Notification.Builder that the constructor fills once, from a template
 * notification plus explicit values, and that is the class's only state. Callers then pass actions
 * through a(y.a), and these go along with the same builder. b() builds the final Notification from
 * whatever the builder holds at that moment. a() hands out the builder itself, so changes made
 * through it before b() also reach the built notification.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

class x {

	public static class a implements t,u {
		/**
		 * Created in the constructor and never replaced, so every later call works on this one
		 * builder.
		 */
		private Notification.Builder a;
		public a(Context context, Notification notification, CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView, int number, PendingIntent contentIntent, PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate, boolean showWhen, boolean useChronometer, int priority, CharSequence subText, boolean localOnly, String category, ArrayList<String> people, Bundle extras, int color, int visibility, Notification publicVersion, String groupKey, boolean groupSummary, String sortKey) {
			// Copies when, icon, content view, ticker, sound, vibration, lights and defaults from
			// the passed notification; its flags set ongoing, alert-once, auto-cancel and the
			// full-screen high-priority option.
			this.a = (new Notification.Builder(context)).setWhen(notification.when).setShowWhen(showWhen).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, tickerView).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing(0 != (notification.flags & Notification.FLAG_ONGOING_EVENT)).setOnlyAlertOnce(0 != (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE)).setAutoCancel(0 != (notification.flags & Notification.FLAG_AUTO_CANCEL)).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setSubText(subText).setContentInfo(contentInfo).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(fullScreenIntent, 0 != (notification.flags & Notification.FLAG_HIGH_PRIORITY)).setLargeIcon(largeIcon).setNumber(number).setUsesChronometer(useChronometer).setPriority(priority).setProgress(progressMax, progress, progressIndeterminate).setLocalOnly(localOnly).setExtras(extras).setGroup(groupKey).setGroupSummary(groupSummary).setSortKey(sortKey).setCategory(category).setColor(color).setVisibility(visibility).setPublicVersion(publicVersion);

			// Adds each entry of people in list order. An empty list adds nobody, and a null list
			// throws when its iterator is requested.
			for(Iterator<String> iterator = people.iterator(); iterator.hasNext();) {
				String person = iterator.next();
				this.a.addPerson(person);
			}

		}
		@Override
		public Notification.Builder a() { return this.a; }
		@Override
		public void a(y.a action) {
			// Passes the shared builder, not a new one, together with the action.
			w.a(this.a, action);
		}

		@Override
		public Notification b() {
			// Builds from the builder's current settings, including anything added through a() or
			// a(y.a) before this call.
			return this.a.build();
		}
	}
}
