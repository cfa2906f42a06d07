// A stand-in for part of the support library's notification builder (android.support.v4.a): the
// builder GCMIntentService calls, which builds through x.a.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class v {

	public static class d {
		private final Context context;
		private int icon;
		private CharSequence title;
		private CharSequence text;
		private long when = System.currentTimeMillis();
		private PendingIntent contentIntent;
		private boolean autoCancel;
		private int defaults;

		public d(Context context) {
			this.context = context;
		}

		/** Small icon. */
		public d a(int icon) {
			this.icon = icon;
			return this;
		}

		/** Title. */
		public d a(CharSequence title) {
			this.title = title;
			return this;
		}

		/** When. */
		public d a(long when) {
			this.when = when;
			return this;
		}

		/** Content intent, sent when the notification is tapped. */
		public d a(PendingIntent contentIntent) {
			this.contentIntent = contentIntent;
			return this;
		}

		/** Auto-cancel. */
		public d a(boolean autoCancel) {
			this.autoCancel = autoCancel;
			return this;
		}

		/** Defaults (sound, vibration, lights). */
		public d b(int defaults) {
			this.defaults = defaults;
			return this;
		}

		/** Text. */
		public d b(CharSequence text) {
			this.text = text;
			return this;
		}

		/**
		 * Builds the notification.
		 */
		public Notification a() {
			Notification notification = new Notification();
			notification.icon = icon;
			notification.when = when;
			notification.defaults = defaults;
			if (autoCancel) {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			x.a builder = new x.a(context, notification, title, text, null, null, 0, contentIntent, null, null, 0, 0, false, true, false, 0, null, false, null, new ArrayList<String>(), new Bundle(), 0, 0, null, null, false, null);
			return builder.b();
		}
	}
}
