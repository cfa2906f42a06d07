/*
 * Walks the services tab's payment screens against the local gateway: each test logs in, opens a
 * service from the services view, fills its form, and checks the dialog text together with the
 * gateway's wallet balances and records. The gateway counts money in cents, so a USD 19.99 payment
 * takes 1999 off a wallet. Several tests stop the server mid-flow and then start it again with
 * pointApp, checking that a failed request leaves the same form usable for the next tap.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.bralevel.mpay.gateway.PaymentGateway;

import java.util.Calendar;
import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The services tab's payments and transfers: approve pay, money transfer, wedding list, parking fine. */
public class PaymentsTest extends AppTestBase {

	/**
	 * The 961-prefixed numbers; the services helper also accepts them as typed logins.
	 */
	private static final String RAMI = "96170123456", MAYA = "96171234567";

	/** Logs in and shows the services tab. */
	private View services(String phone, String pin) {
		// login gives the intent openTabs needs; after switching to the services tab, view returns
		// that fragment's view.
		click(openTabs(login(phone, pin)), R.id.services);
		return view(ServicesFragment.class);
	}

	private static void row(View root, int listId, int i) {
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		// Unlike clickRow, this passes a row view built by the adapter instead of null, for
		// listeners that read the clicked view.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	@Test
	public void approvePayPaysTheChosenRequest() throws Exception {
		tap(services(RAMI, "1234"), R.id.approve_pay_icon);
		View list = view(MerchantListFragment.class);
		// three pending requests, two merchants
		assertEquals(2, ((AdapterView<?>) list.findViewById(R.id.merchantlist)).getCount());
		row(list, R.id.merchantlist, 0);
		View pay = view(MerchantPaymentAfterNotif.class);
		assertEquals("Hamra branch", text(pay, R.id.phone));
		((Spinner) pay.findViewById(R.id.amount)).setSelection(1);
		type(pay, R.id.pin, "9999");
		tap(pay, R.id.confim);
		// The wrong PIN is refused and the form stays, so the same view is reused below.
		assertEquals("Invalid PIN.Please try again.", dialogMessage());
		type(pay, R.id.pin, "1234");
		server.stop();
		tap(pay, R.id.confim);
		assertEquals("Connection error. Please try later", dialogMessage());
		// After restarting and repointing the app, the form still filled in succeeds on the next
		// tap.
		server.start().pointApp();
		tap(pay, R.id.confim);
		assertTrue(dialogMessage(), dialogMessage().startsWith(
				"40.00 USD was transferred from your Simba account to Hamra branch. TR: 7"));
		// 40.00 USD is 4000 cents: the wallet goes from 50000 to 46000, merchant M100 holds 4000,
		// and three pending requests become two.
		assertEquals(46000, server.gateway().walletBalance(RAMI));
		assertEquals(4000, server.gateway().merchantBalance("M100"));
		assertEquals(2, server.gateway().pendingRequests(RAMI).size());
	}

	@Test
	public void approvePayRefusesTooLittleMoneyThenCancelDropsTheRequest() throws Exception {
		View home = services(MAYA, "4321");
		tap(home, R.id.approve_pay_icon);
		// MAYA's only pending request is 999.00 USD, far beyond the wallet's 2500 cents.
		row(view(MerchantListFragment.class), R.id.merchantlist, 0);
		View pay = view(MerchantPaymentAfterNotif.class);
		type(pay, R.id.pin, "4321");
		tap(pay, R.id.confim);
		assertEquals(PaymentGateway.NO_FUNDS, dialogMessage());
		server.stop();
		// Cancel first asks for confirmation; with the server down the confirmed cancel fails.
		tap(pay, R.id.cancelpayment);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Connection error. Please try later", dialogMessage());
		server.start().pointApp();
		tap(pay, R.id.cancelpayment);
		assertEquals("Are you sure you want to cancel paying 999.00 USD to Cafe Najjar ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Transfer of 999.00 USD  to Cafe Najjar was canceled. Call Center : 1234", dialogMessage());
		// Cancelling drops the request without moving money, so the wallet stays at 2500.
		assertTrue(server.gateway().pendingRequests(MAYA).isEmpty());
		assertEquals(2500, server.gateway().walletBalance(MAYA));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		tap(view(ServicesFragment.class), R.id.approve_pay_icon);
		// With nothing pending no list opens, and a failed fetch says Error retrieving data
		// instead of the connection-error text.
		assertEquals("No pending payments", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		server.stop();
		tap(view(ServicesFragment.class), R.id.approve_pay_icon);
		assertEquals("Error retrieving data", dialogMessage());
	}

	@Test
	public void newInternationalTransfer() {
		tap(services(RAMI, "1234"), R.id.inter_transfer);
		row(view(TransactionMenuFragment.class), R.id.listMobRechNumber, 0);
		View form = view(MoneyGramNewTransactionFragment.class);
		AutoCompleteTextView country = (AutoCompleteTextView) form.findViewById(R.id.country);
		// USA is the picker's third suggestion; setText with false keeps the dropdown from
		// filtering.
		assertEquals("USA", country.getAdapter().getItem(2));
		country.setText("USA", false);
		type(form, R.id.amount, "100");
		// Without the accept box ticked the form is refused.
		tap(form, R.id.next);
		assertEquals("Please fill all the required fields", dialogMessage());
		((CheckBox) form.findViewById(R.id.acceptCheckBox)).setChecked(true);
		// A 20-digit amount is refused even with the box ticked.
		type(form, R.id.amount, "99999999999999999999");
		tap(form, R.id.next);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(form, R.id.amount, "100");
		tap(form, R.id.next);

		View details = view(TransferDetailsFragment.class);
		assertEquals("USA", text(details, R.id.destination));
		assertEquals("100 USD", text(details, R.id.amount));
		// Before a currency is picked the fee shows as 2 and the amount is received unchanged in
		// USD.
		assertEquals("2", text(details, R.id.fees));
		assertEquals("100 USD", text(details, R.id.amount_to_recieve));
		((WheelView) details.findViewById(R.id.currency_weel)).setCurrentItem(3);
		assertEquals("2 $", text(details, R.id.fees));
		assertEquals("3", text(details, R.id.rate));
		assertEquals("300 RED", text(details, R.id.amount_to_recieve));
		tap(details, R.id.confirm);

		View recipient = view(MoneyGramDescriptionFragment.class);
		type(recipient, R.id.first_name, "Nadia");
		type(recipient, R.id.purpose, "Education");
		type(recipient, R.id.source, "Personal Savings");
		type(recipient, R.id.pin, "1234");
		// The last name is still empty, so sending is refused.
		tap(recipient, R.id.send);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(recipient, R.id.last_name, "Haddad");
		tap(recipient, R.id.send);
		assertEquals("transaction Completed \n\nRef# : 02374892018", dialogMessage());
	}

	@Test
	public void lastTransactionsOpenTheHistoryAndADetail() {
		openTabs(login(RAMI, "1234"));
		// A 1 USD payment to MAYA comes first, so the history holds a payment this user sent.
		send(view(AccountsFragment.class), "71234567", "1", "1234");
		click(tabs.get(), R.id.services);
		server.gateway().history(RAMI).get(0).remove("id"); // a record of one key
		tap(view(ServicesFragment.class), R.id.inter_transfer);
		row(view(TransactionMenuFragment.class), R.id.listMobRechNumber, 1);
		View history = view(HistoryFragment.class);
		// Three records are listed, including the one stripped to a single key.
		assertEquals(3, ((AdapterView<?>) history.findViewById(R.id.listTrans)).getCount());
		row(history, R.id.listTrans, 1);
		View detail = view(Transaction_detail.class);
		// The head shows position over count: row 1 is record 2 of 3.
		assertEquals("2/3", text(detail, R.id.transaction_head));
		assertEquals("USD 50.00", text(detail, R.id.amount));
		assertEquals("dinner", text(detail, R.id.message));
		// The source field shows MAYA here, and for the previous record too.
		assertEquals(MAYA, text(detail, R.id.source));
		// the payment sent before it names its receiver
		tap(detail, R.id.prev);
		assertEquals("1/3 " + MAYA, text(detail, R.id.transaction_head) + " " + text(detail, R.id.source));
	}

	@Test
	public void weddingGiftIsPaidToTheList() {
		tap(services(RAMI, "1234"), R.id.khouryi_con);
		View options = view(WeddingListFragment.class);
		assertEquals("Wedding Gifts", ((AdapterView<?>) options.findViewById(R.id.listOfProvider)).getItemAtPosition(1));
		row(options, R.id.listOfProvider, 0);
		View form = view(KhouryActivity.class);
		tap(form, R.id.khDate);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.JUNE, 20);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2026-06-20", text(form, R.id.khDate));
		type(form, R.id.editText1, "Elie");
		type(form, R.id.editText2, "Khoury");
		type(form, R.id.editText3, "Rita");
		type(form, R.id.editText5, "19.99");
		type(form, R.id.editText6, "1234");
		tap(form, R.id.bsendMoney);
		// editText4 is still empty, so the form is refused before any PIN check.
		assertEquals("Please fill all the required fields", dialogMessage());
		type(form, R.id.editText4, "Saad");
		type(form, R.id.editText6, "9999");
		tap(form, R.id.bsendMoney);
		// The PIN is checked before any confirmation dialog appears.
		assertEquals("Invalid PIN please try again. Call center: 1999 ", dialogMessage());
		type(form, R.id.editText6, "1234");
		tap(form, R.id.bsendMoney);
		assertEquals("Confirm sending USD 19.99 to Elie Khoury and Rita Saad's wedding list ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your gift payment of USD 19.99 was successful. Call center: 1999", dialogMessage());
		// 19.99 USD is 1999 cents: 50000 minus 1999 leaves 48001.
		assertEquals(48001, server.gateway().walletBalance(RAMI));
		// Only the amount changes; names, date and PIN stay filled from the first payment.
		type(form, R.id.editText5, "1.05");
		tap(form, R.id.bsendMoney);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your gift payment of USD 1.05 was successful. Call center: 1999", dialogMessage());
		// 48001 minus 105 leaves 47896.
		assertEquals(47896, server.gateway().walletBalance(RAMI));
		// The gateway stores the bride as editText3 and editText4 joined, while the request
		// carried the last name alone as bride_last_name.
		Map<String, String> gift = server.gateway().weddingGifts().get(0);
		assertEquals("Rita Saad", gift.get("bride"));
		assertEquals("2026-06-20", gift.get("wedding_date"));
		assertEquals("Saad", server.last("khouryhome_transfer").fields.get("bride_last_name"));
		server.stop();
		// With the server down the tap still asks for confirmation, and only the confirmed request
		// fails.
		tap(form, R.id.bsendMoney);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Connection error. Please try later", dialogMessage());
	}

	@Test
	public void weddingDatePickerOutlivesARotation() {
		tap(services(RAMI, "1234"), R.id.khouryi_con);
		row(view(WeddingListFragment.class), R.id.listOfProvider, 0);
		tap(view(KhouryActivity.class), R.id.khDate);
		// Recreating the tab screen rebuilds its fragments, and the date chosen afterwards must
		// still reach the new form's field.
		tabs.recreate();
		idle();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.JUNE, 20);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2026-06-20", text(view(KhouryActivity.class), R.id.khDate));
	}

	@Test
	public void parkingFineIsPaidOnce() throws Exception {
		View home = services(RAMI, "1234");
		tap(home, R.id.ParkIcon);
		View form = view(Parking_fine.class);
		type(form, R.id.askDestNum, "B123456");
		// The ticket field is still empty, so the lookup is refused.
		tap(form, R.id.bFinPayGetAmnt);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(form, R.id.askAmnt, "PF1001");
		tap(form, R.id.bFinPayGetAmnt);
		View pay = view(Parking_fine_pay.class);
		// The amount due for ticket PF1001 comes back as USD50.00, with no space.
		assertEquals("USD50.00", text(pay, R.id.textView3));
		type(pay, R.id.LogPin, "9999");
		tap(pay, R.id.confirm);
		assertEquals(PaymentGateway.WRONG_PIN, dialogMessage());
		// The wrong PIN left the wallet at 50000 cents.
		assertEquals(50000, server.gateway().walletBalance(RAMI));
		type(pay, R.id.LogPin, "1234");
		server.stop();
		tap(pay, R.id.confirm);
		assertEquals("Connection error. Please try later", dialogMessage());
		server.start().pointApp();
		tap(pay, R.id.confirm);
		assertEquals("Your parking fine of USD50.00 for ticket PF1001 & license plate number B123456"
				+ " was successfully paid. Call Center: 1234", dialogMessage());
		// USD50.00 is 5000 cents, leaving 45000, and the gateway records the ticket as paid by
		// RAMI.
		assertEquals(45000, server.gateway().walletBalance(RAMI));
		assertEquals(RAMI, server.gateway().paidFines().get("PF1001"));

		tap(view(ServicesFragment.class), R.id.ParkIcon);
		form = view(Parking_fine.class);
		type(form, R.id.askDestNum, "B123456");
		type(form, R.id.askAmnt, "PF1001");
		tap(form, R.id.bFinPayGetAmnt);
		// Looking up a ticket already paid is refused with FINE_PAID and charges nothing.
		assertEquals(PaymentGateway.FINE_PAID, dialogMessage());
		assertEquals(45000, server.gateway().walletBalance(RAMI));
		server.stop();
		// The lookup itself also reports a stopped server.
		tap(form, R.id.bFinPayGetAmnt);
		assertEquals("Connection error. Please try later", dialogMessage());
	}

	@Test
	public void giftCardIsComingSoon() {
		tap(services(RAMI, "1234"), R.id.gift_card);
		// The message is matched letter for letter as the app spells it, so changing that text
		// breaks this test.
		assertEquals("Gift Card is comming soon.", dialogMessage());
	}
}
