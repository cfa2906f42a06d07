// A stand-in for part of the support library's notification builder (android.support.v4.a): adds
// an action to a platform Notification.Builder.
package android.support.v4.a;

import android.app.Notification;

@SuppressWarnings("deprecation")
class w {

	public static void a(Notification.Builder builder, y.a action) {
		builder.addAction(action.icon, action.title, action.actionIntent);
	}
}
