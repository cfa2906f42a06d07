/*
 * Drives the accounts tab end to end through AppTestBase: each test logs in, opens the tab, walks
 * the account list, balances, account and transfer pages, and checks both the screens and the
 * local gateway's books. RAMI and MAYA are the 961-prefixed forms of the phones typed at login, so
 * checks on server balances use them. The gateway keeps balances in cents, or hundredths for LBP,
 * while pages show formatted amounts, so each money check traces one into the other. Tests that
 * stop the server expect the connection-error dialog on each request path.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.bralevel.mpay.gateway.GatewayServer;
import com.bralevel.mpay.gateway.PaymentGateway;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The accounts tab: account list, all balances, a current account, transfers, checkbooks. */
public class AccountsTest extends AppTestBase {

	private static final String RAMI = "96170123456";
	private static final String MAYA = "96171234567";
	/**
	 * The exact connection-error text the app shows whenever the gateway cannot be reached.
	 */
	private static final String DOWN = "Connection error. Please try later";

	/** Logs in and opens the accounts tab, pausing the one opened before. */
	private void openAccounts(String phone, String pin) {
		// Pausing the earlier tab screen keeps two of them from running at once when a test logs
		// in a second time; tabs is null before the first login.
		if (tabs != null) tabs.pause();
		// login returns the intent of the activity it started, openTabs builds the tab screen from
		// that intent, and the click switches to the accounts tab.
		click(openTabs(login(phone, pin)), R.id.accounts);
	}

	/** Opens a row of the account list ("Current USD" is row 1, "Current LBP" row 2). */
	private ManageAccountsCurrent openAccount(int row) {
		// page(Class) then finds the account page shown after the click, or null if none opened.
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, row);
		return page(ManageAccountsCurrent.class);
	}

	/** Opens the transfer page of an account, fills it and presses one of its two buttons. */
	private void transfer(ManageAccountsCurrent account, String amount, String pin, int button) {
		tap(account, R.id.mngAccTransfer);
		ManageAccountsTransfer transfer = page(ManageAccountsTransfer.class);
		type(transfer.getView(), R.id.SendAmount, amount);
		type(transfer.getView(), R.id.SendPin, pin);
		// button is bAskSimbaToCurrent or bAskCurrentToSimba; either one shows a confirmation
		// dialog that callers must press themselves.
		tap(transfer, button);
	}

	/** The transaction id the server gave to the last request of that command. */
	private String transactionId(String command) throws Exception {
		// server.last gives the latest exchange of that command; its reply JSON holds an object
		// named after the command with a transaction_id, which success dialogs quote after TR:.
		return new JSONObject(server.last(command).reply).getJSONObject(command).getString("transaction_id");
	}

	private int count(String command) {
		// Counts every exchange the server saw under that name, refused ones included, so it
		// measures requests sent rather than transfers done.
		int n = 0;
		for (GatewayServer.Exchange e : server.exchanges()) {
			if (e.name.equals(command)) n++;
		}
		return n;
	}

	@Test
	public void accountListHasARowPerServerAccountKeptForTheSession() {
		// 70123456 logs in as RAMI, whose list has the all-accounts row plus one row per currency
		// account.
		openAccounts("70123456", "1234");
		assertEquals(Arrays.asList("All Accounts", "Current USD", "Current LBP"),
				rows(page(ManageAccounts.class), R.id.listMngAccount));

		// Back from a page shows the list again without asking the server.
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, 0);
		// Going back must reuse the list already loaded: three rows again and still a single
		// external_list request.
		tabs.get().onBackPressed();
		idle();
		assertEquals(3, list(page(ManageAccounts.class), R.id.listMngAccount).getCount());
		assertEquals(1, count("external_list"));

		// The next login loads its own user's list.
		openAccounts("71234567", "4321");
		// MAYA's list has only the USD account, so the previous user's rows were not kept.
		assertEquals(Arrays.asList("All Accounts", "Current USD"),
				rows(page(ManageAccounts.class), R.id.listMngAccount));
	}

	@Test
	public void allAccountsListsEveryBalanceAndARowOpensItsAccountWithFreshBalances() {
		openAccounts("70123456", "1234");
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, 0);
		BalancesFragment balances = page(BalancesFragment.class);
		// Each row joins name and balance with ": "; the wallet's 50000 cents show as USD 500.00.
		assertEquals(Arrays.asList("Simba: USD 500.00", "Current LBP: LBP 300,000.00", "Current USD: USD 1,200.00"),
				rows(balances, R.id.listBalances));

		// Changing the wallet on the server alone checks that the transfer page asks again: 40000
		// cents appear as USD 400.00, not the 500.00 listed above.
		server.gateway().setWalletBalance(RAMI, 40000);
		clickRow(balances, R.id.listBalances, 1);
		ManageAccountsCurrent account = page(ManageAccountsCurrent.class);
		// Row 1 of the balances list is Current LBP, whereas row 1 of the account list is Current
		// USD.
		assertEquals("Current LBP", text(account, R.id.CurrentBnkAcct));
		assertEquals("LBP 300,000.00", text(account, R.id.CurrentBalance));
		tap(account, R.id.mngAccTransfer);
		assertEquals("USD 400.00", text(page(ManageAccountsTransfer.class), R.id.CurrentBalance));
	}

	@Test
	public void transferToCurrentMovesTheCentsAndGoesBackToTheReloadedAccount() throws Exception {
		openAccounts("71234567", "4321");
		ManageAccountsCurrent account = openAccount(1);
		assertEquals("Current USD", text(account, R.id.CurrentBnkAcct));
		// MAYA starts with 5000 cents in the USD account and 2500 cents in the wallet.
		assertEquals("USD 50.00", text(account, R.id.CurrentBalance));

		transfer(account, "9.95", "4321", R.id.bAskSimbaToCurrent);
		// The confirmation quotes the amount as typed, before anything is sent.
		assertEquals("Confirm sending USD 9.95 to your Current Bank account ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogMessage(), dialogMessage().contains("TR: " + transactionId("transfer") + "."));
		// 9.95 becomes 995 cents: the wallet drops from 2500 to 1505 and the USD account rises
		// from 5000 to 5995.
		assertEquals(1505, server.gateway().walletBalance(MAYA));
		assertEquals(5995L, (long) server.gateway().accountBalance(MAYA, "USD"));

		// OK on the success message closes the transfer page and reloads the account, which now
		// shows 5995 cents as USD 59.95.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(page(ManageAccountsTransfer.class));
		assertEquals("USD 59.95", text(page(ManageAccountsCurrent.class), R.id.CurrentBalance));
	}

	@Test
	public void transferFromCurrentLbpToSimba() throws Exception {
		openAccounts("70123456", "1234");
		// Row 2 is Current LBP, yet the amount is still typed and confirmed in USD.
		transfer(openAccount(2), "4.35", "1234", R.id.bAskCurrentToSimba);
		assertEquals("Confirm sending USD 4.35 from Current LBP to Simba ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Money moving toward the wallet goes out as reverse_transfer, so its id is read from that
		// command's reply.
		assertTrue(dialogMessage(), dialogMessage().contains("TR: " + transactionId("reverse_transfer") + "."));
		// The wallet gains 435 cents, 50000 to 50435, while the LBP account loses 652500
		// hundredths from 30,000,000, that is LBP 6,525.00, or 4.35 times 1500.
		assertEquals(50435, server.gateway().walletBalance(RAMI));
		assertEquals(29347500L, (long) server.gateway().accountBalance(RAMI, "LBP"));
	}

	@Test
	public void transferRefusesEmptyFieldsAndShowsTheServersReason() {
		openAccounts("70123456", "1234");
		transfer(openAccount(1), "", "1234", R.id.bAskSimbaToCurrent);
		// An empty amount is refused on the device with no confirmation dialog.
		assertEquals("Please fill all the required fields", dialogMessage());
		ManageAccountsTransfer transfer = page(ManageAccountsTransfer.class);
		// A lone dot counts as unfilled too.
		type(transfer.getView(), R.id.SendAmount, ".");
		tap(transfer, R.id.bAskSimbaToCurrent);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(transfer.getView(), R.id.SendAmount, "10");
		type(transfer.getView(), R.id.SendPin, "");
		tap(transfer, R.id.bAskCurrentToSimba);
		assertEquals("Please fill all the required fields", dialogMessage());

		// 600 USD exceeds RAMI's USD 500.00 wallet, so this confirmed request reaches the server,
		// which answers NO_FUNDS.
		type(transfer.getView(), R.id.SendAmount, "600");
		type(transfer.getView(), R.id.SendPin, "1234");
		tap(transfer, R.id.bAskSimbaToCurrent);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaymentGateway.NO_FUNDS, dialogMessage());

		type(transfer.getView(), R.id.SendAmount, "10");
		// A wrong PIN is also judged by the server, after confirmation.
		type(transfer.getView(), R.id.SendPin, "9999");
		tap(transfer, R.id.bAskCurrentToSimba);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());

		// Only the two confirmed requests reached the server, the three local refusals sent
		// nothing, and neither failure moved money.
		assertEquals(2, count("transfer") + count("reverse_transfer"));
		assertEquals(50000, server.gateway().walletBalance(RAMI));
		// Failures keep the same transfer page open for a retry.
		assertEquals(transfer, page(ManageAccountsTransfer.class));
	}

	@Test
	public void checkbookQuantityIsSentAndRecorded() {
		openAccounts("70123456", "1234");
		// Pressing button2 of the quantity dialog sends the request; the gateway records quantity
		// 2 against the USD account.
		tap(openAccount(1), R.id.CheckbookRqst);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		idle();
		assertTrue(dialogMessage(), dialogMessage().startsWith("Your checkbook request was sent."));
		List<Map<String, String>> requests = server.gateway().checkbookRequests();
		assertEquals(1, requests.size());
		assertEquals("USD", requests.get(0).get("account"));
		assertEquals("2", requests.get(0).get("quantity"));
	}

	@Test
	public void unreachableServerIsSaidWhenTheTabsOpen() {
		// The login runs while the server is up, so only the tab screen's own requests meet the
		// stopped server.
		Intent next = login("70123456", "1234");
		server.stop();
		openTabs(next);
		// once for the wallet's balance, once for the account list
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& DOWN.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
	}

	@Test
	public void unreachableServerIsSaidOnEveryAccountRequest() {
		openAccounts("70123456", "1234");
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, 0);
		clickRow(page(BalancesFragment.class), R.id.listBalances, 2);
		// Row 2 of the balances list is Current USD; this first transfer succeeds because the
		// server still runs.
		transfer(page(ManageAccountsCurrent.class), "1", "1234", R.id.bAskSimbaToCurrent);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		server.stop();
		// OK on the success message goes back to the account, which reloads its balance.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DOWN, dialogMessage());
		// Confirmed transfers in either direction now report the error and leave the transfer page
		// open, so the next tap reuses its filled fields.
		transfer(page(ManageAccountsCurrent.class), "1", "1234", R.id.bAskSimbaToCurrent);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DOWN, dialogMessage());
		tap(page(ManageAccountsTransfer.class), R.id.bAskCurrentToSimba);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DOWN, dialogMessage());

		// Back returns to the account page, where the checkbook request fails the same way.
		tabs.get().onBackPressed();
		idle();
		tap(page(ManageAccountsCurrent.class), R.id.CheckbookRqst);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		idle();
		assertEquals(DOWN, dialogMessage());
		tabs.get().onBackPressed();
		idle();
		// Reopening an account from the balances list asks for fresh balances and fails.
		clickRow(page(BalancesFragment.class), R.id.listBalances, 2);
		assertEquals(DOWN, dialogMessage());
		tabs.get().onBackPressed();
		idle();
		// Rows of the account list fail too, even though the list itself was loaded before the
		// server stopped.
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, 0);
		assertEquals(DOWN, dialogMessage());
		clickRow(page(ManageAccounts.class), R.id.listMngAccount, 1);
		assertEquals(DOWN, dialogMessage());
	}
}
