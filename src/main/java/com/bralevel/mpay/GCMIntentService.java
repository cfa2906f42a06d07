/*
 * Handles push-messaging callbacks. On registration it reports the new id to the server in a
 * background task, and on unregistration it passes the id to ServerRegistrar.unregisterDevice.
 * Each incoming message is handed to AppUtils.sendDisplayMessage and also shown as a notification
 * that opens NotificationActivity with the text as an extra. Deleted-message and error callbacks
 * do nothing, and recoverable errors defer to the base class.
 */
package com.bralevel.mpay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brasavex.AppUtils;
import com.brasavex.ServerRegistrar;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
@SuppressWarnings("deprecation")
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Holds the running registration task, and its onPostExecute sets the field back to null.
	 */
	AsyncTask<Void, Void, Void> registerTask;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.e("GCMIntentService", "Device registered: regId = " + regId);
		registerTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// MainActivity.login is read when the task runs, not when it is created, and is
				// sent with empty strings for the two middle arguments.
				ServerRegistrar.updateDevice(context, "", "",MainActivity.login,regId);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				registerTask = null;
			}

		};
		registerTask.execute(null, null, null);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerRegistrar.unregisterDevice(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the message extra is read from the incoming intent.
		String message = intent.getExtras().getString("message");

		// notifies user
		Log.e("AWS", "onMessage is called Received message : " + message);
		AppUtils.sendDisplayMessage(context, message);
		showNotification(context, message);

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void showNotification(Context context, String message) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String appName = context.getString(R.string.app_name);
		// Uppercases only the first character, so an app name "abc" becomes the title "Abc".
		String title = Character.toUpperCase(appName.charAt(0)) + appName.substring(1);

		Intent notificationIntent;

		notificationIntent = new Intent(context, NotificationActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is required for starting an activity from a service context, and CLEAR_TASK
		// removes the task's existing activities first.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("message", message);

		// FLAG_UPDATE_CURRENT puts this message's extras into the reused PendingIntent.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_demo).setContentTitle(title).setWhen(when).setContentIntent(intent).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setContentText(message).build();
		// Sets auto-cancel a second time directly on the flags, after setAutoCancel(true) on the
		// builder.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The id is always 0, so each new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0, notification);
	}
}
