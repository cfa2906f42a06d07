/*
 * Shows the user's external accounts as a list and opens a balance page for the one tapped.
 * onCreateView fetches the list through ExternalAccountsTask, or binds it at once with
 * populateAccountList when the static accountNames is already filled. Tapping "All Accounts" runs
 * AllBalancesTask, which opens BalancesFragment; tapping any other entry runs CurrencyBalanceTask,
 * which opens ManageAccountsCurrent for the matching label. Each of the three tasks posts a signed
 * form request through HttpRequests on a background thread. On the UI thread it then reads the
 * object named after the command from the JSON reply.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

public class ManageAccounts extends android.support.v4.app.Fragment{

	private View rootView;
	ListView accountList;
	/**
	 * -2 means the arguments have not been read yet; the first onCreateView stores the "position"
	 * argument, or -1 when that key is absent, and every openPage call passes it on.
	 */
	private int position = -2;
	private tabActivity activity;

	/**
	 * Static, so the fetched list outlives this fragment: any later instance finds it non-null and
	 * skips the network call. Entry 0 is "All Accounts" and the rest are "Current " plus an
	 * upper-cased currency.
	 */
	public static String[] accountNames=null;


	private void populateAccountList(){

		// Needs rootView, so this runs only after onCreateView has inflated the layout, either
		// directly or from ExternalAccountsTask's result.
		accountList = (ListView) rootView.findViewById(R.id.listMngAccount);
		accountList.setAdapter(new StringListAdapter(activity,accountNames));

		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The label alone decides the path: the first entry opens the combined balances
				// page, and any other goes through CurrencyBalanceTask.
				if(accountList.getAdapter().getItem(position).equals("All Accounts")){
					String login = AppUtils.getLogin(activity.getApplicationContext());

					ArrayList params = new ArrayList();

					params.add(new BasicNameValuePair("command", "get_balances"));
					params.add(new BasicNameValuePair("login", ""+login));
					params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
					// The checksum is AppUtils.buildSignature over login and pin joined with no
					// separator, the same two values sent in the login and pin fields.
					params.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(login+AppUtils.pin,activity.getApplicationContext())));


					new AllBalancesTask().execute(params);

				}else{

					String login = AppUtils.getLogin(activity.getApplicationContext());

					ArrayList params = new ArrayList();

					params.add(new BasicNameValuePair("command", "get_balances"));
					params.add(new BasicNameValuePair("login", ""+login));
					params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
					params.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(login+AppUtils.pin,activity.getApplicationContext())));

					new CurrencyBalanceTask().execute(params);
					// Setting this after execute() is still in time: onPostExecute is posted to
					// this same UI thread, so it cannot run before this listener returns.
					selectedAccount = (String) accountList.getAdapter().getItem(position);

				}
			}

		});

	}

	/**
	 * Label of the tapped entry; CurrencyBalanceTask compares it against fixed labels to choose
	 * what to open.
	 */
	String selectedAccount;
	/**
	 * Last parsed balance strings, written by both balance tasks before a page is opened.
	 */
	String usdBalance;
	String lbpBalance;
	String walletBalance;




	/**
	 * Sends the external_list command; the reply fills accountNames and binds the list, with no
	 * progress dialog shown meanwhile.
	 */
	private void loadExternalAccounts(){
		String login = AppUtils.getLogin(activity.getApplicationContext());

		ArrayList params = new ArrayList();

		params.add(new BasicNameValuePair("command", "external_list"));
		params.add(new BasicNameValuePair("login", ""+login));
		params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
		params.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(login+AppUtils.pin,activity.getApplicationContext())));


		new ExternalAccountsTask().execute(params);
	}



	// Inflates the view and either loads the account list or shows the cached one
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = (tabActivity)getActivity();
		// Arguments are read only on the first onCreateView; a recreated view keeps the position
		// already stored.
		if(position == -2 && getArguments() != null){
			position = getArguments().getInt("position", -1);
		}

		rootView = inflater.inflate(R.layout.activity_manage_account, container,false);

		// Null means no successful list fetch has happened yet in this process.
		if(accountNames == null){
			loadExternalAccounts();
		}else{
			populateAccountList();
		}


		return rootView;
	}






	//Asynchtask class for getting the balance of all accounts
	public class AllBalancesTask extends AsyncTask<Object, String, JSONObject> {
		/**
		 * Both dialogs are built when the task object is created, inside the click listener, with
		 * the hosting activity as context.
		 */
		ProgressDialog progressDialog = new ProgressDialog(activity);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading ....");
			// Any key press while loading, not only back, cancels the task; after cancel(true)
			// AsyncTask calls the empty onCancelled instead of onPostExecute, so no page opens.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {

					cancel(true);
					progressDialog.dismiss();
					return true;
				}
			});
			progressDialog.show();

		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			return doRequest(params);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {

			handleBalances(jsonObj);

		}

		/**
		 * A throwing request is caught and yields null, leaving all error display to
		 * handleBalances.
		 */
		protected JSONObject doRequest(Object... params) {
			JSONObject res = null;
			try {
				ArrayList paramsList = (ArrayList) params[0];
				res = HttpRequests.postFormJsonObject(paramsList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;

		}

		protected void handleBalances(JSONObject res) {
			// An empty object makes getJSONObject throw JSONException, so a null reply ends in the
			// connection-error dialog.
			if (res == null) res = new JSONObject();
			Log.e("AWS", "BalancesRequetHttp res: " + res.toString());
			JSONObject balanceCommand;
			try {
				balanceCommand = res.getJSONObject("get_balances");
				if (balanceCommand.getString("status").equals("ok")) {

					usdBalance = balanceCommand.getString("usd_balance");

					// lbp_balance is optional; a missing key becomes "" so the bundle still holds
					// a string.
					if(balanceCommand.has("lbp_balance")){
						lbpBalance = balanceCommand.getString("lbp_balance");
					}else{
						lbpBalance = "";
					}


					walletBalance = balanceCommand.getString("wallet");

					Bundle results = new Bundle();
					results.putString("balanceSimba", ""+walletBalance);
					results.putString("balanceUSD", ""+usdBalance);
					results.putString("balanceLBP", ""+lbpBalance);
					// Opens BalancesFragment with the wallet, USD and LBP balances, each turned
					// into a string by the "" prefix.
					activity.openPage(position, BalancesFragment.class.getCanonicalName(),results);


				} else {

					// A status other than ok shows the server's reason text unchanged.
					alertDialog.setMessage(""+balanceCommand.getString("reason"));
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.showConnectionError(alertDialog);

			}
			// Runs after each branch, including the JSON error path, so the spinner closes once
			// the reply is handled.
			progressDialog.dismiss();

		}
	}



	//Asynchtask class for getting the balance of a specific account

	public class CurrencyBalanceTask extends AsyncTask<Object, String, JSONObject> {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading ....");
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {

					cancel(true);
					progressDialog.dismiss();
					return true;
				}
			});
			progressDialog.show();

		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			return doRequest(params);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {

			handleBalances(jsonObj);

		}

		protected JSONObject doRequest(Object... params) {
			JSONObject res = null;
			try {
				ArrayList paramsList = (ArrayList) params[0];
				res = HttpRequests.postFormJsonObject(paramsList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;

		}

		protected void handleBalances(JSONObject res) {
			if (res == null) res = new JSONObject();
			JSONObject balanceCommand;
			try {
				balanceCommand = res.getJSONObject("get_balances");
				if (balanceCommand.getString("status").equals("ok")) {

					usdBalance = balanceCommand.getString("usd_balance");

					if(balanceCommand.has("lbp_balance")){
						lbpBalance = balanceCommand.getString("lbp_balance");
					}else{
						lbpBalance = "";
					}

					walletBalance = balanceCommand.getString("wallet");

					// The three checks are independent; a label that matches none of them opens no
					// page, and the spinner is still dismissed below.
					if(selectedAccount.equals("M-Wallet")){
						Bundle results = new Bundle();
						results.putString("currency", "USD");
						results.putString("balance", "USD "+AppUtils.formatAmount(walletBalance));
						results.putString("balanceSimba", ""+walletBalance);
						results.putString("balanceUSD", ""+usdBalance);
						activity.openPage(position, ManageAccountsCurrent.class.getCanonicalName(),results);
					}

					if(selectedAccount.equals("Current USD")){
						Bundle results = new Bundle();
						results.putString("currency", "USD");
						results.putString("balance", "USD "+AppUtils.formatAmount(usdBalance));
						results.putString("balanceSimba", ""+walletBalance);
						results.putString("balanceUSD", ""+usdBalance);
						activity.openPage(position, ManageAccountsCurrent.class.getCanonicalName(),results);
					}


					// The LBP case passes balanceLBP instead of balanceUSD, which is the key
					// ManageAccountsCurrent reads for any currency other than USD.
					if(selectedAccount.equals("Current LBP")){
						Bundle results = new Bundle();
						results.putString("currency", "LBP");
						results.putString("balance", "LBP "+AppUtils.formatAmount(lbpBalance));
						results.putString("balanceSimba", ""+walletBalance);
						results.putString("balanceLBP", ""+lbpBalance);
						activity.openPage(position, ManageAccountsCurrent.class.getCanonicalName(),results);
					}


				} else {
					alertDialog.setMessage(""+balanceCommand.getString("reason"));
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					});
					alertDialog.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.showConnectionError(alertDialog);

			}
			progressDialog.dismiss();

		}
	}

	

	
	/**
	 * Fetches the account list; unlike the balance tasks it shows no progress dialog and has no
	 * key listener to cancel it.
	 */
	public class ExternalAccountsTask extends AsyncTask<Object, String, JSONObject> {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			return doRequest(params);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObj) {
			
			handleExternalList(jsonObj);
			
		}

		protected JSONObject doRequest(Object... params) {
			JSONObject res = null;
			try {
				ArrayList paramsList = (ArrayList) params[0];
				res = HttpRequests.postFormJsonObject(paramsList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;

		}
		protected void handleExternalList(JSONObject res) {


			// A failed request leaves accountNames null, so the list is fetched again next time.
			if (res == null) res = new JSONObject();
			Log.e("AWS", "balances request result : " + res.toString());
			JSONObject listCommand;
			try {
				listCommand = res.getJSONObject("external_list");
				if (listCommand.getString("status").equals("ok")) {
					
					JSONArray jsonArray = listCommand.getJSONArray("records");

					// One slot more than the records, for the leading "All Accounts" entry:
					// records with currencies "usd" and "lbp" give ["All Accounts", "Current USD",
					// "Current LBP"].
					ManageAccounts.accountNames=new String[jsonArray.length() + 1];
					ManageAccounts.accountNames[0]= "All Accounts";

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String currency = jsonobject.getString("currency");
						ManageAccounts.accountNames[i+1]="Current "+currency.toUpperCase();
					}
					
					// Binding happens only on an ok status, so after a failure the list stays
					// unbound.
					populateAccountList();
				} else {

					alertDialog.setMessage(""+listCommand.getString("reason"));
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				AppUtils.showConnectionError(alertDialog);

			}
		}
	}


}
