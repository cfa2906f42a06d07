/*
 * Runs the login screen: the phone number and pin are sent as a validate request, and a successful
 * reply registers the device for push, saves the login, then opens a password-change screen or the
 * tab screen. When the activity was started from a notification, the notification's message is
 * taken as a merchant id and two chained requests follow: the merchant list is searched for that
 * id, then that merchant's amount list is fetched and handed to the tab screen. Each request runs
 * in an AsyncTask whose reply handler, on the UI thread, starts the next step, so currentTask,
 * merchant and the progress dialog are shared along the chain. The progress dialog shown by
 * ValidateTask stays open until the last step of the chain dismisses it.
 */
package com.bralevel.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppSession;
import com.brasavex.AppUtils;
import com.brasavex.CachedValue;
import com.brasavex.HttpRequests;
import com.brasavex.Record;
import com.brasavex.ServerRegistrar;
import com.brasavex.WakeLockManager;
import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends Activity {
	/**
	 * Normalized phone number from the last login attempt; it is static, so the push registration
	 * tasks read whatever value is current when they run.
	 */
	static String login;
	private String message;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate from the launching intent's notification extra; after a successful
	 * validation it decides whether the merchant and amount chain runs.
	 */
	boolean fromNotification = false;
	EditText phoneField, pinField;
	private TextView debugView;
	/**
	 * The request that the progress dialog's key listener cancels; each step of the chain
	 * overwrites it with the next task.
	 */
	private AsyncTask<Object, Void, JSONObject> currentTask = null;
	/**
	 * Stays null unless MerchantListTask finds a record whose id matches the notified merchant id;
	 * openTabActivity reads its detail and title when notification is true.
	 */
	private Record merchant = null;
	/**
	 * Push registration task, cancelled in onDestroy if still running and cleared by its own
	 * onPostExecute.
	 */
	AsyncTask<Void, Void, Void> registerTask;

	@Override
	public void onBackPressed() {
		finish();
		// System.exit(0) ends the whole process right after the activity is finished.
		System.exit(0);
	}

	/**
	 * Last step of the notification chain: posts the get_amount_list request built in
	 * handleMerchantList and turns its records into CachedValue entries for the tab screen.
	 */
	public class AmountListTask extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Object... args) {
			JSONObject jObj = null;
			try {
				// args[0] must be the form-field list; any exception leaves jObj null.
				jObj = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			handleAmountList(jObj);
		}

		protected void handleAmountList(JSONObject jObj) {
			// The chain ends here, so no task is left for the progress dialog's key listener to
			// cancel.
			currentTask = null;

			progressDialog.dismiss();
			// A null result from a failed request takes the same path as an empty reply.
			if (jObj == null) jObj = new JSONObject();
			try {
				JSONArray records;
				JSONObject temp_record;
				List<CachedValue> amounts = new ArrayList<CachedValue>();

				// An empty object has no get_amount_list key, so this throws JSONException and
				// neither openTabActivity call runs; the user stays on the login screen with the
				// dialog already dismissed.
				JSONObject _json = jObj.getJSONObject("get_amount_list");
				String status = _json.getString("status");
				if (!status.equals("ok")) {

					// A non-ok status still opens the tab screen, only without notification data.
					openTabActivity(false, null);
				} else {
					records = _json.getJSONArray("records");
					for (int i = 0; i < records.length(); i++) {
						temp_record = records.getJSONObject(i);
						String id = temp_record.getString("id");
						String amount = temp_record.getJSONObject("amount info").getString("amount");

						CachedValue amountEntry = new CachedValue();

						// Each entry keeps the record id as its value and the amount in its
						// timestamp field, so amount must be a whole-number string: "250" becomes
						// 250L.
						amountEntry.setValue(id);

						amountEntry.setTimestamp(Long.parseLong(amount));
						amounts.add(amountEntry);

					}

					openTabActivity(true, amounts);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// registerTask is only set once validation has succeeded; cancel(true) interrupts its
		// server update if it is mid-request.
		if (registerTask != null) {
			registerTask.cancel(true);
		}
		try {

			// The receiver is registered only in registerForPush, so on a screen that never logged
			// in this throws IllegalArgumentException, which the empty catch absorbs along with
			// any failure from GCMRegistrar.onDestroy.
			unregisterReceiver(messageReceiver);
			GCMRegistrar.onDestroy(this);

		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Starts the notification chain with a get_merchant_list request signed over login plus pin;
	 * the merchant id rides along as a second argument list so MerchantListTask can read it as
	 * args[1].
	 */
	private void fetchMerchantList(String merchantId) {
		String loginName = AppUtils.getLogin(this);
		ArrayList<NameValuePair> _request = new ArrayList<NameValuePair>();
		_request.add(new BasicNameValuePair("command", "get_merchant_list"));
		_request.add(new BasicNameValuePair("login", "" + loginName));
		_request.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
		_request.add(new BasicNameValuePair("checksum", ""
				+ AppUtils.buildSignature(loginName + AppUtils.pin, this)));

		ArrayList<NameValuePair> extraArgs = new ArrayList<NameValuePair>();
		extraArgs.add(new BasicNameValuePair("merchantid", merchantId));

		currentTask = new MerchantListTask();
		currentTask.execute(_request, extraArgs);
	}

	// finds the notified merchant in the merchant list, then requests its amounts
	public class MerchantListTask extends AsyncTask<Object, Void, JSONObject> {

		private String targetMerchantId;

		@Override
		protected void onPreExecute() {
		}
		

		@Override
		protected JSONObject doInBackground(Object... args) {
			// Reads the first pair of the extra list, which fetchMerchantList fills with
			// merchantid alone.
			targetMerchantId = ((ArrayList<NameValuePair>) args[1]).get(0).getValue();
			JSONObject jObj = null;
			try {
				jObj = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			handleMerchantList(jObj);
		}

		protected void handleMerchantList(JSONObject jObj) {
			// A null result from a failed request takes the same path as an empty reply.
			if (jObj == null) jObj = new JSONObject();
			try {
				JSONArray records;
				JSONObject temp_record;

				JSONObject _json = jObj.getJSONObject("get_merchant_list");
				Log.e("AA", "response: " + _json.toString());
				String status = _json.getString("status");
				if (status.equals("ok")) {
					records = _json.getJSONArray("records");
					for (int i = 0; i < records.length(); i++) {
						temp_record = records.getJSONObject(i);
						String id = temp_record.getString("id");
						// Ids match ignoring case, and the break below stops at the first match,
						// so later records with the same id are ignored.
						if (!id.equalsIgnoreCase(targetMerchantId)) {
							continue;
						}
						Log.e("AWS", "merchant id : " + id);
						JSONObject _mInfo = temp_record.getJSONObject("merchant info");
						String mnumber = _mInfo.getString("number");
						String mname = _mInfo.getString("name");
						String moffice = _mInfo.getString("office_name");
						merchant = new Record();
						merchant.setKey(id);
						merchant.setDetail(mname);
						// A non-empty office name replaces the merchant name as the detail shown
						// on the tab screen; name "Shop" with office "Main" gives detail "Main".
						if (moffice.length() > 0) {
							merchant.setDetail(moffice);
						}
						merchant.setTitle(mnumber);
						break;

					}
					// Still null when no record id matched the notified id.
					if (merchant == null) {
						progressDialog.dismiss();
						Log.e("AWS", "Merchant doean't exist in the merchants list");
						openTabActivity(false, null);

					} else {
						String loginName = AppUtils.getLogin(MainActivity.this);
						ArrayList<NameValuePair> _request = new ArrayList<NameValuePair>();
						_request.add(new BasicNameValuePair("command", "get_amount_list"));
						_request.add(new BasicNameValuePair("merchant_number", merchant.getTitle()));
						_request.add(new BasicNameValuePair("login", "" + loginName));
						_request.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
						// The amount-list checksum covers login, pin and the merchant number,
						// where the merchant-list checksum covers only login and pin.
						_request.add(new BasicNameValuePair("checksum", ""
								+ AppUtils.buildSignature(loginName + AppUtils.pin
										+ merchant.getTitle(), MainActivity.this)));

						// The progress dialog stays open; AmountListTask dismisses it when its
						// reply arrives.
						currentTask = new AmountListTask();
						currentTask.execute(_request);

					}
				} else {
					progressDialog.dismiss();
					Log.e("AWS", "unable to get merchants list");
					openTabActivity(false, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply, including the empty object used for a failed request, ends
				// the chain here with only the dialog dismissed.
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * Shows each push message broadcast under the DISPLAY_MESSAGE action as a long toast; the wake
	 * lock is held only while the toast is queued.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String _message = intent.getExtras().getString("message");
			WakeLockManager.acquireWakeLock(getApplicationContext());
			Toast.makeText(getApplicationContext(), "New Message: " + _message, Toast.LENGTH_LONG).show();
			WakeLockManager.releaseWakeLock();
		}
	};

	/**
	 * Runs after a successful validation: checks the device and manifest for GCM support,
	 * registers messageReceiver, then either asks GCM for a registration id when none is stored or
	 * sends the stored id with the current login to the app server in a background task; both
	 * registered-on-server states run the same update.
	 */
	private void registerForPush() {

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		registerReceiver(messageReceiver, new IntentFilter("com.brasavex.DISPLAY_MESSAGE"));

		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means the device has no GCM registration yet; register only starts it, so
		// the server update below is skipped on this run.
		if (regId.equals("")) {

			GCMRegistrar.register(this, new String[] { "YOUR_GCM_SENDER_ID" });

		}
		else {
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				registerTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						ServerRegistrar.updateDevice(MainActivity.this, "", "", login,
								regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						registerTask = null;
					}

				};
				registerTask.execute(null, null, null);
			} else {
				registerTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						ServerRegistrar.updateDevice(MainActivity.this, "", "", login,
								regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						registerTask = null;
					}

				};
				registerTask.execute(null, null, null);
			}

		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * Starts the tab screen and finishes this one, removing the login screen from the back stack.
	 * With notification true, merchant must already be set, as it is when AmountListTask calls
	 * this; the amount list goes into the extra as a Serializable.
	 */
	public void openTabActivity(boolean notification, List<CachedValue> amounts_list) {
		Intent myIntent = new Intent(MainActivity.this, tabActivity.class);

		if (notification) {
			myIntent.putExtra("notification", true);
			myIntent.putExtra("merchant_name", merchant.getDetail());
			myIntent.putExtra("merchant_number", merchant.getTitle());
			myIntent.putExtra("amounts", (Serializable) amounts_list);
		} else {
			myIntent.putExtra("notification", false);
		}
		MainActivity.this.startActivity(myIntent);
		MainActivity.this.finish();
	}

	// validates the entered login and pin with the server
	public class ValidateTask extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			// Shown here and, on the notification path, left open until the last request of the
			// chain finishes.
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject jObj = null;
			try {
				jObj = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);

			} catch (Exception e) {
				// The null returned here reaches the connection-error branch of
				// handleValidateResponse.
				Log.e("AWS", "i am returning null and i shouldn't");
			}
			return jObj;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(JSONObject jObj) {
			handleValidateResponse(jObj);
		}

		protected void handleValidateResponse(JSONObject jObj) {
			try {
				// HttpRequests answers an empty object when the server cannot be reached.
				if (jObj != null && jObj.length() > 0) {
					JSONObject _json = jObj.getJSONObject("validate");
					String status = _json.getString("status");
					// A rejected login shows the server's reason; alertDialog is reused, so
					// setting the button replaces any earlier listener, and pressing OK clears the
					// pin field.
					if (!status.equals("ok")) {
						alertDialog.setMessage("" + _json.getString("reason"));
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pinField.setText("");
							}
						});

						alertDialog.show();
					} else {
						// registerForPush runs before saveLogin but reads the static login field,
						// which already holds the value just validated.
						registerForPush();
						AppUtils.saveLogin(login, MainActivity.this);
						// first is compared as the string "true"; a reply without it throws
						// JSONException and lands in the catch below.
						if (_json.getString("first").equals("true")) {
							Intent passwordChangeIntent = new Intent(MainActivity.this,
									ChangeFirstPasswordActvity.class);
							MainActivity.this.startActivity(passwordChangeIntent);
							MainActivity.this.finish();
						} else {
							if (fromNotification) {
								message = getIntent().getStringExtra("message");
								fetchMerchantList(message);

								// Returning skips the dismiss below so the progress dialog stays
								// up while the merchant and amount requests run.
								return;

							} else {
								openTabActivity(false, null);
							}
						}

					}
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					AlertDialog networkError = new AlertDialog.Builder(MainActivity.this)
							.setMessage("Connection error. Please try later").create();
					networkError.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					networkError.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
				AppUtils.showConnectionError(alertDialog);
			}

		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.e("AWS", "MianActivity  just started");
		
		// An intent carrying the Exit me extra closes this activity at once without building the
		// screen.
		if (this.getIntent().getBooleanExtra("Exit me", false)) {
			Log.e("AWS", "MianActivity  Exit me bool is true");
			finish();

		} else {
			fromNotification = getIntent().getBooleanExtra("notification", false);
			message = getIntent().getStringExtra("message");

			Log.e("AWS", "MianActivity  2");
			
			debugView = (TextView) findViewById(R.id.textView1);
			if (AppUtils.debugEnabled) {

				debugView.setVisibility(View.VISIBLE);
				
			}
			Button login_btn = (Button) findViewById(R.id.Blogin);
			alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading ....");
			// Any key pressed while loading, back included, cancels the current request; a
			// cancelled AsyncTask calls onCancelled instead of onPostExecute, so its reply handler
			// never runs.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					Log.e("AWS", " onKey currentAsyncTask.cancel(true);");

					if (currentTask != null) {
						currentTask.cancel(true);
					}
					progressDialog.dismiss();
					return true;

				}
			});
			Log.e("AWS", "MianActivity  3");

			phoneField = (EditText) findViewById(R.id.LogPhoneNumber);
			pinField = (EditText) findViewById(R.id.LogPin);
			Log.e("AWS", "MianActivity  4");

			Log.e("AWS", "MianActivity  5");

			login_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ManageAccounts.accountNames = null;
					// The empty check below uses the raw text, while login holds the normalized
					// number sent to the server.
					login = AppUtils.normalizePhone(phoneField.getText().toString());
					String pin = pinField.getText().toString();
					// The pin is kept in AppUtils.pin because the notification chain signs its
					// later requests with it.
					AppUtils.pin = pin;
					if (phoneField.getText().toString().equals("") || pin.equals("")) {

						alertDialog.setMessage("Please fill all the required fields");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						alertDialog.show();
					} else {
						
						ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("command", "validate"));
						params.add(new BasicNameValuePair("login", "" + login));
						params.add(new BasicNameValuePair("pin", "" + pin));
						params.add(new BasicNameValuePair("checksum", ""
								+ AppUtils.buildSignature(login + pin, getApplicationContext())));
						hideKeyboard();
						currentTask = new ValidateTask();
						currentTask.execute(params);
					}
				}
			});

			Log.e("AWS", "MianActivity  6");
			Button helpButton = (Button) findViewById(R.id.bHelp);
			helpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent helpIntent = new Intent(MainActivity.this, Help.class);
					MainActivity.this.startActivity(helpIntent);
				}
			});
			Log.e("AWS", "MianActivity  7");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit writes the pausetimeignore flag synchronously each time the activity pauses.
		getSharedPreferences("com.bralevel.simba", MODE_PRIVATE).edit()
				.putBoolean("pausetimeignore", true).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppSession.loadJingle(this);
		// fill the username feild with the last number the user have entered
		if (AppUtils.getLogin(getApplicationContext()) != null) {
			phoneField.setText(AppUtils.getLogin(getApplicationContext()));
			// The pin is cleared and focused so a returning user only has to enter it again.
			pinField.setText("");
			pinField.requestFocus();
		}
	}
}
