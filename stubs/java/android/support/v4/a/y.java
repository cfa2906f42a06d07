// A stand-in for part of the support library's notification builder (android.support.v4.a):
// holds the notification action.
package android.support.v4.a;

import android.app.PendingIntent;

class y {

	/**
	 * An action: its icon, title and the intent sent when it is tapped.
	 */
	public static class a {
		final int icon;
		final CharSequence title;
		final PendingIntent actionIntent;

		public a(int icon, CharSequence title, PendingIntent actionIntent) {
			this.icon = icon;
			this.title = title;
			this.actionIntent = actionIntent;
		}
	}
}
