/*
 * Collects a recipient's names and mobile number, the transfer's purpose and source of funds, and
 * the user's PIN. When the arguments mark a repeat of the last transaction, it prefills those
 * fields from the arguments. onCreateView reads the arguments once, binds the fields and wires two
 * suggestion lists. The send button checks the required fields and then either shows a warning or
 * starts a SendMoneyTask. That task shows a cancellable progress dialog, waits in the background,
 * then shows a completion dialog whose OK calls resetToRoot on the hosting tabActivity, so the
 * fragment must live in that activity.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

public class MoneyGramDescriptionFragment extends android.support.v4.app.Fragment {

    /**
     * Static, so the value is shared by every instance and is replaced whenever any instance
     * builds its view.
     */
    public static CountryRate currentCountry;
    private View rootView;
    private tabActivity activity;
    // -2 until the arguments have been read
    private int position = -2;
    boolean lastTransaction = false;
    long amount;
    EditText firstNameField;
    EditText fatherNameField;
    EditText lastNameField;
    EditText mobileNumberField;
    AutoCompleteTextView purposeField;
    AutoCompleteTextView sourceField;
    EditText pinField;
    Button sendButton;
    private AlertDialog alertDialog;
    String firstName;
    String fatherName;
    String lastName;
    String recipientPhone;
    String purpose;
    String source;

    public MoneyGramDescriptionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The cast throws ClassCastException if another activity hosts the fragment; the reference
        // is needed later for hideKeyboard and resetToRoot.
        activity = (tabActivity) getActivity();

        // The -2 check makes the arguments be read only on this instance's first view creation, so
        // later recreations of the view keep the same values; a bundle without a position key
        // gives -1.
        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
            amount = getArguments().getLong("amount");
            lastTransaction = getArguments().getBoolean("last_transaction");
        }

        rootView = inflater.inflate(R.layout.money_gram_description_filler, container, false);

        // One dialog per view, reused for every missing-field warning.
        alertDialog = new AlertDialog.Builder(activity).create();


        firstNameField = (EditText) rootView.findViewById(R.id.first_name);
        fatherNameField = (EditText) rootView.findViewById(R.id.father_name);
        lastNameField = (EditText) rootView.findViewById(R.id.last_name);
        mobileNumberField = (EditText) rootView.findViewById(R.id.mobile_number);
        purposeField = (AutoCompleteTextView) rootView.findViewById(R.id.purpose);
        sourceField = (AutoCompleteTextView) rootView.findViewById(R.id.source);
        pinField = (EditText) rootView.findViewById(R.id.pin);
        // Read again on each view creation, so it follows whatever TransferDetailsFragment holds
        // at that moment.
        currentCountry = TransferDetailsFragment.getCurrentCountry();

        // lastTransaction can only be true when an arguments bundle existed, so the getArguments()
        // calls below see that bundle; a missing key yields null, and setText(null) leaves the
        // field empty.
        if (lastTransaction) {
            purpose = getArguments().getString("purpose");
            source = getArguments().getString("source");
            firstName = getArguments().getString("first_name");
            fatherName = getArguments().getString("fathers_name");
            lastName = getArguments().getString("last_name");
            recipientPhone = getArguments().getString("recipient_phone_number");
            firstNameField.setText(firstName);
            fatherNameField.setText(fatherName);
            lastNameField.setText(lastName);
            mobileNumberField.setText(recipientPhone);
            purposeField.setText(purpose);
            sourceField.setText(source);
        }
        sendButton = (Button) rootView.findViewById(R.id.send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String aFirstName;
                String aFatherName;
                String aLastName;
                String aMobileNumber;
                String aPurpose;
                String aSource;
                String aPin;
                aFirstName = firstNameField.getText().toString();
                aFatherName = fatherNameField.getText().toString();
                aLastName = lastNameField.getText().toString();
                aMobileNumber = mobileNumberField.getText().toString();
                aPurpose = purposeField.getText().toString();
                aSource = sourceField.getText().toString();
                aPin = pinField.getText().toString();
                String missingTextMessage = "Please fill all the required fields";
                // Only first name, last name, purpose, source and PIN are required; father's name
                // and mobile number may be blank. A field holding only spaces counts as filled,
                // since only the exact empty string fails the check.
                if (aFirstName.equalsIgnoreCase("") || aLastName.equalsIgnoreCase("") || aPurpose.equalsIgnoreCase("") || aSource.equalsIgnoreCase("")
                        || aPin.equalsIgnoreCase("")) {
                    alertDialog.setMessage(missingTextMessage);
                    // setButton replaces the previous OK button each time, so reusing the dialog
                    // does not stack listeners; pressing the button closes the dialog.
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                } else {
                    // A new task per click, because an AsyncTask instance can be executed only
                    // once; the values read above are not handed to it.
                    SendMoneyTask sendMoneyTask = new SendMoneyTask();
                    sendMoneyTask.execute();
                }
            }
        });

        // Suggestions only: the field still accepts typed text that is not in this list.
        String[] purposeArrayString = new String[]{"Worker", "Tourism", "Education", "Export", "Medical", "Other"};

        ArrayAdapter<String> purposeAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line, purposeArrayString);
        purposeField.setAdapter(purposeAdapter);
        // Click and focus both open the list: in touch mode, the tap that gives the field focus
        // fires no click, so the focus listener covers the first tap and the click listener covers
        // later ones.
        purposeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                purposeField.showDropDown();
            }
        });
        purposeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.hideKeyboard();
                    purposeField.showDropDown();
                }
            }
        });
        String[] sourceArrayString = new String[]{"Inheritance", "Profession", "Loan", "Real Estate Revenue", "Rental", "Personal Savings"};

        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line, sourceArrayString);
        sourceField.setAdapter(sourceAdapter);
        sourceField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                sourceField.showDropDown();
            }
        });
        sourceField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.hideKeyboard();
                    sourceField.showDropDown();
                }
            }
        });

        return rootView;
    }

    /**
     * onPreExecute runs on the UI thread, doInBackground on a worker thread, then onPostExecute on
     * the UI thread, or onCancelled instead of onPostExecute once cancel has been called.
     */
    public class SendMoneyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Both dialogs are built with the activity when the task is constructed in the click
         * handler, so construction has to happen on the UI thread; this alertDialog hides the
         * fragment's field of the same name.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // cancel(true) interrupts this sleep; the exception is caught, null is returned,
                // and onCancelled then runs rather than onPostExecute.
                Thread.sleep(500); // simulate something time-consuming

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Void v) {
            progressDialog.dismiss();
            alertDialog.setMessage("transaction Completed \n\nRef# : 02374892018");
            // OK pops the current tab's pages back to its root through the hosting activity.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.resetToRoot();
                }
            });
            alertDialog.show();
        }

        @Override
        protected void onPreExecute() {
            // Outside touches do not dismiss the dialog; keys reach the listener set below.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Transfering Money in progress ....");
            progressDialog.show();
            // A dialog hands each key to its OnKeyListener first, and this one consumes every key,
            // Back included, so any key press cancels the task and closes the dialog. Example:
            // pressing Back during the 500 ms wait interrupts it, and no completion dialog is
            // shown.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    SendMoneyTask.this.cancel(true);
                    progressDialog.dismiss();
                    return true;
                }
            });
        }
    }


}
