/*
 * Lets the user pick a phone number (their own, one typed in, or one picked from contacts) and
 * sends it to the server as either a mobile top-up request or a bill query. The choice depends on
 * the category read from the fragment arguments. RechargeTask posts the form off the UI thread,
 * and its handleResponse parses the reply on the UI thread and opens the next page through the
 * hosting activity's openPage. State is handed from the request to the reply through fields:
 * queryBill sets phoneNumber and isPostpaid, and the top-up reply reads otherNumberText to decide
 * which number it was for. A successful top-up reply also resets the static planNames list.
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
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileRechargeFragment extends Fragment {
    ImageButton myNumberButton;
    ImageButton otherNumberButton;
    Button nextButton;
    ImageButton pickContactButton;
    EditText otherNumberText;
    private LinearLayout numberLayout;

    /**
     * Static, so it outlives any one fragment instance; a top-up reply with status "ok" replaces
     * it with a fresh empty list.
     */
    public static List<String> planNames;

    private View rootView;

    private tabActivity activity;
    /**
     * -2 marks that the arguments have not been read yet; -1 is the fallback when the "position"
     * argument is missing, and the value is passed on to openPage when the next page opens.
     */
    private int position = -2;
    /**
     * Read from the "categorie" argument with default 1: 1 sends top-up requests, 2 sends bill
     * queries, and with 3 neither number button sends anything.
     */
    private int category;

    /**
     * Set by queryBill before the request and read by handleResponse, so the reply is parsed with
     * the same key set that the request chose.
     */
    private boolean isPostpaid;
    /**
     * The number as queryBill received it, not stripped of its country code, and later forwarded
     * to the bill page.
     */
    private String phoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // Checking the sentinel means the arguments are read only the first time; if the view is
        // rebuilt on the same instance, the stored position and category are kept.
        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
            category = getArguments().getInt("categorie", 1);
        }


        rootView = inflater.inflate(R.layout.activity_mobile_recharge2, container, false);
        myNumberButton = (ImageButton) rootView.findViewById(R.id.myNumber);
        otherNumberButton = (ImageButton) rootView.findViewById(R.id.otherNumber);
        nextButton = (Button) rootView.findViewById(R.id.next);
        pickContactButton = (ImageButton) rootView.findViewById(R.id.pickANumber);
        otherNumberText = (EditText) rootView.findViewById(R.id.otherNumberText);
        numberLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);

        // Category 3 hides the whole number row, while the other categories hide only the
        // typed-number controls until the "other number" button reveals them.
        if (category == 3) {
            numberLayout.setVisibility(View.GONE);
        } else {
            pickContactButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            otherNumberText.setVisibility(View.INVISIBLE);
        }

        myNumberButton.setOnClickListener(new View.OnClickListener() { // C'est mon TELEPHONE !!!!
            @Override
            public void onClick(View view) {
                // Top-up for the user's own login: dest_number is the login itself.
                if (category == 1) {
                    String login = AppUtils.getLogin(activity.getApplicationContext());
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


                    params.add(new BasicNameValuePair("command", "start_mobile_topup"));
                    params.add(new BasicNameValuePair("login", login + ""));
                    params.add(new BasicNameValuePair("pin", AppUtils.pin + ""));
                    params.add(new BasicNameValuePair("dest_number", login));


                    // The signed string is login + pin + destination, and here the destination is
                    // the login again, so it reads login + pin + login.
                    params.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin + login, activity.getApplicationContext()) + ""));
                    // The reply handler takes an empty field for the own number.
                    otherNumberText.setText("");

                    new RechargeTask().execute(params);
                } else if (category == 2) {
                    // Category 2 sends the bill query for the user's own login through the same
                    // path as a typed number.
                    String login = AppUtils.getLogin(activity.getApplicationContext());
                    queryBill(login);
                }
            }
        });

        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reveals the entry controls; nothing is sent until the next button is
                // pressed.
                pickContactButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                otherNumberText.setVisibility(View.VISIBLE);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                // An empty field stops here with a message; the OK button's listener does nothing,
                // so pressing it just closes the dialog.
                if (otherNumberText.getText().toString().equalsIgnoreCase("")) {
                    alertDialog.setMessage("Please fill all the required fields. Call center: 1552");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                } else if (category == 1) {
                    String login = AppUtils.getLogin(activity.getApplicationContext());
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


                    params.add(new BasicNameValuePair("command", "start_mobile_topup"));
                    params.add(new BasicNameValuePair("login", login + ""));
                    params.add(new BasicNameValuePair("pin", AppUtils.pin + ""));

                    Log.e("AWS", "dest_number : " + otherNumberText.getText().toString());
                    params.add(new BasicNameValuePair("dest_number", otherNumberText.getText().toString()));

                    // The typed number is signed in the same place as dest_number, so the checksum
                    // covers exactly the destination that is sent.
                    params.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin + otherNumberText.getText().toString(), activity.getApplicationContext()) + ""));

                    new RechargeTask().execute(params);

                } else if (category == 2) {

                    queryBill(otherNumberText.getText().toString());
                }
            }
        });

        pickContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is written with commit(), which is synchronous, so it is stored before
                // the contact picker takes the foreground.
                SharedPreferences prefs = activity.getSharedPreferences("com.bralevel.simba", Activity.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("pausetimeignore", true);
                prefsEditor.commit();

                // Request code 1 here must match the check in onActivityResult, or the picked
                // number is ignored.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                contactPickerIntent.setType(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactPickerIntent, 1);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code leaves the typed number unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER };
            // Only the number column is requested, and only the first row of the result is read.
            Cursor c = activity.getContentResolver().query(contactData, PROJECTION, null, null, null);
            c.moveToFirst();
            int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phone = c.getString(column);
            c.close();
            // Keeps digits only; for example "00 33 6-12" becomes "0033612" here and then "33612"
            // after the "00" check below.
            phone = phone.replaceAll("[^0-9]", "");
            // drop a leading international "00" prefix
            if (phone.startsWith("00")) {
                phone = phone.substring(2);
            }
            otherNumberText.setText(phone);
        }
    }


    /**
     * Builds the bill-query form for one number and starts RechargeTask with it; the number and
     * the isPostpaid flag are kept in fields for the reply handler.
     */
    private void queryBill(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        String login = AppUtils.getLogin(activity.getApplicationContext());
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "cashunited"));
        // The sent number goes through stripCountryCode, while isPostpaid is decided from the
        // normalizePhone form of the same input.
        params.add(new BasicNameValuePair("PhoneNumber", AppUtils.stripCountryCode(phoneNumber)));
        // The flag chooses the CategoryID, ProductID and service values sent here, and later which
        // reply keys handleResponse reads.
        isPostpaid = AppUtils.isExcludedPrefix(AppUtils.normalizePhone(phoneNumber));
        if (isPostpaid) {
            params.add(new BasicNameValuePair("CategoryID", "4"));
            params.add(new BasicNameValuePair("ProductID", "10"));
            params.add(new BasicNameValuePair("service", "alfa_get_mobile_bill_payment"));
            params.add(new BasicNameValuePair("contract_balance", ""));
        } else {
            params.add(new BasicNameValuePair("CategoryID", "8"));
            params.add(new BasicNameValuePair("ProductID", "12"));
            params.add(new BasicNameValuePair("service", "touch_get_mobile_bill_payment"));
            params.add(new BasicNameValuePair("contract_balance", ""));
        }
        // These fields are sent blank, so the form always carries the same field names whichever
        // branch was taken.
        params.add(new BasicNameValuePair("Amount", ""));
        params.add(new BasicNameValuePair("TransactionID", ""));
        params.add(new BasicNameValuePair("contract_number", ""));
        params.add(new BasicNameValuePair("Action", ""));
        params.add(new BasicNameValuePair("last_invoice_number", ""));


        params.add(new BasicNameValuePair("id_primary_account_number", ""));
        params.add(new BasicNameValuePair("id_account_balance", ""));
        params.add(new BasicNameValuePair("UserName", ""));


        params.add(new BasicNameValuePair("login", login + ""));
        params.add(new BasicNameValuePair("pin", AppUtils.pin + ""));

        // The checksum signs login + pin + login even when the queried number is a different one.
        params.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin + login, activity.getApplicationContext()) + ""));

        new RechargeTask().execute(params);
    }

    /**
     * Uses the raw AsyncTask type: params[0] must be the ArrayList of form pairs, and the result
     * is cast back to JSONObject in onPostExecute. Both dialogs are built when the task object is
     * created, which happens in click handlers after onCreateView has set activity.
     */
    public class RechargeTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        @Override
        protected JSONObject doInBackground(Object[] params) {
            JSONObject jsonobj = null;
            try {
                // Any exception, whether network or parse, is printed and turned into a null
                // result, which handleResponse reports as a connection error.
                jsonobj = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonobj;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Any key event on the progress dialog cancels the task; after cancel(true) the empty
            // onCancelled runs instead of onPostExecute, so no page opens and no message is shown.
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
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object resultObj) {
            handleResponse((JSONObject) resultObj);
        }

        /**
         * Parses the server reply for the current category and opens the matching next page. For
         * category 3 no branch runs, and only the progress dialog is dismissed.
         */
        protected void handleResponse(JSONObject jo) {
            if (jo == null) {
                // This early return dismisses the progress dialog itself, because it skips the
                // dismiss call at the end.
                progressDialog.dismiss();
                AppUtils.showConnectionError(alertDialog);
                return;
            }
            Log.e("AWS", "jsooonnnn: " + jo.toString());
            String status = "";
            if (category == 1) {
                try {
                    // Replaced before parsing starts, so a reply that fails partway still leaves
                    // an empty list here.
                    planNames = new ArrayList<>();
                    ArrayList<TransactionGroup> mobRechplans = new ArrayList<>();
                    JSONObject jsonobject = jo.getJSONObject("start_mobile_topup");
                    status = jsonobject.getString("status");
                    // Any status other than "ok" (case ignored) opens nothing and shows no
                    // message; only the dismiss at the end runs.
                    if (status.equalsIgnoreCase("ok")) {
                        // Each plan becomes one TransactionGroup holding one RechargeProduct per
                        // amount; for example, 2 plans with 3 amounts each give 2 groups of 3
                        // entries.
                        JSONArray plans = jsonobject.getJSONArray("plans");
                        for (int i = 0; i < plans.length(); i++) {
                            TransactionGroup planEntry = new TransactionGroup();
                            JSONObject planObj = plans.getJSONObject(i);
                            String planName = planObj.getString("name");
                            planEntry.setName(planName);
                            JSONArray amounts = planObj.getJSONArray("amounts");
                            for (int j = 0; j < amounts.length(); j++) {
                                JSONObject amountObj = amounts.getJSONObject(j);
                                RechargeProduct rechargeProduct = new RechargeProduct();
                                rechargeProduct.setValue(amountObj.getString("value"));
                                rechargeProduct.setCurrency(amountObj.getString("currency"));
                                rechargeProduct.setValidity(amountObj.getString("validity"));
                                planEntry.getEntries().add(rechargeProduct);
                            }
                            mobRechplans.add(planEntry);
                        }

                        Bundle b = new Bundle();
                        b.putSerializable("mobRechplans", mobRechplans);
                        b.putString("provider", jsonobject.getString("provider"));
                        // An empty field means the own-number button was used, since that button
                        // clears the field before sending, so the login is put in its place.
                        String usernumber = otherNumberText.getText().toString();

                        if (usernumber.equalsIgnoreCase("")) {
                            usernumber = AppUtils.getLogin(activity.getApplicationContext());
                            Log.e("AWS", " mobile recharge params 1: " + usernumber);
                        } else {
                            Log.e("AWS", " mobile recharge params 2: " + usernumber);
                        }
                        // Cleared after it is read, so this number does not carry over into the
                        // reply of a later own-number request.
                        otherNumberText.setText("");
                        b.putString("othernumber", usernumber);
                        activity.openPage(position, MobileRechargePlan.class.getCanonicalName(), b);


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showConnectionError(alertDialog);
                }
            } else if (category == 2) {
                try {
                    String lastInvoiceNumber, gsmStatus, contractName, contractBalance,
                            contractNumber, description, lastInvoiceDate, commission, code, primaryAccountNumber;
                    JSONObject jsonobject = jo.getJSONObject("cashunited");
                    status = jsonobject.getString("status");
                    // The bill service reports success as the string "200", unlike the top-up
                    // reply's "ok".
                    if (status.equalsIgnoreCase("200")) {

                        // A postpaid reply uses the "id_" keys; the fields that only the other
                        // reply type has are set to empty strings.
                        if (isPostpaid) {
                            primaryAccountNumber = jsonobject.getString("id_primary_account_number");
                            lastInvoiceNumber = "";
                            gsmStatus = "";
                            contractName = "";
                            contractNumber = "";
                            contractBalance = jsonobject.getString("id_account_balance");
                            // Commission is optional in both reply types and defaults to "0" when
                            // absent; every other key is required, and a missing one throws.
                            commission = jsonobject.has("commission") ? jsonobject.getString("commission") : "0";
                            description = jsonobject.getString("description");
                            lastInvoiceDate = jsonobject.getString("id_invoice_date");
                            // Keeps only the text before the last "T", so an ISO date-time string
                            // keeps just its date part.
                            if (lastInvoiceDate.contains("T")){
                                int indexOfT = lastInvoiceDate.lastIndexOf("T");
                                lastInvoiceDate = lastInvoiceDate.substring(0,indexOfT);
                            }
                            code = jsonobject.getString("code");
                        } else {
                            primaryAccountNumber = "";
                            lastInvoiceNumber = jsonobject.getString("last_invoice_number");
                            gsmStatus = jsonobject.getString("gsm_status");
                            contractName = jsonobject.getString("contract_name");
                            contractBalance = jsonobject.getString("contract_balance");
                            commission = jsonobject.has("commission") ? jsonobject.getString("commission") : "0";
                            description = jsonobject.getString("description");
                            lastInvoiceDate = jsonobject.getString("last_invoice_date");
                            contractNumber = jsonobject.getString("contract_number");
                            code = jsonobject.getString("code");

                        }
                        Log.e("AWS", "DELETE NOW : " + contractBalance);

                        // Both branches fill every key, with blanks where a value does not apply,
                        // so the bill page always finds the same set of keys.
                        Bundle b = new Bundle();
                        b.putString("lastInvoiceNumber", lastInvoiceNumber);
                        b.putString("gsmStatus", gsmStatus);
                        b.putString("contractName", contractName);
                        b.putString("contractBalance", contractBalance);
                        b.putString("description", description);
                        b.putString("last_invoice_date", lastInvoiceDate);
                        b.putString("contract_number", contractNumber);
                        b.putString("code", code);
                        b.putString("phone_number", phoneNumber);
                        b.putString("commission", commission);
                        b.putString("id_primary_account_number", primaryAccountNumber);
                        Log.e("AWS", "jsooonnnn2 : " + b.toString());

                        activity.openPage(position, PostPaidBillFragment.class.getCanonicalName(), b);

                    } else {
                        // A failed query shows the server's own description in a dialog and stays
                        // on this page.
                        alertDialog.setMessage(jsonobject.getString("description"));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showConnectionError(alertDialog);
                }
            }

            // Reached after every category path except a null reply, which returned earlier.
            progressDialog.dismiss();

        }
    }


}
