/*
 * Drives push messaging against the test server. A login registers the device's push id. A
 * received message posts a notification, and tapping it leads through the login screen to the
 * merchant's pending payment request on the services tab. A merchant with nothing pending just
 * opens the tab screen as usual. service() builds a fresh GCMIntentService for each message
 * handled, and idle() lets the app's posts and replies finish before anything is checked.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class PushTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loginRegistersThePushIdWithTheRegistrationServer() {
		login("70123456", "1234");
		// The first login starts the registration service. Its intent is handed to a service
		// instance here, and idle() lets the registration post reach the server before the server
		// is queried.
		Intent registration = shadowOf(app).getNextStartedService();
		service().onHandleIntent(registration);
		idle();
		String regId = registration.getStringExtra("registration_id");
		// The server files the id under the login in international form: 961 followed by the typed
		// 70123456.
		assertEquals(Collections.singletonList(regId), server.devicesOf("96170123456"));

		// a later login reports the id it holds with its own login
		login("71234567", "4321");
		// No second registration service starts, yet the same id shows up under the second login,
		// so the id already held is sent along with that login.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Collections.singletonList(regId), server.devicesOf("96171234567"));
	}

	@Test
	public void pushMessageOpensTheMerchantsRequestAndApprovingPaysIt() {
		login("70123456", "1234");
		// an earlier message's notification is replaced; the tap carries the later one
		service().onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "M200"));
		service().onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "M100"));
		idle();
		assertEquals("New Message: M100", ShadowToast.getTextOfLatestToast());
		// Taking get(0) relies on the second message replacing the first notification rather than
		// adding a second one.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Simba", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

		// tapping it
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
		Intent next = login(shadowOf(app).getNextStartedActivity(), "70123456", "1234");
		tabActivity tabs = openTabs(next);
		// Pager item 1 is the services tab, where the merchant's request page is shown.
		assertEquals(1, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
		View page = page(1).getView();
		assertEquals("Hamra branch", ((TextView) page.findViewById(R.id.phone)).getText().toString());
		Spinner amounts = page.findViewById(R.id.amount);
		assertEquals(Arrays.asList("USD 25.00", "USD 40.00"), Arrays.asList(amounts.getItemAtPosition(0), amounts.getItemAtPosition(1)));

		type(page, R.id.pin, "1234");
		page.findViewById(R.id.confim).performClick();
		idle();
		assertTrue(dialogMessage(), dialogMessage().startsWith("25.00 USD was transferred from your Simba account to Hamra branch"));
		// 50000 cents less the first amount offered, USD 25.00 or 2500, leaves 47500, and the
		// merchant M100 gains the same 2500.
		assertEquals(47500, server.gateway().walletBalance("96170123456"));
		assertEquals(2500, server.gateway().merchantBalance("M100"));
	}

	@Test
	public void merchantWithoutPendingRequestOpensTheTabScreenAsUsual() {
		Intent next = login(new Intent(app, MainActivity.class).putExtra("notification", true).putExtra("message", "M300"), "70123456", "1234");
		assertEquals(tabActivity.class.getName(), next.getComponent().getClassName());
		// Passing true as the default makes this need the extra to be present and false, not
		// merely absent.
		assertFalse(next.getBooleanExtra("notification", true));
	}

	/**
	 * Each call creates and returns a new service, so no state is kept from one handled intent to
	 * the next.
	 */
	private static GCMIntentService service() {
		return Robolectric.buildService(GCMIntentService.class).create().get();
	}
}
