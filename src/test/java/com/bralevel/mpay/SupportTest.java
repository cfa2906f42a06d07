/*
 * Exercises the support and security tab: changing the PIN, its refusals, changing device, and the
 * about page. open() logs in, shows the security tab, taps a SupportSecurity button and returns
 * the view of the page it leads to. changePin() fills the three PIN fields and submits. Outcomes
 * are checked on both sides: the server's stored PIN and certificate, and the PIN, login and
 * certificate kept by AppUtils.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bralevel.mpay.gateway.PaymentGateway;
import com.brasavex.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The support and security tab. */
public class SupportTest extends AppTestBase {

	/**
	 * The login 70123456 in the international form the server keys accounts by.
	 */
	private static final String RAMI = "96170123456";

	/** Logs in, shows the support tab and opens the page its button leads to. */
	private View open(int button, Class<? extends Fragment> page) {
		click(openTabs(login("70123456", "1234")), R.id.security);
		tap(view(SupportSecurity.class), button);
		return view(page);
	}

	private static void changePin(View p, String current, String pin, String confirm) {
		type(p, R.id.CFPcurrentpin, current);
		type(p, R.id.CFPnewpin, pin);
		type(p, R.id.CFPconfnewpin, confirm);
		tap(p, R.id.updateFpwd);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void changePinKeepsTheNewCertificateAndPin() {
		View p = open(R.id.BchangePin, ChangePinFragment.class);
		changePin(p, "1234", "5678", "5678");
		assertEquals("5678", server.gateway().pin(RAMI));
		// The certificate the server issued with the change is the one the app now keeps.
		assertEquals(server.gateway().certificate(RAMI), AppUtils.getCertif(app()));
		assertEquals("5678", AppUtils.pin);
		// After a successful change, the change page is removed and the tab is back at
		// SupportSecurity.
		assertNull(view(ChangePinFragment.class));
		assertNotNull(view(SupportSecurity.class));
		// the wallet's balance, reloaded when the tab returned to its root, is signed with them
		assertEquals("USD 500.00", ((TextView) view(AccountsFragment.class).findViewById(R.id.txtBalance))
				.getText().toString());
		// An ok status on the latest balance request shows the server accepted the new certificate
		// and PIN.
		assertEquals("ok", server.last("balance").status());
		// The old PIN no longer logs in: login returns null and the gateway's wrong-PIN text is
		// shown.
		assertNull(login("70123456", "1234"));
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		assertNotNull(login("70123456", "5678"));
	}

	@Test
	public void changePinRefusals() {
		View p = open(R.id.BchangePin, ChangePinFragment.class);
		changePin(p, "1234", "", "");
		assertEquals("please fill all the required fields. call center: 5555", dialogMessage());
		changePin(p, "1234", "5678", "5679");
		assertEquals("New PIN and Confirm PIN are not same please try again.call center: 5555.", dialogMessage());
		changePin(p, "9999", "5678", "5678");
		// A wrong current PIN is refused by the gateway, and the stored PIN stays 1234.
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		assertEquals("1234", server.gateway().pin(RAMI));
		// With the server stopped, the same valid request ends in the connection-error message.
		server.stop();
		changePin(p, "1234", "5678", "5678");
		assertEquals("Connection error. Please try later", dialogMessage());
	}

	@Test
	public void changeDeviceDropsTheCertificateAndClosesTheTabs() {
		// The PIN is changed to 5678 first, so the 1234 typed next is refused for the device
		// change.
		changePin(open(R.id.BchangePin, ChangePinFragment.class), "1234", "5678", "5678");
		tap(view(SupportSecurity.class), R.id.BchangeDev);
		View d = view(ChangeDevice.class);
		type(d, R.id.ChgDevpin, "1234");
		tap(d, R.id.chgDevice);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		assertNotNull(server.gateway().certificate(RAMI));
		type(d, R.id.ChgDevpin, "5678");
		tap(d, R.id.chgDevice);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// The right PIN removes the certificate on the server, clears the saved login and
		// certificate in the app, and finishes the tab screen.
		assertNull(server.gateway().certificate(RAMI));
		assertNull(AppUtils.getLogin(app()));
		assertNull(AppUtils.getCertif(app()));
		assertTrue(tabs.get().isFinishing());
	}

	@Test
	public void aboutOpens() {
		assertNotNull(open(R.id.Babout, AboutFragment.class));
	}
}
