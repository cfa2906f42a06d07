package com.bralevel.mpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric against a fresh gateway stand-in on 127.0.0.1. AsyncTasks run
 * their background part at once, and idle() delivers what they post back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * A new gateway per test, so balances, histories and requests start over each time.
	 */
	protected GatewayServer server;

	/** The tab screen the test opened last. */
	protected ActivityController<tabActivity> tabs;

	/** The device's contact book: every picked Uri has this number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the instance Robolectric creates reads the number contact() set.
		 */
		static String number;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER});
			// One row whatever the Uri or selection, so every pick returns the same number.
			c.addRow(new Object[] {number});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void startGateway() throws Exception {
		server = new GatewayServer().start().pointApp();
		// AsyncTasks run their background part synchronously on the calling thread; their results
		// still wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The tab screen plays the jingle as it opens: the player takes any source as playable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Each test starts without the login or certificate an earlier test saved.
		AppUtils.clearSession();
		// A tab screen left open would log out two minutes later, in the middle of another test.
		AppUtils.sessionTimeout = 60 * 60 * 1000;
	}

	@After
	public void stopGateway() {
		server.stop();
		// Restores the default AsyncTask executor for the next test.
		ShadowPausedAsyncTask.reset();
	}

	/** The tab screen's idle-logout timer would otherwise fire during a later test. */
	@After
	public void stopIdleTimer() {
		if (tabs != null) tabs.get().cancelIdleLogout();
	}

	protected static void idle() {
		// Runs everything posted to the main looper, including AsyncTask results and dialog
		// callbacks.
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

	protected static void tap(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void tap(Fragment page, int id) {
		// Throws if the page has no view, i.e. it is not shown.
		tap(page.getView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Fragment page, int id) {
		return text(page.getView(), id);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static ListView list(Fragment page, int id) {
		return (ListView) page.getView().findViewById(id);
	}

	/** The rows of a list; a row of several strings is joined by ": ". */
	protected static List<String> rows(Fragment page, int id) {
		List<String> rows = new ArrayList<String>();
		ListView list = list(page, id);
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// Rows that are not String[] are shown with String.valueOf.
			rows.add(row instanceof String[] ? String.join(": ", (String[]) row) : String.valueOf(row));
		}
		return rows;
	}

	protected static void clickRow(Fragment page, int id, int row) {
		// The click carries no row view; position and id are both the row number.
		list(page, id).performItemClick(null, row, row);
		idle();
	}

	/** The message of the dialog shown last. */
	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest is not an AlertDialog.
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	/** Presses a button of the dialog shown last. */
	protected static void pressDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** Fills the wallet's send-money form, presses Send and confirms. */
	protected static void send(View wallet, String dest, String amount, String pin) {
		type(wallet, R.id.SendDestNumber, dest);
		type(wallet, R.id.SendAmount, amount);
		type(wallet, R.id.SendPin, pin);
		tap(wallet, R.id.bsendMoney);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Logs in on the login screen and returns the activity started next. */
	protected Intent login(String phone, String pin) {
		return login(null, phone, pin);
	}

	/** Logs in on a login screen opened with the intent (null: a plain start); returns the activity started next. */
	protected Intent login(Intent intent, String phone, String pin) {
		submit(intent, phone, pin);
		// Robolectric removes the intent it returns, so each call gives the next started activity,
		// or null if there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Types the phone and PIN on a new login screen and presses Login. */
	protected MainActivity submit(Intent intent, String phone, String pin) {
		// setup() runs the activity through create, start and resume before typing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		type(main, R.id.LogPhoneNumber, phone);
		type(main, R.id.LogPin, pin);
		click(main, R.id.Blogin);
		return main;
	}

	/** Opens the tab screen a login started. */
	protected tabActivity openTabs(Intent next) {
		// idle() then delivers the requests the tab screen starts as it opens.
		tabs = Robolectric.buildActivity(tabActivity.class, next).setup();
		idle();
		return tabs.get();
	}

	/** The page the pager shows for a tab. */
	protected Fragment page(int tab) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
		return tabs.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	/** The page of that class now shown, or null. */
	protected <T extends Fragment> T page(Class<T> type) {
		for (Fragment f : tabs.get().getSupportFragmentManager().getFragments()) {
			// Pages left on the back stack or with a destroyed view are skipped, so only the
			// visible one matches.
			if (type.isInstance(f) && f.isAdded() && f.getView() != null) return type.cast(f);
		}
		return null;
	}

	/** The view of the page of that class now shown, or null. */
	protected View view(Class<? extends Fragment> type) {
		Fragment page = page(type);
		return page == null ? null : page.getView();
	}

	/** Makes a contact with that number; returns the Uri a contact picker would answer with. */
	protected static Uri contact(String number) {
		Contacts.number = number;
		// Registered under the authority the returned Uri uses; the "1" in its path is ignored by
		// query().
		Robolectric.setupContentProvider(Contacts.class, "test.contacts");
		return Uri.parse("content://test.contacts/1");
	}
}
