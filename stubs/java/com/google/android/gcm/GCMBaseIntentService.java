// A stand-in for the push-messaging client library (com.google.android.gcm): the service the app
// extends, which hands what the push service delivers to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/**
	 * Called on "SERVICE_NOT_AVAILABLE"; returning true registers again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * REGISTRATION with "registration_id", "unregistered" or "error"; RECEIVE with the message
	 * extras, or "message_type" "deleted_messages" and "total_deleted".
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// No wake lock is held or released here, unlike the library, which releases the receiver's
		// wake lock once handling ends.
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String oldRegId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				if (onRecoverableError(context, error)) {
					// The stub calls register at once, unlike the library, which schedules the
					// retry with a growing backoff delay.
					GCMRegistrar.register(context, senderIds);
				}
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				int n = 0;
				try {
					n = Integer.parseInt(total);
				} catch (NumberFormatException e) {
					Log.e("GCMBaseIntentService", "bad total_deleted: " + total);
				}
				onDeletedMessages(context, n);
			} else {
				onMessage(context, intent);
			}
		}
	}
}
