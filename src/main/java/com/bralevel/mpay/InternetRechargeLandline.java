/*
 * Collects a landline number for a chosen internet plan, asks the server for the matching user
 * details and, on success, opens InternetRechargeValidate with the plan, the landline and the
 * returned amount fields. The number can be typed or picked from contacts. onActivityResult reads
 * the picked number and keeps a digits-only form, which onResume then writes into the field. Next
 * builds a signed form request and runs RechargeRequestTask. Its progress dialog can be cancelled
 * by a key, and its handleResult routes to success, the server's reason, or a connection error.
 */
package com.bralevel.mpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetRechargeLandline extends Fragment{
	Button nextButton;
	String plan;
	EditText landlineInput;
	String landline;
	int selectedIndex=0;
	private View rootView;
	private tabActivity host;
	String provider;
	private int position = -2;
	/**
	 * Read from "position2"; it stays 0 when the arguments lack it, and only 1 changes the title.
	 */
	private int planRow;

	private ImageButton contactsButton;
	String normalizedNumber = "";
	/**
	 * normalizedNumber and contactPicked pass the picked number from onActivityResult to onResume.
	 */
	boolean contactPicked = false;

	private TextView titleText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		host = (tabActivity) getActivity();

		if (position==-2){
			Bundle args = getArguments();
			if (args !=null)
				position = getArguments().getInt("position",-1);
		}

		rootView = inflater.inflate(R.layout.activity_internet_recharge_landline, container, false);
		final AlertDialog dialog = new AlertDialog.Builder(host).create();

		nextButton = (Button) rootView.findViewById(R.id.bnextadsl);
		landlineInput = (EditText)rootView.findViewById(R.id.landlinenumber);

		if(getArguments() != null){
			plan = getArguments().getString("plan");
			provider = getArguments().getString("provider");
			planRow = getArguments().getInt("position2");
		}
		
		// Only plan row 1 retitles the page "ADSL TRAFFIC"; any other row keeps the layout's
		// title.
		if(planRow == 1){
			
			titleText = (TextView)rootView.findViewById(R.id.textView1);
			titleText.setText("ADSL TRAFFIC");
		}
		

		// << Contact handling code

		contactsButton = (ImageButton)rootView.findViewById(R.id.bctct);

		contactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				host.hideKeyboard();

				// Set the pause-time-ignore flag before opening the contact picker
				SharedPreferences settings = host.getSharedPreferences("com.bralevel.simba", Activity.MODE_PRIVATE);
				// commit() writes synchronously, so the "pausetimeignore" flag is stored before
				// the picker activity starts.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("pausetimeignore",true);
				editor.commit();

				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));

				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

				// Request code 1 must match the check in onActivityResult, or the picked number is
				// ignored.
				startActivityForResult(intent, 1);
			}
		});

		// >> Contact handling code


		nextButton.setOnClickListener(new View.OnClickListener() {



			@Override
			public void onClick(View v) {
				
				landline = landlineInput.getText().toString();
				
		

				// Only an empty field is rejected; spaces or letters are sent to the server as
				// typed.
				if (landline.equals("")){

					dialog.setMessage("Please fill all the required fields");
					dialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogInterface, final int i) {

							return;
						}
					});
					dialog.show();


				}

				else{


					String login = AppUtils.getLogin(host.getApplicationContext());

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

					params.add(new BasicNameValuePair("command", "get_mobile_internet_user_details"));

					// The "" + prefix turns a null value into the text "null" rather than
					// throwing.
					params.add(new BasicNameValuePair("login", ""+login));
					params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
					params.add(new BasicNameValuePair("plan", ""+plan));
					params.add(new BasicNameValuePair("landline", ""+landline));

					// Checksum over login, pin, encoded plan and landline
					String checksum = AppUtils.buildSignature(login + AppUtils.pin + AppUtils.urlEncode(plan).replace("/[!'()*]/g","escape") + landline, host.getApplicationContext());

					params.add(new BasicNameValuePair("checksum", ""+checksum));

					// The request runs off the main thread; its result comes back through
					// onPostExecute to handleResult on the main thread.
					new RechargeRequestTask().execute(params);

				}




			}
		});




		return rootView;

	}



	// << Contact handling code

	// Intent handling
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code, or a picker closed without a choice, leaves the field unchanged.
		if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {

			Uri uriData = data.getData();
			String cols [] = {ContactsContract.CommonDataKinds.Phone.NUMBER};
			Cursor cursor = host.getContentResolver().query(uriData, cols, null, null, null);
			// Only the first row of the result is read.
			cursor.moveToFirst();
			String num = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			cursor.close();
			EditText text = (EditText) rootView.findViewById(R.id.landlinenumber);
			text.setText(num);
			
			// Keep the digits only; the field is set again in onResume()
			contactPicked = true;
			normalizedNumber = num.replaceAll("[^0-9]", "");
			// if starts with "00" keep only the digits after "00"
			if (normalizedNumber.startsWith("00")){
				// Example: "(00) 12-34" becomes "001234" after the digit filter, then "1234" here.
				normalizedNumber = normalizedNumber.substring(2);              
			}
			
		}

	}// end onActivityResult


	  @Override
	    public void onResume()
	    {
	        super.onResume();

	        // The flag is cleared so that later resumes do not overwrite edits the user makes
	        // after picking.
	        if (contactPicked){
	            
	        	contactPicked = false;
	            EditText text = (EditText) rootView.findViewById(R.id.landlinenumber);
				text.setText(normalizedNumber);
	        }

	       

	    }

	// >> Contact handling code

// RechargeRequestTask inner class
	
	public class RechargeRequestTask extends AsyncTask {

	    // Progress dialog
	    final ProgressDialog progressDialog = new ProgressDialog(host);
	    // To show error messages returned by the server
		final AlertDialog errorDialog = new AlertDialog.Builder(host).create();

	    /**
	     * Any failure yields null, for which handleResult shows the connection error.
	     */
	    @Override
	    protected JSONObject doInBackground(Object... args) {

	        // Any exception leaves json null, which handleResult reports as a connection error.
	        JSONObject json = null;
	        try {	        
	            json = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>)args[0]);
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        return json;
	    }

	    @Override
	    protected void onCancelled(){
	        // A cancelled task skips onPostExecute, so handleResult does not run and the key
	        // listener alone closes the dialog.
	        Log.e("AWS", "InternetrechargeRequetHttp canceled");
	    }

	    @Override
	    protected void onPostExecute(Object o) {
	        // Call class method
	        handleResult((JSONObject) o);
	    }

	    /**
	     * Runs on the main thread before doInBackground. Outside taps cannot close the dialog, but
	     * any key event cancels the task and dismisses it.
	     */
	    protected void onPreExecute() {
	        // Called at the start of the main thread
	        progressDialog.setCanceledOnTouchOutside(false);
	        progressDialog.setMessage("Loading ....");
	        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

	            @Override
	            public boolean onKey(DialogInterface arg0, int keyCode,
	                    KeyEvent event) {
	            	Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
	                RechargeRequestTask.this.cancel(true);
	                progressDialog.dismiss();
	                return true;
	            }
	        });
	        progressDialog.show();
	    }

	    /**
	     * Expects a "get_mobile_internet_user_details" object holding "status", and either
	     * "amount" on "ok" or "reason" otherwise. Any missing key raises JSONException, which is
	     * shown as a connection error.
	     */
	    protected void handleResult(JSONObject jsonObj) {

	        try {
	            if (jsonObj != null ){


					String status = jsonObj.getJSONObject("get_mobile_internet_user_details").getString("status");

					if (status.equals("ok")){

						JSONObject amountDetails = jsonObj.getJSONObject("get_mobile_internet_user_details").getJSONObject("amount");


						Bundle b = new Bundle();
						b.putString("activityname", "InternetRechargeLandline");
						b.putString("provider", provider);
						b.putString("plan",InternetRechargeLandline.this.plan);
						b.putString("landline", landline);

						b.putString("excl_vat_value", amountDetails.getString("excl_vat_value"));
						b.putString("incl_vat_value", amountDetails.getString("incl_vat_value"));
						b.putString("rechargeplan", amountDetails.getString("rechargeplan"));
						// The server's "lnumber" is passed on under the key "username".
						b.putString("username", amountDetails.getString("lnumber"));
						b.putString("incl", amountDetails.getString("incl_vat"));
						b.putString("label", amountDetails.getString("label"));




						// The fragment's own position field is used here, since this inner class
						// has no field of that name.
						host.openPage(position, InternetRechargeValidate.class.getCanonicalName(),b);

	
					}

					else{

						errorDialog.setMessage(""+jsonObj.getJSONObject("get_mobile_internet_user_details").getString("reason"));
						errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogInterface, final int i) {

								return;
							}
						});
						errorDialog.show();

					}



				} else {
					AppUtils.showConnectionError(errorDialog);
				}

	        } catch (JSONException jExp) {
	            jExp.printStackTrace();
	            AppUtils.showConnectionError(errorDialog);
	        }

	        // Reached after all three outcomes, including the caught JSON error, so the progress
	        // dialog closes once the result is handled.
	        progressDialog.dismiss();

	    }
	}
	
}
