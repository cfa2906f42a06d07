/*
 * Confirms an internet recharge and sends it. onCreateView reads provider, plan, amounts and
 * labels from the fragment arguments into fields and shows them. For CYBERIA the argument keys
 * depend on "activityname", and for other providers the values are only displayed. When the
 * confirm button is pressed for CYBERIA, the code checks the entered PIN against AppUtils.pin and
 * asks for confirmation. It then normalises the plan name and the landline number, builds a signed
 * "mobileinternet" request and runs RechargeTask, which shows the server's result. With
 * AppUtils.debugEnabled set, or for a non-CYBERIA provider, the button does nothing.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetRechargeValidate extends Fragment {

	private View rootView;
	/**
	 * -2 means the arguments have not been read; -1 is used when they carry no "position".
	 */
	private int position = -2;
	private tabActivity activity;

	EditText pinField;
	Button confirmButton;
	TextView providerView, planView, inclView, planTypeView, montantView;
	/**
	 * These fields are filled once in onCreateView and read later by the confirm listener and by
	 * RechargeTask's success message.
	 */
	String username, plan, landline, label, rechargePlan, provider,
			activityName, amount, inclVat, totalAmount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (tabActivity) getActivity();

		if (position == -2 && getArguments() != null) {
			position = getArguments().getInt("position", -1);
		}

		rootView = inflater.inflate(R.layout.activity_internet_recharge_validate,
				container, false);
		// One dialog is reused for both the empty-PIN and the wrong-PIN messages, with its message
		// and button replaced each time.
		final AlertDialog alert = new AlertDialog.Builder(activity).create();

		providerView = (TextView) rootView.findViewById(R.id.provider);
		planView = (TextView) rootView.findViewById(R.id.plan);
		inclView = (TextView) rootView.findViewById(R.id.incl);
		montantView = (TextView) rootView.findViewById(R.id.montant);
		planTypeView = (TextView) rootView.findViewById(R.id.plantype);
		confirmButton = (Button) rootView.findViewById(R.id.intrechconfirm);
		pinField = (EditText) rootView.findViewById(R.id.LogPin);

		if (getArguments() != null) {
			landline = getArguments().getString("landline");
			provider = getArguments().getString("provider");
			activityName = getArguments().getString("activityname");
			plan = getArguments().getString("plan");
		}

		if (provider.equalsIgnoreCase("CYBERIA")) {

			// Coming from InternetRechargeMobile, the amount sent ("amount") and the total shown
			// ("montant") are separate arguments, and the total is shown unformatted.
			if (activityName.equals("InternetRechargeMobile")) {
				username = getArguments().getString("username");
				rechargePlan = getArguments().getString("rechargeplan");
				inclVat = getArguments().getString("incl");
				totalAmount = getArguments().getString("montant");
				amount = getArguments().getString("amount");
				label = getArguments().getString("label");

				providerView.setText("internet recharge");
				planView.setText(plan);
				inclView.setText(inclVat);
				montantView.setText(totalAmount);
				planTypeView.setText(label);

			} else {

				// On the other CYBERIA path, "incl_vat_value" serves as both the displayed total
				// and the amount sent, and only the display goes through AppUtils.formatAmount.
				username = getArguments().getString("username");
				providerView.setText("Internet recharge");
				planView.setText(plan);
				rechargePlan = getArguments().getString("rechargeplan");
				totalAmount = getArguments().getString("incl_vat_value");
				inclVat = getArguments().getString("incl");
				inclView.setText(inclVat);
				amount = totalAmount;
				montantView.setText(AppUtils.formatAmount(totalAmount));

				label = getArguments().getString("label");
				planTypeView.setText(label);
			}

		} else {

			// The row still takes its space in the layout.
			planView.setVisibility(View.INVISIBLE);

			// Non-CYBERIA providers show the plan in the plan-type row and the provider name in
			// the provider row.
			inclVat = getArguments().getString("incl");
			totalAmount = getArguments().getString("montant");
			amount = getArguments().getString("amount");
			label = getArguments().getString("label");

			providerView.setText(provider);
			planTypeView.setText(plan);
			inclView.setText(inclVat);
			montantView.setText(AppUtils.formatAmount(totalAmount));

		}

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only CYBERIA recharges are sent from this screen.
				if (provider.equalsIgnoreCase("CYBERIA")) {

					if (!AppUtils.debugEnabled) {

						// An empty PIN is caught before any comparison.
						if (pinField.getText().toString().equals("")) {
							alert.setMessage("Please fill all the required fields");
							alert.setButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
							alert.show();
						} else if (pinField.getText().toString().equals(AppUtils.pin)) {
							// The PIN is checked locally against AppUtils.pin before anything is
							// sent; Cancel has no listener and only closes the dialog.
							AlertDialog confirmDialog = new AlertDialog.Builder(
									activity)
									.setMessage(
											"Confirm recharging your " + plan
													+ " account with "
													+ totalAmount
													+ " using QuickPay ?")
									.setNegativeButton("Cancel", null)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													String login = AppUtils
															.getLogin(activity
																	.getApplicationContext());

													ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();

													// "ADSL TRAFFIC" is sent as "ADSL". The field itself
													// is changed, so the checksum and RechargeTask's
													// success message also use "ADSL".
													if (plan.equalsIgnoreCase("ADSL TRAFFIC")) {

														plan = "ADSL";

													}

													// landline comes only from the arguments; the
													// mobile path hands an empty one.
													landline = landline
															.replaceAll(
																	"[^\\d]", "");

													// Strips a leading country prefix from the digits,
													// e.g. "+961 01 234567" gives "96101234567" and then
													// "01234567", while "0096101234567" gives "01234567"
													// by dropping five digits.
													if (landline
															.startsWith("961")
															|| landline
																	.startsWith("00961")) {
														if (landline
																.startsWith("961")) {
															landline = landline
																	.substring(3);
														} else if (landline
																.startsWith("00961")) {
															landline = landline
																	.substring(5);
														}
													}

													// Adds a dash after the first two digits: "01234567"
													// -> "01-234567"; the mobile path's empty landline
													// is sent as it is.
													if (!landline.isEmpty())
													landline = landline
															.substring(0, 2)
															+ "-"
															+ landline
																	.substring(2);

													// Every value here except command and checksum also
													// feeds the checksum below, so a change to one must
													// be made in both places.
													values.add(new BasicNameValuePair(
															"command",
															"mobileinternet"));
													values.add(new BasicNameValuePair(
															"login", "" + login));
													values.add(new BasicNameValuePair(
															"pin",
															""
																	+ pinField
																			.getText()
																			.toString()));
													values.add(new BasicNameValuePair(
															"provider", ""
																	+ provider));
													values.add(new BasicNameValuePair(
															"txtype", ""
																	+ plan));
													values.add(new BasicNameValuePair(
															"amount", ""
																	+ amount));
													values.add(new BasicNameValuePair(
															"user", ""
																	+ username));
													values.add(new BasicNameValuePair(
															"landline", ""
																	+ landline));
													values.add(new BasicNameValuePair(
															"rechargeplan", ""
																	+ rechargePlan));
													// The signature covers login, the entered PIN, the
													// URL-encoded plan, amount, username, the dashed
													// landline and rechargePlan, concatenated in that
													// order.
													values.add(new BasicNameValuePair(
															"checksum",
															""
																	+ AppUtils.buildSignature(
																			login
																					+ pinField
																							.getText()
																							.toString()

																					+ AppUtils.urlEncode(
																							plan)
																							.replace(
																									"/[!'()*]/g",
																									"escape")
																					+ amount
																					+ username
																					+ landline
																					+ rechargePlan,
																			activity.getApplicationContext())));

													// The request runs off the UI thread, and the reply
													// is shown by RechargeTask.handleResponse.
													new RechargeTask().execute(values);

												}
											}

									).create();

							confirmDialog.show();
						} else {

							alert.setMessage("Invalid PIN please try again. Call center: 1999 ");
							alert.setButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

							alert.show();
						}

					}
				}
			}
		});
		return rootView;
	}

	public class RechargeTask extends AsyncTask {

		/**
		 * Both dialogs use the activity field, so the task must be created after onCreateView.
		 */
		ProgressDialog progressDialog = new ProgressDialog(activity);

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		/**
		 * Any exception is printed and yields null; params[0] must be the values list built in the
		 * confirm dialog.
		 */
		protected JSONObject sendRequest(Object... params) {

			JSONObject result = null;

			try {
				Log.e("AWS", "Inetnet recharge details sent");

				result = HttpRequests
						.postFormJsonObject((ArrayList<NameValuePair>) params[0]);

			} catch (Exception x) {
				x.printStackTrace();
			}

			return result;

		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return this.sendRequest(arg0);
		}

		@Override
		protected void onPostExecute(Object reply) {
			this.handleResponse((JSONObject) reply);
		}

		protected void handleResponse(JSONObject reply) {

			// A null reply becomes an empty object, so the lookup throws JSONException and
			// AppUtils.showConnectionError is used.
			if (reply == null) reply = new JSONObject();
			try {

				JSONObject jsonRecharge = reply
						.getJSONObject("mobileinternet");

				// On "ok" the message includes the server's "transaction_id"; no page change
				// follows either outcome.
				if (jsonRecharge.getString("status").equals("ok")) {
					alertDialog.setMessage("Your " + plan
							+ "  account has been recharged using QuickPay. TR: "
							+ jsonRecharge.getString("transaction_id")
							+ ". Call Center:1999");

					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();

				} else {
					// Both the reason and the whole reply are logged before the reason is shown.
					Log.e("AWS", "Inetnet recharge has been declined and the reason is :"+jsonRecharge.getString("reason"));
					Log.e("AWS", "Inetnet recharge has been declined and all the result is  :"+jsonRecharge.toString());

					alertDialog.setMessage(""
							+ jsonRecharge.getString("reason"));

					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertDialog.show();

				}

			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.showConnectionError(alertDialog);
			}

			// Reached after success, decline and JSONException alike.
			progressDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading ....");
			// Unlike PlanDetailsTask, the dialog cannot be cancelled, so the user cannot dismiss
			// it while the recharge request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
}
