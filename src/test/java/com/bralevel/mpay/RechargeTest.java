/*
 * Walks each recharge flow of the services tab from its tile to the gateway, then checks what the
 * server recorded and what it debited. services() logs in and returns the services page. row()
 * taps a list row and reports the rows it saw, and pickContact() feeds a chosen number back
 * through the contact picker. confirm() enters a PIN and presses the page's button. Wallet
 * balances are in cents, and the main login starts at 50000, so each expected balance is 50000
 * less the price charged.
 */
package com.bralevel.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.bralevel.mpay.gateway.GatewayServer;
import com.bralevel.mpay.gateway.PaymentGateway;

import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;

/** The services tab's mobile top-up, internet recharges and e-vouchers. */
public class RechargeTest extends AppTestBase {

	/**
	 * The main login, 70123456, in the international form the server keys wallets by.
	 */
	private static final String ME = "96170123456";
	private Fragment services(String phone, String pin) {
		openTabs(login(phone, pin));
		return page(ServicesFragment.class);
	}

	/** Taps a row of a list, returning the rows shown. */
	private static String row(Fragment page, int listId, int row) {
		// The rows are read before the tap, because the tap may replace the page that holds the
		// list.
		String rows = String.join(",", rows(page, listId));
		clickRow(page, listId, row);
		return rows;
	}

	/** Picks a contact with that number in the picker the page started, as the user returns. */
	private void pickContact(Fragment page, int buttonId, String number) {
		Uri picked = contact(number);
		tap(page, buttonId);
		Intent picker = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The result is delivered between pause and resume, the order an activity sees when coming
		// back from the picker. idle() then lets the page fill its field.
		tabs.pause();
		shadowOf(tabs.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		tabs.resume();
		idle();
	}

	/** Types the PIN on a confirmation page and presses its button. */
	private static void confirm(Fragment page, int pinId, int buttonId, String pin) {
		type(page.getView(), pinId, pin);
		tap(page, buttonId);
	}

	/** A number typed in the other-number field first is not the one topped up. */
	private MobileRechargeValidate topUpOwnNumber(int plan, int amount) {
		tap(services(ME, "1234"), R.id.mob_rech_icon);
		row(page(MobileRecharge.class), R.id.listMobRechNumber, 0);
		MobileRechargeFragment numbers = page(MobileRechargeFragment.class);
		tap(numbers, R.id.otherNumber);
		type(numbers.getView(), R.id.otherNumberText, "03612345");
		tap(numbers, R.id.myNumber);
		row(page(MobileRechargePlan.class), R.id.mobRech_plan, plan);
		row(page(MobREchTopupActivity.class), R.id.mobRech_plan, amount);
		return page(MobileRechargeValidate.class);
	}

	@Test
	public void mobileTopUpOfOwnNumberDebitsTheWallet() {
		MobileRechargeValidate validate = topUpOwnNumber(0, 1);
		// Plan row 0 with amount row 1 gives the Alfa prepaid plan at USD 22.00, valid for 30
		// days.
		assertEquals("USD 22.00", text(validate, R.id.MobRechAmnt));
		assertEquals("Alfa", text(validate, R.id.textView1));
		assertEquals("Alfa Prepaid", text(validate, R.id.plan));
		assertEquals("30days", text(validate, R.id.validity));
		confirm(validate, R.id.LogPin, R.id.MobRechConfirm, "1234");
		assertEquals("Confirm recharging " + ME + " with USD 22.00 using Simba ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ME + " has been recharged with USD 22.00. Call Center: 555-0100", dialogMessage());
		// 50000 − 2200 for USD 22.00 leaves 47800. The recorded top-up carries the own number and
		// the validity without its unit.
		assertEquals(47800, server.gateway().walletBalance(ME));
		Map<String, String> topup = server.gateway().topups().get(0);
		assertEquals(ME, topup.get("dest_number"));
		assertEquals("30", topup.get("validity"));
	}

	@Test
	public void mobileTopUpWithTooLittleMoneyShowsTheReason() {
		// With only 400 cents in the wallet, the gateway answers with its no-funds text, and the
		// balance is left as it was.
		server.gateway().setWalletBalance(ME, 400);
		MobileRechargeValidate validate = topUpOwnNumber(1, 0);
		confirm(validate, R.id.LogPin, R.id.MobRechConfirm, "1234");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaymentGateway.NO_FUNDS, dialogMessage());
		assertEquals(400, server.gateway().walletBalance(ME));
	}

	@Test
	public void mobileTopUpOfAPickedNumberChecksThePinOnTheDevice() {
		tap(services(ME, "1234"), R.id.mob_rech_icon);
		row(page(MobileRecharge.class), R.id.listMobRechNumber, 0);
		MobileRechargeFragment numbers = page(MobileRechargeFragment.class);
		tap(numbers, R.id.otherNumber);
		tap(numbers, R.id.next);
		// Pressing next with the other-number field still empty is refused before any plan page
		// opens.
		assertEquals("Please fill all the required fields. Call center: 1552", dialogMessage());
		pickContact(numbers, R.id.pickANumber, "00961 3 612-345");
		// The picked "00961 3 612-345" reaches the field as 9613612345, without its leading zeros,
		// spaces or dash.
		assertEquals("9613612345", text(numbers, R.id.otherNumberText));
		tap(numbers, R.id.next);
		assertEquals("Touch Prepaid,Start", row(page(MobileRechargePlan.class), R.id.mobRech_plan, 1));
		row(page(MobREchTopupActivity.class), R.id.mobRech_plan, 0);
		MobileRechargeValidate validate = page(MobileRechargeValidate.class);
		confirm(validate, R.id.LogPin, R.id.MobRechConfirm, "");
		assertEquals("Please fill all the required fields. Call center: 555-0100", dialogMessage());
		confirm(validate, R.id.LogPin, R.id.MobRechConfirm, "9999");
		assertEquals("Invalid PIN please try again. Call center: 555-0100 ", dialogMessage());
		// The empty and the wrong PIN are both refused on the device, because no mobiletopup
		// request has reached the server yet.
		assertNull(server.last("mobiletopup"));
		confirm(validate, R.id.LogPin, R.id.MobRechConfirm, "1234");
		assertEquals("Confirm recharging 9613612345 with USD 3.00 using Simba ?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Map<String, String> topup = server.gateway().topups().get(0);
		assertEquals("9613612345", topup.get("dest_number"));
		assertEquals("Touch", topup.get("operator"));
		// Plan row 1 with amount row 0 is USD 3.00, so 50000 − 300 leaves 49700. The operator is
		// sent as Touch.
		assertEquals(49700, server.gateway().walletBalance(ME));
	}

	/** Internet tile → provider → the plan in that row. */
	private void internetPlan(String phone, String pin, int plan) {
		tap(services(phone, pin), R.id.internet_rech_icon);
		// The only provider row is internet recharge. The plan argument picks 0 for mobile
		// internet, 1 for ADSL traffic or 2 for wireless.
		assertEquals("Internet recharge", row(page(IntenetRechargeProviderActivity.class), R.id.listIntRechProvider, 0));
		assertEquals("MOBILE INTERNET,ADSL TRAFFIC,WIRELESS", row(page(InternetRechargePlan.class), R.id.listIntRechPlan, plan));
	}

	@Test
	public void landlineRechargeSendsTheFormattedNumber() {
		internetPlan(ME, "1234", 1);
		InternetRechargeLandline landline = page(InternetRechargeLandline.class);
		tap(landline, R.id.bnextadsl);
		assertEquals("Please fill all the required fields", dialogMessage());
		type(landline.getView(), R.id.landlinenumber, "05 111111");
		tap(landline, R.id.bnextadsl);
		// An empty field is refused on the device. A typed number the gateway doesn't know comes
		// back with the gateway's unknown-landline message.
		assertEquals(PaymentGateway.UNKNOWN_LANDLINE, dialogMessage());
		pickContact(landline, R.id.bctct, "+961 01 234567");
		// "+961 01 234567" shows as 96101234567, and the gateway is later sent it as 01-234567.
		assertEquals("96101234567", text(landline, R.id.landlinenumber));
		tap(landline, R.id.bnextadsl);
		InternetRechargeValidate validate = page(InternetRechargeValidate.class);
		assertEquals("22.20", text(validate, R.id.montant));
		assertEquals("ADSL monthly traffic", text(validate, R.id.plantype));
		confirm(validate, R.id.LogPin, R.id.intrechconfirm, "9999");
		assertEquals("Invalid PIN please try again. Call center: 1999 ", dialogMessage());
		confirm(validate, R.id.LogPin, R.id.intrechconfirm, "1234");
		assertTrue(dialogMessage().startsWith("Confirm recharging your ADSL TRAFFIC account with "));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Map<String, String> recharge = server.gateway().internetRecharges().get(0);
		assertEquals("Your ADSL  account has been recharged using QuickPay. TR: " + recharge.get("transaction_id")
				+ ". Call Center:1999", dialogMessage());
		assertEquals("01-234567", recharge.get("account"));
		// 50000 − 2220 for USD 22.20 leaves 47780.
		assertEquals(47780, server.gateway().walletBalance(ME));
	}

	@Test
	public void otherPlanRechargePicksTheAmountOnTheWheel() {
		internetPlan(ME, "1234", 0);
		InternetRechargeMobile mobile = page(InternetRechargeMobile.class);
		assertEquals("USD 10.00", text(mobile, R.id.excl_vat_value));
		((WheelView) mobile.getView().findViewById(R.id.mob)).setCurrentItem(1);
		// Wheel item 1 is USD 30.00 before VAT, and the label follows the wheel at once.
		assertEquals("USD 30.00", text(mobile, R.id.excl_vat_value));
		assertEquals("excl. 11% VAT", text(mobile, R.id.excl_vat));
		type(mobile.getView(), R.id.username, "cyb-user");
		tap(mobile, R.id.bIntRechNext);
		InternetRechargeValidate validate = page(InternetRechargeValidate.class);
		// USD 30.00 plus 11% VAT of 3.30 gives 33.30, and the wallet goes from 50000 to 46670.
		assertEquals("USD 33.30", text(validate, R.id.montant));
		confirm(validate, R.id.LogPin, R.id.intrechconfirm, "1234");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		Map<String, String> recharge = server.gateway().internetRecharges().get(0);
		assertTrue(dialogMessage().contains("TR: " + recharge.get("transaction_id")));
		assertEquals("cyb-user", recharge.get("account"));
		assertEquals("CYB-M20", recharge.get("rechargeplan"));
		// A plan paid by username sends its landline field empty.
		assertEquals("", server.last("mobileinternet").fields.get("landline"));
		assertEquals(46670, server.gateway().walletBalance(ME));
		// Back on the wheel page, its new view shows and sends the first amount.
		click(tabs.get(), R.id.services);
		tabs.get().onBackPressed();
		idle();
		assertEquals("USD 10.00", text(page(InternetRechargeMobile.class), R.id.excl_vat_value));
		tap(page(InternetRechargeMobile.class), R.id.bIntRechNext);
		// USD 10.00 plus 11% VAT is 11.10, so the rebuilt wheel sends its first amount, not the
		// earlier 30.00.
		assertEquals("USD 11.10", text(page(InternetRechargeValidate.class), R.id.montant));
	}

	@Test
	public void planWithNoAmountsOpensAnEmptyWheel() throws Exception {
		// The server is replaced by one read from gateway-data.json with the 1 month CYB-W1 entry
		// cut out, leaving plan row 2 with no amounts. pointApp aims the app at the new port.
		server.stop();
		String data = new String(getClass().getResourceAsStream("/gateway-data.json").readAllBytes(), "UTF-8");
		server = new GatewayServer(data.replace("{\"label\": \"1 month\", \"rechargeplan\": \"CYB-W1\", \"excl_vat_value\": 1500}", ""))
				.start().pointApp();
		internetPlan(ME, "1234", 2);
		tap(page(InternetRechargeMobile.class), R.id.bIntRechNext);
		// Pressing next on an empty wheel opens no validation page.
		assertNull(page(InternetRechargeValidate.class));
	}

	@Test
	public void internetRechargeWithTooLittleMoneyShowsTheReason() {
		// 1000 cents is too little for the wireless plan's first amount, so the gateway refuses it
		// and nothing is debited.
		server.gateway().setWalletBalance(ME, 1000);
		internetPlan(ME, "1234", 2);
		InternetRechargeMobile mobile = page(InternetRechargeMobile.class);
		type(mobile.getView(), R.id.username, "cyb-user");
		tap(mobile, R.id.bIntRechNext);
		InternetRechargeValidate validate = page(InternetRechargeValidate.class);
		confirm(validate, R.id.LogPin, R.id.intrechconfirm, "1234");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaymentGateway.NO_FUNDS, dialogMessage());
		assertEquals(1000, server.gateway().walletBalance(ME));
	}

	@Test
	public void eVoucherChainListsBrandsAndDenominations() {
		tap(services(ME, "1234"), R.id.e_voucher);
		assertEquals("Gaming,Streaming", row(page(BrandListFragment.class), R.id.listIntRechProvider, 0));
		// Category row 0 makes the voucher server's get_brands receive category_id 1.
		assertEquals("1", server.last("get_brands").fields.get("category_id"));
		assertEquals("PlayStation,Steam", row(page(InternetRechargeFragment.class), R.id.listIntRechProvider, 0));
		RechargeProviderFragment denominations = page(RechargeProviderFragment.class);
		assertEquals("USD 10,USD 20", row(denominations, R.id.listIntRechProvider, 1));
		// Tapping denomination row 1 keeps its name, USD 20, in the fragment's selectedName.
		assertEquals("USD 20", denominations.selectedName);
	}
}
