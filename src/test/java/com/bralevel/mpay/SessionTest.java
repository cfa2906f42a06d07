/*
 * Checks how a login session ends and when it survives. An idle tab screen logs out after
 * AppUtils.sessionTimeout, and a pause backdated past ten seconds asks for the PIN again on
 * resume. Short pauses, and one trip to the contact picker, keep the session. Because AppUtils
 * keeps the timeout in a static field, restoreTimeout puts back the value saved at construction
 * after every test.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brasavex.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SessionTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private final long timeout = AppUtils.sessionTimeout;

	@After
	public void restoreTimeout() {
		AppUtils.sessionTimeout = timeout;
	}

	@Test
	public void idleTabScreenReturnsToTheLoginScreen() throws Exception {
		AppUtils.sessionTimeout = 3000;
		tabActivity tabs = openTabs(login("70123456", "1234"));
		tabs.onUserInteraction(); // each touch starts the countdown again
		Thread.sleep(2000);
		tabs.onUserInteraction();
		Thread.sleep(2000);
		// With a 3000 ms timeout, touches at 0 and 2000 ms mean only about 2000 ms have passed
		// since the last one at the 4000 ms mark, so the screen must still be open.
		assertFalse(tabs.isFinishing());
		// The loop waits up to 100 × 100 ms for the countdown to finish the screen, then idle()
		// runs the posted work that starts MainActivity.
		for (int i = 0; i < 100 && !tabs.isFinishing(); i++) {
			Thread.sleep(100);
		}
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tabs.isFinishing());
		// Logging out clears the PIN held in AppUtils.
		assertNull(AppUtils.pin);
	}

	@Test
	public void resumedAfterTenSecondsInTheBackgroundAsksForThePinAgain() {
		openTabs(login("70123456", "1234"));
		tabs.pause();
		backdatePause();
		tabs.resume();
		assertNull(AppUtils.pin);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(tabs.get().isFinishing());
		tabs.pause();
	}

	@Test
	public void shortPausesAndTheContactPickerKeepTheSession() {
		openTabs(login("70123456", "1234"));
		tabs.pause().resume();
		assertEquals("1234", AppUtils.pin);

		page(0).getView().findViewById(R.id.bctct).performClick();
		tabs.pause();
		backdatePause();
		tabs.resume();
		assertEquals("1234", AppUtils.pin);
		// The picker's button lets the 11 s pause pass without ending the session, which a plain
		// 11 s pause would end.
		assertFalse(tabs.get().isFinishing());
		assertFalse(prefs().getBoolean("pausetimeignore", true)); // counts for one pause only
		tabs.pause();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("com.bralevel.simba", Context.MODE_PRIVATE);
	}

	/** As if the tab screen was paused 11 s ago. */
	private void backdatePause() {
		// commit() writes synchronously, so the backdated time is stored before resume reads it.
		prefs().edit().putLong("pausetime", System.currentTimeMillis() - 11_000).commit();
	}
}
