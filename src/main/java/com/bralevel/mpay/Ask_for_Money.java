/*
 * Shows a form for a phone number and an amount, then opens the messaging app with a prefilled
 * money-request SMS. The contact button sets a flag in shared preferences and starts a phone
 * picker under request code 1. onActivityResult puts the picked number, reduced to digits, into
 * the number field. The send button validates the two fields and starts the SMS screen under
 * request code 2, and any return from that screen clears the form. The position argument is read
 * only on the first view creation.
 */
package com.bralevel.mpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brasavex.AppUtils;

import java.math.BigDecimal;

public class Ask_for_Money extends android.support.v4.app.Fragment {
	EditText destNumberField;
	EditText amountField;
	ImageButton contactButton;
	Button sendButton;
	String destNumber;
	String amountValue;
	private tabActivity hostActivity;
	/**
	 * -2 means not read yet, and -1 means arguments existed but held no position. Once set, the
	 * value survives later onCreateView calls.
	 */
	private int position = -2;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity=(tabActivity)getActivity();
		if (position == -2) {
			if (getArguments()!=null)
				position=getArguments() != null ? getArguments().getInt("position", -1) : -1;
		}
		rootView = inflater.inflate(R.layout.activity_ask_for8_money, container, false);

		// error popup
		final AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).create();


		///////////
		destNumberField=(EditText)rootView.findViewById(R.id.askDestNum);
		amountField=(EditText)rootView.findViewById(R.id.askAmnt);

		contactButton=(ImageButton)rootView.findViewById(R.id.askMonCtc);

		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// commit writes synchronously, so pausetimeignore is already stored when the
				// picker opens.
				SharedPreferences.Editor editor = hostActivity.getSharedPreferences("com.bralevel.simba",Activity.MODE_PRIVATE).edit();
				editor.putBoolean("pausetimeignore",true);
				editor.commit();

				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
				intent.setType (ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

				// Request code 1 routes the picked contact to the number branch of
				// onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		//////////////////////////////Send button /////////////////////////////////////////
		sendButton=(Button)rootView.findViewById(R.id.bAsk);

		sendButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						destNumber=destNumberField.getText().toString();
						amountValue=amountField.getText().toString();

						// Empty fields, and an amount that is a lone decimal point, are rejected.
						if(destNumber.equals("") || amountValue.equals("") || amountValue.equals(".")){
							alertDialog.setMessage("Please fill all the required fields");
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alertDialog.show();

						}else{
							Intent smsintent = new Intent(Intent.ACTION_VIEW);
							smsintent.addCategory(Intent.CATEGORY_DEFAULT);
							smsintent.setType("vnd.android-dir/mms-sms");
							smsintent.setData(Uri.parse("sms:"+destNumber));
							smsintent.putExtra("exit_on_sent", true);
							// The amount is shifted two places into whole cents before it goes to
							// formatAmount as a string: "12.5" gives 1250 and "3" gives 300.
							// intValue drops any further digits, so "1.239" gives 123. Text that
							// Double.parseDouble cannot read throws here.
							smsintent.putExtra("sms_body",AppUtils.getLogin(hostActivity.getApplicationContext())+
									" has sent you a MoneyGo request for USD " +
									AppUtils.formatAmount(""+BigDecimal.valueOf(Double.parseDouble(amountValue)).movePointRight(2).intValue()) +
									". if you are not a MoneyGo user yet, subscribe today! Call Center:5555");
							// Request code 2 makes onActivityResult clear both fields when the SMS
							// screen returns.
							startActivityForResult(smsintent, 2);
						}
					}
				}
		);
		/////////////////////////////////////////////////////////////

		return rootView;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		if(reqCode==1){

			if (resultCode==Activity.RESULT_OK) {
				Uri contactData=data.getData();
				String[] projection={ContactsContract.CommonDataKinds.Phone.NUMBER };

				// cursor management
				Cursor cursor = hostActivity.getContentResolver().query(contactData, projection, null, null, null);

				// Only the first row of the query result is read.
				cursor.moveToFirst();

				int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String number = cursor.getString(column);
				cursor.close();

				// Looks the field up again by the same id, so it is the same view as
				// destNumberField.
				EditText destNumberEditText=(EditText)rootView.findViewById(R.id.askDestNum);
				// Keeps only digits, so "+00 961-3" becomes "009613" and then "9613".
				String tempNumber=number.replaceAll("[^0-9]","");

				// Only one leading pair of zeros is removed. Any further zeros stay.
				if (tempNumber.startsWith("00")) {
					tempNumber=tempNumber.substring(2);
				}

				destNumberEditText.setText(tempNumber);

			}

		}
		// Runs for any result code, so the form is cleared whether or not a message was sent.
		if(reqCode==2){

			destNumberField.setText("");
			amountField.setText("");

		}

	}

}
