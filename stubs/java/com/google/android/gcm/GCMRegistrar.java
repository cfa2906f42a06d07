// A stand-in for the push-messaging client library (com.google.android.gcm); no push service is
// reached: register() answers at once with a new id, delivered to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String REG_ID = "regId";
	private static final String ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException below API 8, as the client did.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException when the app does not declare its
	 * GCMIntentService, which registration results and messages are delivered to.
	 */
	public static void checkManifest(Context context) {
		// This looks only for the service, while the real client checks the declared C2D_MESSAGE
		// permission and the broadcast receivers.
		try {
			context.getPackageManager().getServiceInfo(serviceComponent(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceComponent(context).getClassName() + " declared in the manifest");
		}
	}

	/**
	 * The stand-in holds nothing to release.
	 */
	public static void onDestroy(Context context) {
	}

	/**
	 * Whether the registration id was reported to the app's server.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(ON_SERVER, false);
	}

	/**
	 * The registration id, or "" until registered.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	/**
	 * Answers as the push service would: a new registration id in a REGISTRATION intent
	 * ("registration_id" extra) started on the app's GCMIntentService.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender ids");
		}
		Intent intent = new Intent(REGISTRATION);
		intent.setComponent(serviceComponent(context));
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	private static ComponentName serviceComponent(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
