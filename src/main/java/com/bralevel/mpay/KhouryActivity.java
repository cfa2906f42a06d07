/*
 * Fragment form for sending a gift payment toward a couple's wedding list. It reads groom and
 * bride names, a wedding date, an amount and a PIN, and posts them as a signed form request. The
 * send button checks that no field is empty and that the PIN equals AppUtils.pin, then asks for
 * confirmation. Only the OK button of that confirmation builds the name-value pairs and starts
 * TransferTask. The date field is filled through a picker fragment that is given this fragment as
 * its OnDateSetListener. TransferTask posts off the UI thread and then shows either the server's
 * reason or a success message taken from the JSON reply.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.HttpRequests;
import com.brasavex.AppUtils;
import com.brasavex.AppSession;

public class KhouryActivity extends android.support.v4.app.Fragment implements DatePickerDialog.OnDateSetListener {
    /**
     * -2 marks that the arguments have not been read yet; onCreateView replaces it once with the
     * "position" argument, or with -1 when the bundle lacks that key.
     */
    private int position = -2;

    //Declared variables
    private View rootView;
    private tabActivity tabs;

    Button sendButton;
    EditText brideFirstInput, brideLastInput,groomFirstInput, groomLastInput, amountInput,  dateField, pinInput;
    /**
     * Values copied from the inputs when the send button is clicked; the confirmation callback and
     * TransferTask later read these fields rather than the views, except weddingDate, which is
     * read again.
     */
    String amount, brideFirstName, brideLastName, groomFirstName, groomLastName, pin, weddingDate;
    /**
     * Last picked date parts; month is zero-based, as in Calendar.
     */
    private int year;
    private int month;
    private int day;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is cast to tabActivity; every dialog and the picker's fragment manager
        // depend on it.
        tabs = (tabActivity) getActivity();

        if(position == -2 && getArguments() != null)
        {
            position = getArguments().getInt("position", -1);
        }
        rootView = inflater.inflate(R.layout.activity_khoury, container, false);

        sendButton = (Button) rootView.findViewById(R.id.bsendMoney);

        dateField = (EditText) rootView.findViewById(R.id.khDate);
        groomFirstInput = (EditText) rootView.findViewById(R.id.editText1);
        groomLastInput = (EditText) rootView.findViewById(R.id.editText2);
        brideFirstInput = (EditText) rootView.findViewById(R.id.editText3);
        brideLastInput = (EditText) rootView.findViewById(R.id.editText4);
        amountInput = (EditText) rootView.findViewById(R.id.editText5);
        pinInput = (EditText) rootView.findViewById(R.id.editText6);

        // start from the current date
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // One dialog serves both the empty-field and the wrong-PIN messages; each path overwrites
        // its message and button before showing it.
        final AlertDialog alertDialog = new AlertDialog.Builder(tabs).create();

        dateField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker(v);
            }
        });

        // The first tap on the field may only give it focus without a click, so the picker also
        // opens when focus is gained; later taps arrive as clicks.
        dateField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus==true) {
                    showDatePicker(v);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                weddingDate = dateField.getText().toString();
                weddingDate = weddingDate+"";
                groomFirstName = groomFirstInput.getText().toString();
                groomLastName = groomLastInput.getText().toString();
                brideFirstName = brideFirstInput.getText().toString();
                brideLastName = brideLastInput.getText().toString();
                amount = amountInput.getText().toString();
                pin = pinInput.getText().toString();

                // Any empty field stops here; text made only of whitespace counts as filled.
                if (groomLastName.equalsIgnoreCase("")||groomFirstName.equalsIgnoreCase("")||brideLastName.equalsIgnoreCase("")||brideFirstName.equalsIgnoreCase("")||weddingDate.equalsIgnoreCase("")||pin.equalsIgnoreCase("")||amount.equalsIgnoreCase("")) {

                    alertDialog.setMessage("Please fill all the required fields");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
                else
                {
                    // The PIN is compared locally against AppUtils.pin before anything is sent, so
                    // a mismatch never reaches the network.
                    if(pinInput.getText().toString().equalsIgnoreCase(AppUtils.pin)){

                        // Converts the decimal amount to cents through BigDecimal, and intValue
                        // later truncates it: "12.5" gives 1250.0 and is sent as 1250, while
                        // "12.345" gives 1234.5 and is sent as 1234.
                        Double amountInCents = BigDecimal.valueOf(Double.parseDouble(amount)).movePointRight(2).doubleValue();

                        new AlertDialog.Builder(tabs)
                                .setMessage("Confirm sending USD " + AppUtils.formatAmount(amountInCents.intValue()+"") + " to " + groomFirstName + " " + groomLastName + " and " + brideFirstName + " " + brideLastName + "'s wedding list ?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The date is read again from the field at confirmation
                                        // time, so a change made while the dialog was open is what
                                        // gets sent.
                                        weddingDate = dateField.getText().toString();

                                        String login = AppUtils.getLogin(tabs.getApplicationContext());
                                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

                                        nameValuePairs.add(new BasicNameValuePair("command", "khouryhome_transfer"));
                                        nameValuePairs.add(new BasicNameValuePair("login", login + ""));
                                        nameValuePairs.add(new BasicNameValuePair("pin", pin + ""));
                                        nameValuePairs.add(new BasicNameValuePair("groom_last_name", groomLastName + ""));
                                        nameValuePairs.add(new BasicNameValuePair("groom_first_name", groomFirstName + ""));
                                        nameValuePairs.add(new BasicNameValuePair("bride_last_name", brideLastName + ""));
                                        nameValuePairs.add(new BasicNameValuePair("bride_first_name", brideFirstName + ""));
                                        nameValuePairs.add(new BasicNameValuePair("wedding_date", weddingDate + ""));
                                        nameValuePairs.add(new BasicNameValuePair("amount", amountInCents.intValue() + ""));

                                        // The signature input joins login, PIN, groom last and
                                        // first name, bride last and first name, date and cents in
                                        // exactly that order with no separators, matching the
                                        // values in the pairs above.
                                        nameValuePairs.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + pin + groomLastName + groomFirstName + brideLastName + brideFirstName + weddingDate + amountInCents.intValue(),tabs.getApplicationContext()) + ""));

                                        // The list arrives as params[0] in
                                        // TransferTask.sendTransfer.
                                        new TransferTask().execute(nameValuePairs);
                                    }
                                }).create().show();
                    }
                    else{
                        alertDialog.setMessage("Invalid PIN please try again. Call center: 1999 ");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }

            }
        });

        return rootView;
    }

    /**
     * This is used to show the date picker fragment.
     */
    public void showDatePicker(View v) {

        // This fragment, which implements OnDateSetListener, is handed to the picker fragment,
        // which is shown under the tag "datePicker" through the host activity's support fragment
        // manager.
        AppSession.DatePickerFragment newFragment = new AppSession.DatePickerFragment(this);
        newFragment.show(tabs.getSupportFragmentManager(), "datePicker");
    }

    /**
     * Would write the date as year-month-day without zero padding; monthOfYear is zero-based, so 0
     * is written as 1.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            KhouryActivity.this.year = year;
            month = monthOfYear;
            day = dayOfMonth;
            int mMonth = month + 1;
            dateField.setText(KhouryActivity.this.year + "-" + mMonth + "-" + day);
        }
    };

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds are set to zero so that only the chosen day shapes the value
        // passed to AppSession.formatDate; this call leaves milliseconds at their current value.
        calendar.set(year, month, day, 0, 0, 0);
        Long theDate = calendar.getTimeInMillis();
        dateField.setText(""+ AppSession.formatDate(theDate) );
    }

    /**
     * onPreExecute shows a blocking progress dialog, doInBackground posts on a worker thread, and
     * onPostExecute passes the reply to handleResult on the UI thread, which also dismisses the
     * progress dialog.
     */
    public class TransferTask extends AsyncTask {

        /**
         * Both dialogs are built when the task is constructed, using the host activity current at
         * that moment.
         */
        ProgressDialog progressDialog = new ProgressDialog(tabs);
        AlertDialog resultDialog = new AlertDialog.Builder(tabs).create();

        @Override
        protected Object doInBackground(Object[] params)
        {
            return sendTransfer(params);
        }

        @Override
        protected void onPostExecute(Object result){
            handleResult((JSONObject) result);
        }

        @Override
        protected void onPreExecute(){
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // The dialog cannot be dismissed by the back key or by an outside touch, so the form
            // stays blocked until handleResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected JSONObject sendTransfer(Object... params){
            JSONObject responseObj = null;
            try {
                // Any failure here, whether a bad cast or a request error, is printed and leaves
                // the result null.
                ArrayList<org.apache.http.NameValuePair> nameValuePairs = (ArrayList<org.apache.http.NameValuePair>)params[0];
                responseObj = HttpRequests.postFormJsonObject(nameValuePairs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseObj;
        }

        protected void handleResult(JSONObject result){
            // A null reply becomes an empty object, so the lookup below throws JSONException and
            // the connection-error dialog is shown.
            if (result == null) result = new JSONObject();
            try {
                JSONObject transferResult = result.getJSONObject("khouryhome_transfer");
                String status = transferResult.getString("status");

                // Any status other than "ok" shows the server's reason field; a missing reason
                // also goes to the JSONException path.
                if (!status.equals("ok")) {
                    resultDialog.setMessage("" + transferResult.getString("reason"));
                    resultDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    resultDialog.show();
                } else {
                    // The success amount is recomputed from the amount field with the same cents
                    // conversion as the confirmation dialog.
                    resultDialog.setMessage("Your gift payment of USD " + AppUtils.formatAmount(BigDecimal.valueOf(Double.parseDouble(amount)).movePointRight(2).intValue()+"") + " was successful. Call center: 1999");
                    resultDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    resultDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(resultDialog);
            }
            // Runs after either the result dialog or the connection error, since JSONException is
            // caught above.
            progressDialog.dismiss();
        }
    }
}
