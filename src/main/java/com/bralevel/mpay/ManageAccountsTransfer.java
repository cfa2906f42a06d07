/*
 * Shows the user's balances for one currency and lets them move an amount between the Simba
 * account and a Current bank account with a signed form POST. onCreateView reads the currency and
 * balance strings from the fragment arguments and fills the balance views. It also wires two
 * buttons; each parses the typed amount into cents, asks for confirmation, then starts
 * TransferTask (command transfer) or ReverseTransferTask (command reverse_transfer). Each task
 * shows a blocking progress dialog, posts the parameter list off the UI thread, then reads the
 * object named after its command and shows either the server's reason or a success message with
 * the transaction id. A click writes amountText, pin, currency and amountCents, and the task later
 * reads amountCents for its message.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountsTransfer extends Fragment {
    private View rootView;
    private tabActivity activity;
    /**
     * Written by each button click and read again by the tasks when the reply arrives, so the
     * success message shows the amount of the latest click.
     */
    String amountText, pin, currency;
    int amountCents;
    TextView usdBalanceView, simbaBalanceView;
    private int position = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // The value -2 marks that the arguments have not been read yet, so position is taken from
        // them only on the first onCreateView; -1 is the fallback when the key is absent.
        if (position == -2) {
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
            }
        }
        rootView = inflater.inflate(R.layout.activity_manage_accounts_transfer, container, false);
        final EditText amountField = (EditText) rootView.findViewById(R.id.SendAmount);
        final EditText pinField = (EditText) rootView.findViewById(R.id.SendPin);
        usdBalanceView = (TextView) rootView.findViewById(R.id.CurrentBalanceUSD);
        simbaBalanceView = (TextView) rootView.findViewById(R.id.CurrentBalance);
        String balanceSimba;
        String balanceUSD;
        // The arguments are expected to carry currency, balanceSimba and, depending on the
        // currency, balanceUSD or balanceLBP; the branch below reads them without further checks.
        if (getArguments() != null) {
            currency = getArguments().getString("currency");
        }
        TextView currentType = (TextView) rootView.findViewById(R.id.CurrentBnkAcct);
        TextView transferCurrentBalance = (TextView) rootView.findViewById(R.id.transferCurrentBkAcnt);

        //Set balances
        if (currency.equals("USD")) {
            currentType.setText("Current USD");

            // For USD both views show USD; the Simba balance goes to simbaBalanceView and the
            // Current USD balance to usdBalanceView.
            balanceSimba = getArguments().getString("balanceSimba");
            balanceUSD = getArguments().getString("balanceUSD");

            usdBalanceView.setText("USD " + com.brasavex.AppUtils.formatAmount(balanceUSD));
            simbaBalanceView.setText("USD " + com.brasavex.AppUtils.formatAmount(balanceSimba));
        } else { //LBP
            currentType.setText("Current LBP");
            transferCurrentBalance.setText("Current LBP balance");

            balanceSimba = getArguments().getString("balanceSimba");
            String balanceLBP = getArguments().getString("balanceLBP");

            usdBalanceView.setText("LBP " + com.brasavex.AppUtils.formatAmount(balanceLBP));
            simbaBalanceView.setText("USD " + com.brasavex.AppUtils.formatAmount(balanceSimba));
        }

        // One dialog serves both buttons' missing-field warning; each use sets its message and OK
        // button again before showing it.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        Button askSimbaToCurrent = (Button) rootView.findViewById(R.id.bAskSimbaToCurrent);
        askSimbaToCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pinField.getText().toString();
                amountText = amountField.getText().toString();
                // A lone dot counts as empty, because Double.parseDouble would throw on it.
                if (amountText.equals(".")) amountText = "";
                Double d;
                // amount is sent in cents
                if (amountText != null && !amountText.equals("")) {
                    d = Double.parseDouble(amountText);
                    // BigDecimal.valueOf works from the double's shortest decimal text, so 0.29
                    // moves to exactly 29.0, whereas 0.29 * 100 as a double is 28.999999999999996.
                    // intValue then drops any remaining fraction, so 12.345 becomes 1234 cents.
                    d = BigDecimal.valueOf(d).movePointRight(2).doubleValue();
                    amountCents = d.intValue();

                } else {
                    amountCents = 0;
                }
                // Only emptiness is checked here; the parsed cents value goes to the server as is.
                if (!amountText.equals("") && !pin.equals("")) {
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage("Confirm sending USD " + com.brasavex.AppUtils.formatAmount(amountCents + "") + " to your Current Bank account ?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The login is read when OK is pressed, not when the screen is
                                    // built.
                                    final String login = com.brasavex.AppUtils.getLogin(activity.getApplicationContext());
                                    final ArrayList<NameValuePair> postParametersToSend = new ArrayList<NameValuePair>();
                                    postParametersToSend.add(new BasicNameValuePair("command", "transfer"));
                                    postParametersToSend.add(new BasicNameValuePair("login", login + ""));
                                    postParametersToSend.add(new BasicNameValuePair("pin", pin + ""));
                                    postParametersToSend.add(new BasicNameValuePair("pay_to", currency + ""));
                                    postParametersToSend.add(new BasicNameValuePair("amount", amountCents + ""));
                                    // The checksum input is login, PIN, currency and cents joined
                                    // with no separator, e.g. login u1, PIN 9999, USD and 1500
                                    // give u19999USD1500; the same four values are sent as
                                    // separate fields, so both must change together.
                                    postParametersToSend.add(new BasicNameValuePair("checksum", com.brasavex.AppUtils.buildSignature(login + pin + currency + amountCents, activity.getApplicationContext()) + ""));
                                    // A fresh task is created per confirmation because an
                                    // AsyncTask instance can only be executed once.
                                    new TransferTask().execute(postParametersToSend);
                                }
                            }).create().show();
                } else {
                    alertDialog.setMessage("Please fill all the required fields");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        Button askCurrentToSimba = (Button) rootView.findViewById(R.id.bAskCurrentToSimba);
        askCurrentToSimba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin = pinField.getText().toString();
                amountText = amountField.getText().toString();
                if (amountText.equals(".")) amountText = "";
                Double d;
                // amount is sent in cents
                if (amountText != null && !amountText.equals("")) {
                    d = Double.parseDouble(amountText);
                    d = BigDecimal.valueOf(d).movePointRight(2).doubleValue();
                    amountCents = d.intValue();
                } else {
                    amountCents = 0;
                }
                if (!amountText.equals("") && !pin.equals("")) {
                    new android.app.AlertDialog.Builder(activity)
                            .setMessage("Confirm sending USD " + com.brasavex.AppUtils.formatAmount(amountCents + "") + " from Current " + currency + " to Simba ?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    final String login = com.brasavex.AppUtils.getLogin(activity.getApplicationContext());
                                    final ArrayList<NameValuePair> postParametersToSend = new ArrayList<NameValuePair>();
                                    // Mirrors the other button, but sends reverse_transfer with
                                    // the currency as pay_from instead of pay_to; the checksum
                                    // input is built the same way.
                                    postParametersToSend.add(new BasicNameValuePair("command", "reverse_transfer"));
                                    postParametersToSend.add(new BasicNameValuePair("login", login + ""));
                                    postParametersToSend.add(new BasicNameValuePair("pin", pin + ""));
                                    postParametersToSend.add(new BasicNameValuePair("pay_from", currency + ""));
                                    postParametersToSend.add(new BasicNameValuePair("amount", amountCents + ""));
                                    postParametersToSend.add(new BasicNameValuePair("checksum", com.brasavex.AppUtils.buildSignature(login + pin + currency + amountCents, activity.getApplicationContext()) + ""));
                                    new ReverseTransferTask().execute(postParametersToSend);
                                }
                            }).create().show();
                } else {
                    alertDialog.setMessage("Please fill all the required fields");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        return rootView;
    }

    /**
     * Runs one transfer request: onPreExecute shows the progress dialog on the UI thread,
     * doInBackground posts on a worker thread, and onPostExecute handles the reply back on the UI
     * thread.
     */
    public class TransferTask extends AsyncTask {

        /**
         * Both dialogs are built when the task is constructed, which needs activity; onCreateView
         * sets it before any click can create a task.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        protected JSONObject sendRequest(Object... params) {
            JSONObject json = null;
            try {
                // params[0] is the list handed to execute; any exception is printed and leaves the
                // result null.
                json = com.brasavex.HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        protected void handleResponse(JSONObject response) {
            // A null reply becomes an empty object, so the lookup below throws JSONException and
            // the connection-error dialog is shown instead.
            if (response == null) response = new JSONObject();
            try {
                JSONObject jObject = response.getJSONObject("transfer");
                // A status other than ok shows the server's reason with an OK button that does
                // nothing; a missing status or reason key also ends in the connection-error
                // dialog.
                if (!jObject.getString("status").equals("ok")) {

                    alertDialog.setMessage("" + jObject.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();

                } else {
                    String transactionID = jObject.getString("transaction_id");
                    // amountCents is read when the reply arrives, from the fragment field set by
                    // the click.
                    alertDialog.setMessage("USD " + com.brasavex.AppUtils.formatAmount(amountCents + "") + " was transferred from Simba to Current usd. TR: " + transactionID + ". Call Center : 1234");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen is left only after the user acknowledges the success
                            // message.
                            activity.goBackOneLevel();
                            activity.hideKeyboard();
                        }
                    });
                    alertDialog.show();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                com.brasavex.AppUtils.showConnectionError(alertDialog);
            }

            // Reached after every branch above because JSONException is caught, so the progress
            // dialog closes on success, refusal and connection error alike.
            progressDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The varargs array from execute is passed on unchanged, which keeps the parameter
            // list at index 0 for sendRequest.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            // Neither a touch outside nor back closes the dialog, so the user waits for the reply.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Same flow as TransferTask, but reads the reverse_transfer object and reports the
     * Current-to-Simba direction.
     */
    public class ReverseTransferTask extends AsyncTask {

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
                // A null reply was replaced by an empty object above, so a missing
                // reverse_transfer key lands in the JSONException handler.
                JSONObject jObject = response.getJSONObject("reverse_transfer");
                if (!jObject.getString("status").equals("ok")) {

                    alertDialog.setMessage("" + jObject.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();

                } else {
                    String transactionID = jObject.getString("transaction_id");
                    alertDialog.setMessage("USD " + com.brasavex.AppUtils.formatAmount(amountCents + "") + " was transferred from Current to Simba usd. TR: " + transactionID + ". Call Center : 1234");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.goBackOneLevel();
                            activity.hideKeyboard();
                        }
                    });
                    alertDialog.show();
                }


            } catch (JSONException e1) {
                e1.printStackTrace();
                com.brasavex.AppUtils.showConnectionError(alertDialog);
            }

            // Runs whether the JSON was read or not, so the progress dialog never stays up after a
            // parsed or failed reply.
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
            progressDialog.setMessage("Loading ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
