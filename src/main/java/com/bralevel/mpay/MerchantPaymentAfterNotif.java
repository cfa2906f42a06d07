/*
 * Lets the user approve or cancel a pending merchant payment chosen from a list of amounts passed
 * in the fragment arguments. onCreateView fills a spinner with one USD label per entry. The
 * confirm button checks the typed PIN against AppUtils.pin and starts ApprovePaymentTask (command
 * pay_merchant); the cancel button asks for confirmation and starts CancelPaymentTask (command
 * cancel_payment). Both requests send the selected entry's getValue() as id and its getTimestamp()
 * amount cut to a whole number, together with a checksum over the sent values. Each task shows a
 * blocking progress dialog, posts off the UI thread, and on an ok status returns the activity to
 * its root screen.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantPaymentAfterNotif extends Fragment {
    private View rootView;
    EditText pinInput;
    Button confirmButton, cancelButton;
    Spinner amountSpinner;
    private int position = -2;
    private tabActivity activity;
    TextView merchantNameView;
    /**
     * selectedAmount is written by both button handlers and by ApprovePaymentTask, and read by the
     * dialogs that report the amount.
     */
    String merchantNumber, merchantName, balance, operationCode, selectedAmount;
    int spinnerIndex = 0;
    int spinnerSelection = 0;
    /**
     * Index-aligned with the spinner: position k shows the label built from amounts.get(k), and
     * the handlers read the id from the same index.
     */
    ArrayList<com.brasavex.CachedValue> amounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // The value -2 means the arguments have not been read yet; -1 is used when they carry no
        // position.
        if (position == -2) {
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
            }
        }
        rootView = inflater.inflate(R.layout.payment_merchant, container, false);
        pinInput = (EditText) rootView.findViewById(R.id.pin);
        confirmButton = (Button) rootView.findViewById(R.id.confim);
        cancelButton = (Button) rootView.findViewById(R.id.cancelpayment);
        amountSpinner = (Spinner) rootView.findViewById(R.id.amount);
        merchantNameView = (TextView) rootView.findViewById(R.id.phone);

        if (getArguments() != null) {
            Bundle extras = getArguments();
            merchantName = extras.getString("merchant_name");
            merchantNumber = extras.getString("merchant_number");
            // The loop below calls amounts.size(), so the arguments are expected to carry an
            // amounts list.
            amounts = (ArrayList<com.brasavex.CachedValue>) extras.getSerializable("amounts");
            balance = extras.getString("Balance");
        }

        List<String> amountLabels = new ArrayList<>();
        for (int k = 0; k < amounts.size(); k++) {
            // Each label is "USD " followed by the formatted getTimestamp() value of the entry,
            // added in list order.
            amountLabels.add("USD " + com.brasavex.AppUtils.formatAmount(amounts.get(k).getTimestamp().toString()));
        }
        ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, amountLabels);
        amountSpinner.setAdapter(amountAdapter);
        merchantNameView.setText(merchantName);
        // Shared by the invalid-PIN warning and the cancel confirmation; each sets its own message
        // and OK listener before showing, which replaces the listener left by the other.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput.getText().toString();
                // The entered PIN must match com.brasavex.AppUtils.pin before anything is sent.
                // Because of this, the checksum below can use AppUtils.pin in place of the typed
                // value.
                if (!pin.equals("") && pin.equals(com.brasavex.AppUtils.pin)) {
                    //fetch the selected amount as a whole number
                    if (amountSpinner.getSelectedItemPosition() >= 0) {
                        selectedAmount = amounts.get(amountSpinner.getSelectedItemPosition()).getTimestamp().toString();
                        double amountValue = Double.valueOf(selectedAmount);
                        Integer wholeAmount = (int) amountValue;
                        // The int cast truncates toward zero, e.g. 2500.75 parses to 2500.75 and
                        // becomes "2500"; a value already whole, such as 2500.0, also becomes
                        // "2500".
                        selectedAmount = wholeAmount.toString();
                    }
                    final String login = com.brasavex.AppUtils.getLogin(activity.getApplicationContext());
                    final ArrayList<NameValuePair> postParametersToSend = new ArrayList<>();
                    postParametersToSend.add(new BasicNameValuePair("command", "pay_merchant"));
                    postParametersToSend.add(new BasicNameValuePair("login", login + ""));
                    postParametersToSend.add(new BasicNameValuePair("pin", pin));
                    postParametersToSend.add(new BasicNameValuePair("pay_to", merchantNumber + ""));
                    postParametersToSend.add(new BasicNameValuePair("amount", selectedAmount + ""));
                    // The id comes from the entry at the same spinner position as the amount, so
                    // both name the same pending payment.
                    postParametersToSend.add(new BasicNameValuePair("id", amounts.get(amountSpinner.getSelectedItemPosition()).getValue() + ""));
                    // The fixed currency "usd" and note "approvepay" also appear literally inside
                    // the checksum input below.
                    postParametersToSend.add(new BasicNameValuePair("currency", "usd"));
                    postParametersToSend.add(new BasicNameValuePair("note", "approvepay"));
                    // Checksum input order is login, PIN, merchant number, whole amount, the text
                    // usdapprovepay, then id, e.g. u1 + 9999 + M7 + 2500 + usdapprovepay + 42, all
                    // joined with no separator.
                    postParametersToSend.add(new BasicNameValuePair("checksum", com.brasavex.AppUtils.buildSignature(login + com.brasavex.AppUtils.pin + merchantNumber + selectedAmount + "usdapprovepay" + amounts.get(amountSpinner.getSelectedItemPosition()).getValue(), activity.getApplicationContext()) + ""));
                    // A fresh task per click, since an AsyncTask instance runs only once.
                    new ApprovePaymentTask().execute(postParametersToSend);
                    Log.e("AWS", "Approve Pay detail sent");

                } else {
                    alertDialog.setMessage("Invalid PIN." + "Please try again.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes the whole-number amount from the current selection, so the
                // confirmation text and the request use the same value.
                if (amountSpinner.getSelectedItemPosition() >= 0) {
                    selectedAmount = amounts.get(amountSpinner.getSelectedItemPosition()).getTimestamp().toString();
                    double amountValue = Double.valueOf(selectedAmount);
                    Integer wholeAmount = (int) amountValue;
                    selectedAmount = wholeAmount.toString();
                }
                // The typed PIN is not checked on cancel. The request sends the stored AppUtils.pin.
                alertDialog.setMessage("Are you sure you want to cancel paying " + com.brasavex.AppUtils.formatAmount(selectedAmount) + " USD to " + merchantName + " ?");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    // Nothing is sent until OK is pressed; closing the dialog any other way leaves
                    // the payment untouched.
                    public void onClick(DialogInterface dialog, int which) {
                        final String login = com.brasavex.AppUtils.getLogin(activity.getApplicationContext());
                        final ArrayList<NameValuePair> postParametersToSend = new ArrayList<>();
                        postParametersToSend.add(new BasicNameValuePair("command", "cancel_payment"));
                        postParametersToSend.add(new BasicNameValuePair("login", login + ""));
                        postParametersToSend.add(new BasicNameValuePair("pin", com.brasavex.AppUtils.pin + ""));
                        postParametersToSend.add(new BasicNameValuePair("merchant_number", merchantNumber + ""));
                        postParametersToSend.add(new BasicNameValuePair("id", amounts.get(amountSpinner.getSelectedItemPosition()).getValue() + ""));
                        postParametersToSend.add(new BasicNameValuePair("amount", selectedAmount + ""));
                        // The cancel checksum input is login, stored PIN, merchant number, whole
                        // amount and id, without the currency and note parts used for approval.
                        postParametersToSend.add(new BasicNameValuePair("checksum", com.brasavex.AppUtils.buildSignature(login + com.brasavex.AppUtils.pin + merchantNumber + selectedAmount + amounts.get(amountSpinner.getSelectedItemPosition()).getValue(), activity.getApplicationContext()) + ""));
                        new CancelPaymentTask().execute(postParametersToSend);
                    }
                });
                alertDialog.show();
            }
        });

        return rootView;
    }

    /**
     * Sends pay_merchant and reports the result; its dialogs need activity, which is set before
     * either button can create the task.
     */
    public class ApprovePaymentTask extends AsyncTask {

        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        protected JSONObject sendRequest(Object... params) {
            JSONObject json = null;
            try {
                // params[0] is the list given to execute; any exception is printed and yields a
                // null result.
                json = com.brasavex.HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        protected void handleResponse(JSONObject response) {
            // An empty object stands in for a null reply, so the lookup below throws JSONException
            // and the connection-error dialog is shown.
            if (response == null) response = new JSONObject();
            Log.e("AWS", "Approve Pay detail of the response :" + response.toString());
            try {
                JSONObject result = response.getJSONObject("pay_merchant");
                // A status other than ok shows the server's reason behind an OK button that does
                // nothing.
                if (!result.getString("status").equals("ok")) {
                    alertDialog.setMessage("" + result.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    //fetch the selected amount as a whole number
                    if (amountSpinner.getSelectedItemPosition() >= 0) {
                        // selectedAmount is recomputed from the spinner as it is when the reply
                        // arrives, the same way as in the confirm handler.
                        selectedAmount = amounts.get(amountSpinner.getSelectedItemPosition()).getTimestamp().toString();
                        double amountValue = Double.valueOf(selectedAmount);
                        Integer wholeAmount = (int) amountValue;
                        selectedAmount = wholeAmount.toString();
                    }
                    // A missing operation_code throws JSONException and ends in the
                    // connection-error dialog instead of the success message.
                    operationCode = result.getString("operation_code");
                    alertDialog.setMessage(com.brasavex.AppUtils.formatAmount(selectedAmount) + " USD was transferred from your Simba account to " + merchantName + ". TR: " + operationCode + ". Call Center : 1234");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After a successful payment the user returns to the root screen only
                            // after acknowledging the message.
                            activity.resetToRoot();
                        }
                    });
                    alertDialog.show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                com.brasavex.AppUtils.showConnectionError(alertDialog);
            }
            // Reached after every branch because JSONException is caught, so the progress dialog
            // always closes once the reply is handled.
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The varargs array from execute is passed on as is, keeping the parameter list at
            // index 0.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog ignores outside touches and back, so the user waits for the reply.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Sends cancel_payment and reports the result; on ok it also returns to the root screen.
     */
    public class CancelPaymentTask extends AsyncTask {

        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        protected JSONObject sendRequest(Object... params) {
            JSONObject json = null;
            try {
                json = com.brasavex.HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        protected void handleResponse(JSONObject response) {
            if (response == null) response = new JSONObject();
            try {
                // A missing cancel_payment key, including the null-reply case above, goes to the
                // connection-error dialog.
                JSONObject result = response.getJSONObject("cancel_payment");
                if (!result.getString("status").equals("ok")) {
                    alertDialog.setMessage("" + result.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    // selectedAmount here is the value set by the cancel click that started this
                    // task.
                    alertDialog.setMessage("Transfer of " + com.brasavex.AppUtils.formatAmount(selectedAmount) + " USD  to " + merchantName + " was canceled. Call Center : 1234");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.resetToRoot();
                        }
                    });
                    alertDialog.show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                com.brasavex.AppUtils.showConnectionError(alertDialog);
            }
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            // Its own loading text tells a pending cancellation apart from an approval.
            progressDialog.setMessage("Cancel in progress ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
