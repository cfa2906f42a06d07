package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bralevel.mpay.gateway.PaymentGateway;
import com.brasavex.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

	@Test
	public void loginOpensTheTabScreenAndSavesTheNormalizedLogin() {
		Intent next = login("70123456", "1234");
		assertEquals(tabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("96170123456", AppUtils.getLogin(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void wrongPinShowsTheServersReason() {
		assertNull(login("70123456", "9999"));
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
	}
}
