/*
 * Checks the tab bar and its pages. It covers which tab is marked as shown, each tab keeping its
 * own page stack, what back and re-tapping do, and that a destroyed tab screen no longer answers
 * the keyboard listener. assertShown compares the pager's current item with each tab's label
 * colour, red when shown and white otherwise, and with whether its icon came from the active
 * drawable.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class TabsTest extends AppTestBase {

	private static final int[] LABELS = {R.id.TextView1, R.id.TextView2, R.id.TextView3, R.id.TextView4};
	private static final int[] ICONS = {R.id.ImageView1, R.id.ImageView2, R.id.ImageView3, R.id.ImageView4};
	/**
	 * ACTIVE holds each tab's active icon in tab order, matched by index with LABELS and ICONS.
	 */
	private static final int[] ACTIVE = {R.drawable.my_wallet_icon_active1, R.drawable.services_icon_active1,
			R.drawable.manage_accounts_icon_active1, R.drawable.support_icon_active1};

	@Test
	public void tabsKeepTheirOwnPagesAndMarkTheShownOne() {
		tabActivity tabs = openTabs(login("70123456", "1234"));
		assertShown(tabs, 0);
		click(tabs, R.id.services);
		assertShown(tabs, 1);
		openParkingFines();

		((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(2); // a swipe
		idle();
		assertShown(tabs, 2);
		click(tabs, R.id.services);
		assertShown(tabs, 1);
		// Swiping to tab 2 and coming back to services still shows parking fines, so each tab
		// keeps its own page.
		assertTrue(page(1) instanceof Parking_fine);
		// tapping the shown tab returns it to its first page
		click(tabs, R.id.services);
		assertTrue(page(1) instanceof ServicesFragment);
	}

	@Test
	public void backPopsOnePageThenAsksBeforeExit() {
		tabActivity tabs = openTabs(login("70123456", "1234"));
		click(tabs, R.id.services);
		openParkingFines();
		tabs.onBackPressed();
		idle();
		assertTrue(page(1) instanceof ServicesFragment);
		// The first back only pops the parking page and asks nothing.
		assertNotEquals("Do you want to Exit?", dialogMessage());

		tabs.onBackPressed();
		idle();
		assertEquals("Do you want to Exit?", dialogMessage());
		// The exit question, asked at the tab's root, does not by itself finish the screen.
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void aClosedTabScreenHearsNoMoreKeyboardEvents() {
		tabActivity closed = openTabs(login("70123456", "1234"));
		// The first screen is taken through pause, stop and destroy before a second one opens.
		tabs.pause().stop().destroy();
		tabActivity open = openTabs(login("70123456", "1234"));
		View keyboardShown = new View(open);
		keyboardShown.layout(0, 0, 100, 5000);
		new KeyboardVisibilityListener(keyboardShown).onGlobalLayout();
		// After the listener measures the 100 × 5000 view, only the open screen's bottom bar is
		// hidden, and the destroyed screen's bar stays visible.
		assertEquals(View.GONE, open.findViewById(R.id.bottomBar).getVisibility());
		assertEquals(View.VISIBLE, closed.findViewById(R.id.bottomBar).getVisibility());
	}

	private void openParkingFines() {
		tap(page(1), R.id.ParkIcon);
		assertTrue(page(1) instanceof Parking_fine);
	}

	private static void assertShown(tabActivity tabs, int tab) {
		assertEquals(tab, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals(i == tab ? Color.RED : Color.WHITE, ((TextView) tabs.findViewById(LABELS[i])).getCurrentTextColor());
			int icon = shadowOf(((ImageView) tabs.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
			assertEquals(i == tab, icon == ACTIVE[i]);
		}
	}
}
