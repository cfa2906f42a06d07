/*
 * Lets the user invite someone to QuickPay by SMS. The number is typed into the field or filled
 * from a contact picked in the phone book. Sending opens the default SMS app with an invitation
 * text that contains the user's login. onActivityResult tells the two launches apart by request
 * code: 1 is the contact picker, whose number is cleaned and put in the field, and 2 is the SMS
 * app, whose return clears the field.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brasavex.AppUtils;

public class Invite_friend extends Fragment {

    Button sendButton;
    ImageButton contactsButton;
    EditText destNumberField;

    private tabActivity activity;

    String phoneNumber;

    private View rootView;

    /**
     * -2 means the arguments have not been read; -1 is used when "position" is missing.
     */
    private int position = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/* getting the activity of the application and save it in the local variable "activity" */
        activity = (tabActivity) getActivity();

		/* read the tab position passed in the fragment arguments */
        if (position == -2 && getArguments() != null)
            position = getArguments().getInt("position", -1);

		/* inflating the view inside the fragment */
        rootView = inflater.inflate(R.layout.activity_invitefriend, container, false);

		/* to create alert dialog in case there is an error ..*/
        final AlertDialog alert = new AlertDialog.Builder(activity).create();

        sendButton = (Button) rootView.findViewById(R.id.bInvitSend);
        contactsButton = (ImageButton) rootView.findViewById(R.id.bInviteCtc);
        destNumberField = (EditText) rootView.findViewById(R.id.inviteDestNum);

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores "pausetimeignore" = true before leaving for the contact picker; commit
                // writes it synchronously, so it is saved before the picker starts.
                SharedPreferences preferences = activity.getSharedPreferences("com.bralevel.simba", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("pausetimeignore", true);
                editor.commit();

				/* open the phone book to select the contact number  */
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Request code 1 is the one onActivityResult treats as a contact pick.
                startActivityForResult(intent, 1);

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                phoneNumber = destNumberField.getText().toString();

                // Only an empty field is rejected; the text is not checked as a phone number.
                if (phoneNumber.equals("")) {
                    alert.setMessage("Please fill all the required fields");
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                } else {

                    // The login, as returned by AppUtils.getLogin, starts the message.
                    String message = AppUtils.getLogin(activity.getApplicationContext()) + " has invited you to join QuickPay." +
                            " If you are not a QuickPay user yet, subscribe today! Call Center: 1999";

					/* creating the intent to send an SMS with the default SMS app, addressed to the
				    entered phone number, returning automatically once sent, with the invitation text as body */
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.setData(Uri.parse("sms:" + phoneNumber));
                    intent.putExtra("exit_on_sent", true);
                    intent.putExtra("sms_body", message);

                    // Request code 2 makes onActivityResult clear the field when the SMS app
                    // returns.
                    startActivityForResult(intent, 2);
                }
            }
        });

        return rootView;

    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        String phoneNum = null;

        // data and the cursor are used without null checks.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            Uri contactData = data.getData();

            // Only the phone number column is requested.
            String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER

            };

            Cursor cursor = activity.getContentResolver().query(contactData, PROJECTION, null, null, null);
            // Only the first row of the picked contact is read.
            cursor.moveToFirst();

            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNum = cursor.getString(column);
            cursor.close();
            // Finds the same field again through rootView; the view stored in onCreateView is the
            // same one.
            EditText destNumberField = (EditText) rootView.findViewById(R.id.inviteDestNum);
            // Keeps digits only, e.g. "+00 961-3 123" -> "009613123" -> "9613123".
            phoneNum = phoneNum.replaceAll("[^0-9]", "");

            if (phoneNum.startsWith("00")) {
                phoneNum = phoneNum.substring(2);
            }
            destNumberField.setText(phoneNum);

        }
        // The field is cleared whatever result code the SMS app returns.
        if (requestCode == 2) {

            destNumberField.setText("");

        }

    }

}
