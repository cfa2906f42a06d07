/*
 * Exercises the login screen against the local gateway: a good login starts the tab screen and
 * stores the phone in its 961-prefixed form, while failures show a dialog and start nothing. A
 * first login with PIN 0000 leads to a forced PIN change, after which the test logs in again to
 * check that the stored certificate signs later requests.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.bralevel.mpay.gateway.PaymentGateway;
import com.brasavex.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

	/**
	 * The application is read for which activity a login or button started next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void loginOpensTheTabScreenAndSavesTheNormalizedLogin() {
		Intent next = login("70123456", "1234");
		assertEquals(tabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("96170123456", AppUtils.getLogin(RuntimeEnvironment.getApplication()));
		// the next start offers the saved login again
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("96170123456", text(again, R.id.LogPhoneNumber));
	}

	@Test
	public void wrongPinShowsTheServersReasonAndClearsThePin() {
		MainActivity main = submit(null, "70123456", "9999");
		// A refused login starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// OK on the error dialog empties the PIN field.
		assertEquals("", text(main, R.id.LogPin));
	}

	@Test
	public void emptyFieldsAndNoServerAreReportedOnTheLoginScreen() {
		submit(null, "", "1234");
		assertEquals("Please fill all the required fields", dialogMessage());
		submit(null, "70123456", "");
		assertEquals("Please fill all the required fields", dialogMessage());
		// Empty fields are refused on the device, so the server logged no exchange at all.
		assertTrue(server.exchanges().isEmpty());

		server.stop();
		// With the server down, the same valid login gets only the connection-error dialog.
		submit(null, "70123456", "1234");
		assertEquals("Connection error. Please try later", dialogMessage());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void helpButtonOpensHelp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.bHelp);
		assertEquals(Help.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstLoginChangesThePinAndLaterRequestsAreSignedWithTheCertificate() {
		Intent next = login("76543210", "0000");
		// 76543210 with PIN 0000 goes to the PIN-change screen instead of the tabs.
		assertEquals(ChangeFirstPasswordActvity.class.getName(), next.getComponent().getClassName());
		ChangeFirstPasswordActvity screen = Robolectric.buildActivity(ChangeFirstPasswordActvity.class, next).setup().get();

		type(screen, R.id.CFPcurrentpin, "0000");
		type(screen, R.id.CFPnewpin, "5678");
		type(screen, R.id.CFPconfnewpin, "5679");
		click(screen, R.id.updateFpwd);
		assertEquals("New PIN and Confirm PIN are not same please try again.call center: 5555.", dialogMessage());
		type(screen, R.id.CFPconfnewpin, "");
		click(screen, R.id.updateFpwd);
		assertEquals("please fill all the required fields. call center: 5555", dialogMessage());
		// Both refusals stay on the device: no changepin request was sent.
		assertNull(server.last("changepin"));

		type(screen, R.id.CFPconfnewpin, "5678");
		click(screen, R.id.updateFpwd);
		assertEquals(tabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After a good change the app keeps the certificate the gateway issued for 96176543210.
		assertEquals(server.gateway().certificate("96176543210"), AppUtils.getCertif(app));

		// the next login is signed with the certificate and accepted
		next = login("76543210", "5678");
		assertEquals("ok", server.last("validate").status());
		assertEquals(tabActivity.class.getName(), next.getComponent().getClassName());
	}
}
