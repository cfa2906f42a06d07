// A stand-in for part of the support library's notification builder (android.support.v4.a): a
// builder giving access to its platform Notification.Builder and building the result.
package android.support.v4.a;

import android.app.Notification;

interface t {

	Notification.Builder a();

	Notification b();
}
