/*
 * Tests the wallet tab: the balance and its reload, sending money and its refusals, contact
 * picking, the last-transactions list and its detail pages, and the SMS built by ask for money and
 * invite a friend. wallet() logs in and returns the AccountsFragment view. answer() takes the
 * intent the page started and delivers a result to the tab screen between pause and resume, as
 * when the user comes back. pick() uses answer() to return a contact. Balances are in cents: RAMI
 * starts at 50000 and MAYA at 2500.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevel.mpay.gateway.PaymentGateway;
import com.brasavex.AppUtils;

import org.junit.Test;

/** The wallet tab. */
public class WalletTest extends AppTestBase {

	/**
	 * The logins 70123456 and 71234567 as the server names their accounts.
	 */
	private static final String RAMI = "96170123456", MAYA = "96171234567";

	private View wallet(String phone, String pin) {
		openTabs(login(phone, pin));
		return view(AccountsFragment.class);
	}

	/** Leaves for the app the page started, which answers with data; then back to the tab screen. */
	private Intent answer(int resultCode, Intent data) {
		Intent started = shadowOf(tabs.get()).getNextStartedActivity();
		tabs.pause();
		shadowOf(tabs.get()).receiveResult(started, resultCode, data);
		tabs.resume();
		idle();
		return started;
	}

	private Intent pick(String number) {
		return answer(Activity.RESULT_OK, new Intent().setData(contact(number)));
	}

	@Test
	public void balanceShowsTheServersAndReloadsWhenTheTabIsShownAnew() {
		View w = wallet("70123456", "1234");
		assertEquals("USD 500.00", text(w, R.id.txtBalance));
		server.gateway().setWalletBalance(RAMI, 123456);
		ViewPager pager = tabs.get().findViewById(R.id.pager);
		// Moving the pager to tab 3 and back to 0 makes the wallet page reload. 123456 cents then
		// shows as USD 1,234.56, with a thousands separator.
		pager.setCurrentItem(3, false);
		pager.setCurrentItem(0, false);
		idle();
		assertEquals("USD 1,234.56", text(w, R.id.txtBalance));
	}

	@Test
	public void sendMoneyMovesTheCentsAndClearsTheForm() {
		View w = wallet("70123456", "1234");
		// an accented note is posted and signed as the same UTF-8 text
		assertEquals("caf%C3%A9%20%D8%B4%D9%83%D8%B1%D8%A7", AppUtils.urlEncode("café شكرا"));
		type(w, R.id.SendMsg, "café شكرا");
		send(w, "71234567", "19.99", "1234");
		// 1999 cents moves from 50000 to MAYA's 2500, leaving RAMI 48001, shown as USD 480.01.
		assertEquals(2500 + 1999, server.gateway().walletBalance(MAYA));
		assertEquals(50000 - 1999, server.gateway().walletBalance(RAMI));
		String msg = dialogMessage();
		assertTrue(msg, msg.startsWith("USD 19.99 was sent to " + MAYA
				+ ". Your new Paywise account balance is USD 480.01. TR : 7"));
		assertEquals("USD 480.01", text(w, R.id.txtBalance));
		// Joining the four fields' texts checks in one assertion that every field was cleared.
		assertEquals("", text(w, R.id.SendDestNumber) + text(w, R.id.SendAmount) + text(w, R.id.SendPin)
				+ text(w, R.id.SendMsg));
	}

	@Test
	public void unreachableServerIsSaidOnSendAndHistory() {
		View w = wallet("70123456", "1234");
		server.stop();
		send(w, "71234567", "1", "1234");
		assertEquals("Connection error. Please try later", dialogMessage());
		tap(w, R.id.bLastTransactions);
		assertEquals("Connection error. Please try later", dialogMessage());
	}

	@Test
	public void sendMoneyRefusals() {
		View w = wallet("70123456", "1234");
		type(w, R.id.SendDestNumber, "71234567");
		type(w, R.id.SendAmount, "1");
		// The PIN field is still empty, so the send is refused on the device.
		tap(w, R.id.bsendMoney);
		assertEquals("Please fill all the required fields", dialogMessage());
		// a lone decimal point is no amount, as an empty field
		type(w, R.id.SendAmount, ".");
		type(w, R.id.SendPin, "1234");
		tap(w, R.id.bsendMoney);
		// With the PIN filled in and "." as the amount, the confirmation reads USD 0.00.
		assertEquals("Confirm sending USD 0.00 to " + MAYA + " ?", dialogMessage());
		// 500.01 is one cent more than the 500.00 the wallet holds.
		send(w, "71234567", "500.01", "1234");
		assertEquals(PaymentGateway.NO_FUNDS, dialogMessage());
		send(w, "71234567", "1", "9999");
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		// None of the refused sends moved any money.
		assertEquals(50000, server.gateway().walletBalance(RAMI));
	}

	@Test
	public void pickedContactIsCleanedIntoTheFieldAndSendUsesIt() {
		View w = wallet("70123456", "1234");
		tap(w, R.id.bctct);
		Intent picker = pick("+00 961 71-234-567");
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(Phone.CONTENT_TYPE, picker.getType());
		// "+00 961 71-234-567" is reduced to 96171234567, which is MAYA.
		assertEquals(MAYA, text(w, R.id.SendDestNumber));
		send(w, text(w, R.id.SendDestNumber), "1", "1234");
		// 2500 + 100 for the USD 1 sent leaves 2600.
		assertEquals(2600, server.gateway().walletBalance(MAYA));
	}

	@Test
	public void lastTransactionsListsRowsAndDetailPagesThroughThem() {
		View w = wallet("70123456", "1234");
		// a third decimal is dropped
		send(w, "71234567", "12.345", "1234");
		tap(w, R.id.bLastTransactions);
		ListView list = view(Historique.class).findViewById(R.id.listTrans);
		// There are three records, with the send just made first.
		assertEquals(3, list.getCount());
		View out = list.getAdapter().getView(0, null, list), in = list.getAdapter().getView(1, null, list);
		assertTrue(row(out).endsWith(" Destination " + MAYA + " P2P Payment USD -12.34"));
		assertEquals("2026-01-06 14:30:00 Source " + MAYA + " P2P Payment USD +50.00", row(in));
		// Outgoing amounts are drawn in rgb 242,106,116 and incoming ones in rgb 176,210,53.
		assertEquals(Color.rgb(242, 106, 116), ((TextView) out.findViewById(R.id.transAmnt)).getCurrentTextColor());
		assertEquals(Color.rgb(176, 210, 53), ((TextView) in.findViewById(R.id.transAmnt)).getCurrentTextColor());
		assertNotNull(((ImageView) out.findViewById(R.id.transArrow)).getDrawable());
		// Clicking row 0 opens the detail page at record 1 of 3.
		shadowOf(list).performItemClick(0);
		idle();
		View d = view(Transaction_detail.class);
		// each record names the other party: the receiver, then the sender
		assertEquals("1/3 USD 12.34 " + MAYA, text(d, R.id.transaction_head) + " " + text(d, R.id.amount) + " " + text(d, R.id.source));
		// The first record hides prev, and the last hides next.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.prev).getVisibility());
		tap(d, R.id.next);
		assertEquals("2/3 " + MAYA, text(d, R.id.transaction_head) + " " + text(d, R.id.source));
		tap(d, R.id.next);
		assertEquals("3/3 USD 450.00 Correction", text(d, R.id.transaction_head) + " " + text(d, R.id.amount)
				+ " " + text(d, R.id.type));
		assertEquals(View.INVISIBLE, d.findViewById(R.id.next).getVisibility());
	}

	private static String row(View r) {
		return text(r, R.id.transDate) + " " + text(r, R.id.transNumType) + " " + text(r, R.id.transNum) + " " + text(r, R.id.transType) + " "
				+ text(r, R.id.transAmnt);
	}

	@Test
	public void noTransactionsIsSaid() {
		tap(wallet("71234567", "4321"), R.id.bLastTransactions);
		// The 71234567 login has no transactions, so the list is replaced by this message.
		assertEquals("you don't have any transactions", dialogMessage());
	}

	@Test
	public void askForMoneyBuildsTheSmsAndReturningClearsTheForm() {
		tap(wallet("70123456", "1234"), R.id.bMyWalletAskForMoney);
		View ask = view(Ask_for_Money.class);
		tap(ask, R.id.askMonCtc);
		pick("5");
		// A picked "5" is kept as it is.
		assertEquals("5", text(ask, R.id.askDestNum));
		tap(ask, R.id.bAsk);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(ask, R.id.askDestNum, "71234567");
		// A lone "." is refused here as if the amount were empty.
		type(ask, R.id.askAmnt, ".");
		tap(ask, R.id.bAsk);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(ask, R.id.askAmnt, "1.05");
		tap(ask, R.id.bAsk);
		// Cancelling the SMS app still clears the form on return.
		Intent sms = answer(Activity.RESULT_CANCELED, null);
		assertEquals(Uri.parse("sms:71234567"), sms.getData());
		assertEquals(RAMI + " has sent you a MoneyGo request for USD 1.05. if you are not a MoneyGo user yet,"
				+ " subscribe today! Call Center:5555", sms.getStringExtra("sms_body"));
		assertEquals("", text(ask, R.id.askDestNum) + text(ask, R.id.askAmnt));
	}

	@Test
	public void inviteAPickedFriendBuildsTheSmsAndReturningClearsTheForm() {
		tap(wallet("70123456", "1234"), R.id.bInviteAFriend);
		View invite = view(Invite_friend.class);
		tap(invite, R.id.bInvitSend);
		assertEquals("Please fill all the required fields", dialogMessage());
		tap(invite, R.id.bInviteCtc);
		pick("00 961 3 123 456");
		tap(invite, R.id.bInvitSend);
		Intent sms = answer(Activity.RESULT_OK, null);
		// "00 961 3 123 456" is addressed as 9613123456.
		assertEquals(Uri.parse("sms:9613123456"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body").startsWith(RAMI + " has invited you to join QuickPay."));
		assertEquals("", text(invite, R.id.inviteDestNum));
	}
}
