/*
 * Confirmation page for a recharge: it shows the amount, provider, plan and optional validity from
 * its arguments and asks for the PIN. The confirm button checks the typed PIN against
 * AppUtils.pin, resolves the destination number and asks for a yes/no confirmation. Only after OK
 * does it build the mobiletopup form with a signature and run TopUpTask, which posts the form in
 * the background and shows either the server's reason or a success message.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechargeValidate extends android.support.v4.app.Fragment {
	TextView amountView, providerView, planView,validityView;
	RelativeLayout validityLayout;
	EditText pinField;
	Button confirmButton;
	String topUpAmount, providerName, planName,senderLogin, validity;

	private View view;
	private tabActivity host;
	private int position = -2;

	public MobileRechargeValidate() {
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		host = (tabActivity) this.getActivity();
		
		if (position == -2 && getArguments() != null) {
			position = getArguments().getInt("position", -1);
		}

		view = inflater.inflate(R.layout.activity_mobile_recharge_validate,
				container, false);
		final AlertDialog alert = new AlertDialog.Builder(host).create();
		
		amountView = (TextView) view.findViewById(R.id.MobRechAmnt);
		providerView = (TextView) view.findViewById(R.id.textView1);
		planView = (TextView) view.findViewById(R.id.plan);
		validityView = (TextView) view.findViewById(R.id.validity);
		validityLayout = (RelativeLayout) view.findViewById(R.id.validity_relative_layout);
		pinField = (EditText) view.findViewById(R.id.LogPin);
		confirmButton = (Button) view.findViewById(R.id.MobRechConfirm);

		if (getArguments() != null) {

			providerName = getArguments().getString("provider");
			planName = getArguments().getString("plan");
			topUpAmount = getArguments().getString("TopUpamnt");
			validity = getArguments().getString("validity");
			
			// The amount always gets a fixed USD prefix; the product's currency is not among the
			// arguments this page receives.
			amountView.setText("USD " +AppUtils.formatAmount((getArguments().getString("TopUpamnt"))));		
		}
			providerView.setText(providerName);
			planView.setText(planName);
			// An empty or absent validity hides the whole validity row; otherwise "30" is shown as
			// "30days", with no space.
			if (validity != null && validity.length() > 0) {
				validityView.setText(validity + "days");
			} else {
				validityLayout.setVisibility(View.GONE);
			}

			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty PIN gets the required-fields message, and a PIN differing from
					// AppUtils.pin (case ignored) gets the invalid-PIN message; only a match goes
					// on to confirmation.
					if(pinField.getText().toString().equalsIgnoreCase("") ){
						alert.setMessage("Please fill all the required fields. Call center: 555-0100");
						alert.setButton("OK",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {}});
						alert.show();
					}else if (pinField.getText().toString().compareToIgnoreCase(AppUtils.pin)!= 0) {
						alert.setMessage("Invalid PIN please try again. Call center: 555-0100 ");
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {}});
						alert.show();
					} else {
						senderLogin = AppUtils.getLogin(host.getApplicationContext());
						String otherNumber=getArguments().getString("othernumber");
						
						// An empty other number makes the sender's login the destination, and
						// either value then goes through AppUtils.normalizePhone.
						if(otherNumber.length()==0){
							otherNumber=senderLogin;
						}
						final String destNumber=AppUtils.normalizePhone(otherNumber);

						// The form is built only in the OK handler, so Cancel sends nothing.
						new AlertDialog.Builder(host).setMessage("Confirm recharging "+destNumber+" with USD "+ AppUtils.formatAmount(""+topUpAmount)+" using Simba ?")
								.setNegativeButton("Cancel", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialogInterface,int i) {
										ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
										
										nameValuePairs.add(new BasicNameValuePair("command", "mobiletopup"));
										nameValuePairs.add(new BasicNameValuePair("login", "" + senderLogin));
										nameValuePairs.add(new BasicNameValuePair("pin", "" + pinField.getText().toString()));
										nameValuePairs.add(new BasicNameValuePair("dest_number", "" + destNumber));
										// txtype carries the provider text as displayed in
										// providerView, not the argument directly.
										nameValuePairs.add(new BasicNameValuePair("txtype", "" + providerView.getText().toString()));
										nameValuePairs.add(new BasicNameValuePair("amount", ""+ getArguments().getString("TopUpamnt")));
										nameValuePairs.add(new BasicNameValuePair("plan", ""+planName));
										nameValuePairs.add(new BasicNameValuePair("validity", ""+validity));
										// The signature covers login, PIN, provider, number,
										// amount, plan and validity joined in the order of the
										// fields above; a null plan or validity is joined as the
										// text "null", as it is in the fields.
										nameValuePairs.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(senderLogin+ pinField.getText().toString()+ providerView.getText().toString()+ destNumber+ getArguments().getString("TopUpamnt")+ planName+ validity, host.getApplicationContext())));
										
										new TopUpTask().execute(nameValuePairs);
										
									}

								}).show();
					}
				}
			});
		return view;
	}
	public class TopUpTask extends AsyncTask {

		/**
		 * Both dialogs are built when the task object is created in the OK handler on the UI
		 * thread, with host as their context.
		 */
		ProgressDialog progress = new ProgressDialog(host);
		AlertDialog alert = new AlertDialog.Builder(host).create();

		protected JSONObject request(Object... input) {
			JSONObject result = null;
			try {
				@SuppressWarnings("unchecked")
				ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) input[0];
				result = HttpRequests.postFormJsonObject(nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void handleResponse(JSONObject result) {
			// An empty object makes the lookup of mobiletopup throw, so a failed request shows the
			// connection error.
			if (result == null) result = new JSONObject();
			try {
				Log.e("AWS",result.toString());
				JSONObject topupReply = result.getJSONObject("mobiletopup");
				String status = topupReply.getString("status");
					// Any status other than ok shows the server's reason; if reason is missing,
					// getString throws and the connection error is shown instead.
					if (!status.equalsIgnoreCase("ok")) {
						alert.setMessage(""+topupReply.getString("reason"));
						alert.setButton("OK",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {}});
						alert.show();
					}else{
						String otherNumber=getArguments().getString("othernumber");
						// This uses the task's own alert field, not the one onCreateView built.
						alert.setMessage(otherNumber+" has been recharged with USD "+ AppUtils.formatAmount(""+topUpAmount)+". Call Center: 555-0100");
						alert.setButton("OK",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {}});
						alert.show();
					}
			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.showConnectionError(alert);
			}
			progress.dismiss();
		}
		@Override
		protected Object doInBackground(Object[] input) {
			return request(input);
		}
		@Override
		protected void onPreExecute() {
			progress.setCanceledOnTouchOutside(false);
			progress.setMessage("Loading ....");
			// Unlike the plan lookup, this dialog cannot be closed by back or a key press, so it
			// stays up until handleResponse dismisses it.
			progress.setCancelable(false);
			progress.show();
		}
		@Override
		protected void onPostExecute(Object result) {
			handleResponse((JSONObject) result);
		}
	}
}
