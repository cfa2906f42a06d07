/*
 * Collects the destination phone number for a recharge, either typed or picked from contacts, and
 * asks the server which plans it can buy. The next button builds a start_mobile_topup form with
 * the login, the PIN held in AppUtils, the number and a signature over them, then runs
 * PlanLookupTask. Its handleResponse turns the reply's plans array into TransactionGroup objects
 * holding RechargeProduct entries and opens MobileRechargePlan with them, the provider and the
 * number. The contact button starts a phone picker with request code 1, and onActivityResult
 * writes the chosen number back into the field.
 */
package com.bralevel.mpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechOtherNumber extends android.support.v4.app.Fragment {
	Button nextButton;
	Button contactButton;
	EditText numberField;	
	public static List<String> plans;
	private View view;
    private tabActivity host;
    private int position = -2;

    public MobileRechOtherNumber()  {
    }
    /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		host = (tabActivity)this.getActivity();
		
		// Same one-time read as the other pages: -2 means unread, and a missing key gives -1.
		if ( position == -2 && getArguments() != null) {
			position = getArguments().getInt("position", -1);
		}
		view = inflater.inflate(R.layout.activity_mobile_rech_other_number, container, false);
		
		numberField =(EditText)view.findViewById(R.id.mobRechOtherNum);
		nextButton = (Button)view.findViewById(R.id.next);
		contactButton=(Button)view.findViewById(R.id.mobRechCtc);
		
		contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// pausetimeignore is set in the private preferences file before leaving for the
            	// contact picker; commit writes it synchronously, so it is stored before the
            	// picker starts.
            	SharedPreferences prefs = host.getSharedPreferences("com.bralevel.simba", Context.MODE_PRIVATE);
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean("pausetimeignore", true);
        		edit.commit();

				// The phone_v2 directory type makes the picker return a phone row, whose URI
				// onActivityResult then queries for CommonDataKinds.Phone.NUMBER.
				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
				intent.setType("vnd.android.cursor.dir/phone_v2");

				// Request code 1 must match the case in onActivityResult, or the picked number is
				// ignored.
				startActivityForResult(intent, 1);
            }
        });
		nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				final AlertDialog alert = new AlertDialog.Builder(host).create();
				
				// Only an empty field is rejected; any other text, including letters or spaces, is
				// sent to the server as typed.
				if (numberField.getText().toString().equalsIgnoreCase("")){
					alert.setMessage("Please fill all the required fields. Call center: 555-0100");
					alert.setButton("OK", new DialogInterface.OnClickListener() {
			    		  public void onClick(DialogInterface dialog, int id) {}});
						alert.show();
				}else{
				
					String senderLogin =AppUtils.getLogin(host.getApplicationContext());				
					
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
					nameValuePairs.add(new BasicNameValuePair("command", "start_mobile_topup"));
					nameValuePairs.add(new BasicNameValuePair("login", ""+senderLogin));
					nameValuePairs.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
					nameValuePairs.add(new BasicNameValuePair("dest_number",numberField.getText().toString() ));
					// The checksum signs login, PIN and number joined in that order with no
					// separator, so changing the fields or their order changes the signature.
					nameValuePairs.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(senderLogin+AppUtils.pin+numberField.getText().toString(),host.getApplicationContext())));				

					new PlanLookupTask().execute(nameValuePairs);
				}
				}
		});
		
	return view;
		
	}
	
	/**
	 * doInBackground posts the form passed as the first execute argument, and onPostExecute casts
	 * the result back to JSONObject for handleResponse on the UI thread.
	 */
	public class PlanLookupTask extends AsyncTask {
		 ProgressDialog progress = new ProgressDialog(host);
		  AlertDialog alert =  new AlertDialog.Builder(host).create();
		 
		 protected JSONObject request(Object... input){
			 JSONObject result = null;
			 try {
				 @SuppressWarnings("unchecked")
				 ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) input[0];
				 // Any failure leaves the result null, which handleResponse takes as an empty reply.
				 result =HttpRequests.postFormJsonObject(nameValuePairs);
			}
			catch (Exception e) {				
				e.printStackTrace();
			}
			return result;
		}
		 
		protected void handleResponse(JSONObject result ) {
			 // With an empty object, getJSONObject below throws JSONException, so a failed request
			 // ends in the connection error dialog rather than a NullPointerException.
			 if (result == null) result = new JSONObject();
			 try {
				ArrayList<TransactionGroup> planGroups=new ArrayList<TransactionGroup>();
				 plans=new ArrayList<String>();
				 JSONObject topupReply = result.getJSONObject("start_mobile_topup");
				 String status=  topupReply.getString("status");

				 // A status other than ok opens no page and shows no message; the progress dialog
				 // is still dismissed below.
				 if(status.equals("ok")){
					 JSONArray planArray = topupReply.getJSONArray("plans");
					 // Each plan becomes one TransactionGroup named by the plan, with one
					 // RechargeProduct per entry in its amounts array; for example, one plan with
					 // two amounts yields one group of two entries. A missing name, value,
					 // currency or validity key throws and aborts the whole parse.
					 for(int i=0; i < planArray.length();i++ ) {
						 TransactionGroup group = new TransactionGroup();
						 JSONObject obj=planArray.getJSONObject(i);
						 group.setName(obj.getString("name"));
						 JSONArray amountArray=obj.getJSONArray("amounts");

						 for(int a=0; a < amountArray.length();a++ ) {
							 JSONObject amountObj=amountArray.getJSONObject(a);

							 RechargeProduct product=new RechargeProduct();
							 product.setValue(amountObj.getString("value"));
							 product.setCurrency(amountObj.getString("currency"));
							 product.setValidity(amountObj.getString("validity"));
							 
								group.getEntries().add(product);							 
						 }
						 planGroups.add(group);
					 }
					 Bundle data = new Bundle();
						data.putSerializable("mobRechplans", planGroups);
						data.putString("provider",topupReply.getString("provider"));
						data.putString("othernumber", numberField.getText().toString());
						
						host.openPage(position, MobileRechargePlan.class.getCanonicalName(), data);
				 }
				 
			}
			catch (JSONException e) {				
				e.printStackTrace();
				AppUtils.showConnectionError(alert);
			}
			 // Reached on both the success and the JSONException path, so the dialog is dismissed
			 // either way.
			 progress.dismiss();
		 }

		 @Override
		 protected Object doInBackground(Object[] input) {
			 return request(input);
		 }

		 @Override
		 protected void onPreExecute(  ) {
			 progress.setCanceledOnTouchOutside(false);
			 progress.setMessage("Loading ....");
			 progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            	 // Any key press while loading cancels the task and closes the dialog; a
		            	 // cancelled AsyncTask skips onPostExecute, so no page is opened.
		            	 cancel(true);
		            	 progress.dismiss();
		                return true; 
		            }
		        });
			 progress.show();
		 }

		 @Override
		 protected void onPostExecute(Object result) {
			 handleResponse((JSONObject) result);
		 }
		 
		 @Override
		 protected void onCancelled() {
			
		 }
	 }
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		case (1):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				String[] projection={CommonDataKinds.Phone.NUMBER}; 
				Cursor c = host.getContentResolver().query(contactData,projection,null,null,null);
				c.moveToFirst();
				int column = c.getColumnIndex(projection[0]);
				// Keeps digits only, so "+" and spaces go.
				String number = c.getString(column).replaceAll("[^0-9]", "");
				c.close();
				EditText num=(EditText)view.findViewById(R.id.mobRechOtherNum);
				
				// drop the international "00" prefix
				if(number.startsWith("00")){
					// For example, "00123" becomes "123".
					number = number.substring(2);
				}
				num.setText(number);		
			}
			break;
			}
		}	
	
	}
