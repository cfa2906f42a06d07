package com.bralevel.mpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralevel.mpay.gateway.GatewayServer;
import com.brasavex.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against a fresh gateway stand-in on 127.0.0.1. AsyncTasks run
 * their background part at once, and idle() delivers what they post back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected GatewayServer server;

	@Before
	public void startGateway() throws Exception {
		server = new GatewayServer().start().pointApp();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The tab screen plays the jingle as it opens: the player takes any source as playable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		AppUtils.clearSession();
		// A tab screen left open would log out two minutes later, in the middle of another test.
		AppUtils.sessionTimeout = 60 * 60 * 1000;
	}

	@After
	public void stopGateway() {
		server.stop();
		ShadowPausedAsyncTask.reset();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	protected static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	/** The message of the dialog shown last. */
	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	/** Presses a button of the dialog shown last. */
	protected static void pressDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** Logs in on the login screen and returns the activity started next. */
	protected Intent login(String phone, String pin) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(main, R.id.LogPhoneNumber, phone);
		type(main, R.id.LogPin, pin);
		click(main, R.id.Blogin);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
