/*
 * Wallet screen that sends money, shows the balance and loads recent transactions by posting form
 * fields through HttpRequests.postFormJsonObject. Each request carries a command name, the login,
 * a PIN and a checksum from AppUtils.buildSignature over the concatenated parameter values. Each
 * one runs in an AsyncTask inner class whose onPostExecute reads a JSON reply keyed by the command
 * name and expects its status to be "ok". The view, the host tabActivity and the form fields are
 * set in onCreateView and are used later by the tasks, onActivityResult and onResume, so all of
 * them assume the view exists. Static fields keep state across fragment instances: the last
 * balance in cents, the last parsed history and a one-shot refresh request.
 */
package com.bralevel.mpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsFragment extends android.support.v4.app.Fragment {
    /**
     * One-shot flag: if it is true when the view is created, it is cleared and a single balance
     * fetch starts, so each time it is set triggers one refresh.
     */
    public static boolean refreshPending = false;
    /**
     * Set together with pickedNumber by onActivityResult and consumed by onResume, which Android
     * calls after onActivityResult when returning from the contact picker.
     */
    boolean hasPickedContact = false;
    String pickedNumber = "";
    /**
     * Last balance in whole cents parsed from a balance reply; PayTask subtracts the sent amount
     * from it to build its success message.
     */
    public static int balance = 0;
    ImageButton contactsButton;
    Button sendButton;
    Button askForMoneyButton;
    Button inviteButton;
    Button historyButton;
    /**
     * Replaced by a new list each time a history reply is parsed, and filled before the history
     * page is opened.
     */
    public static List<Transaction> transactions;

    private tabActivity activity;
    private View view;
    private EditText destNumberField, amountField, pinField, msgField;
    String destNumber;
    /**
     * Amount in cents set on each Send tap and read again by PayTask when the reply arrives.
     */
    int amountCents;
    String note;

    /**
     * Sentinel -2 means the page position has not been read yet.
     */
    private int position = -2;
    /**
     * Requests the last 20 transactions with the cached AppUtils.pin, not the PIN field. The count
     * "20" is both the number field and the last part of the checksum input, so the two must
     * change together.
     */
    private void loadHistory() {
        Log.e("AWS", "GoToTransactions is called");
        activity.hideKeyboard();
        destNumber = destNumberField.getText().toString();
        String login = AppUtils.getLogin(activity.getApplicationContext());
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("command", "history"));
        nameValuePairs.add(new BasicNameValuePair("login", login+""));
        nameValuePairs.add(new BasicNameValuePair("pin", AppUtils.pin+""));
        nameValuePairs.add(new BasicNameValuePair("number", "20" + ""));
        // Checksum input is login, PIN and count joined in field order; login "u1" with PIN "1234"
        // gives "u1123420".
        nameValuePairs.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin +"20",activity.getApplicationContext()) + ""));
        HistoryTask historyTask = new HistoryTask();
        historyTask.execute(nameValuePairs);
    }

    /**
     * Shows a placeholder at once, which BalanceTask replaces when a good reply arrives. A failure
     * to start the task is only printed, and the placeholder stays.
     */
    public void refreshBalance() {
        ((TextView) view.findViewById(R.id.txtBalance)).setText("USD --.--");
        try {
            BalanceTask balanceTask = new BalanceTask();
            balanceTask.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // The position is read only once, defaulting to -1 when the arguments lack it, so later
        // view creations keep the first value.
        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        view = inflater.inflate(R.layout.activity_my_wallet, container, false);

        destNumberField = (EditText)view.findViewById(R.id.SendDestNumber);
        amountField = (EditText)view.findViewById(R.id.SendAmount);
        pinField = (EditText)view.findViewById(R.id.SendPin);
        msgField = (EditText)view.findViewById(R.id.SendMsg);

        // One alert is shared by every Send tap for the missing-field message.
        final AlertDialog alert = new AlertDialog.Builder(activity).create();

        contactsButton = (ImageButton) view.findViewById(R.id.bctct);
        contactsButton.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.hideKeyboard();

                        // commit() saves synchronously, so the flag is stored before the picker
                        // starts and this activity pauses.
                        SharedPreferences prefs = activity.getSharedPreferences(
                                "com.bralevel.simba", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pausetimeignore", true);
                        editor.commit();
                        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
                        // Request code 1 is the only code onActivityResult handles; the chosen
                        // phone row comes back as a content URI.
                        startActivityForResult(pickContactIntent, 1);
                    }
                }
                );

        sendButton = (Button) view.findViewById(R.id.bsendMoney);
        sendButton.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.hideKeyboard();
                        destNumber = destNumberField.getText().toString();
                        if (amountField.getText().toString().equals("") || amountField.getText().toString().equals(".")){
                            amountCents = 0;
                        }
                        else {
                            // Two decimal places become whole cents by scaling by 100 and
                            // truncating toward zero. For example, "12.345" gives 1234. A lone
                            // decimal point counts as an empty field.
                            Double cents = BigDecimal.valueOf(java.lang.Double.parseDouble(amountField.getText().toString())).movePointRight(2).doubleValue();
                            amountCents = cents.intValue();

                        }
                        note = msgField.getText().toString();
                        // amountCents written as text always has at least one digit, so only an
                        // empty destination or PIN shows this message, and an empty amount goes on
                        // as 0.
                        if(destNumber.equals("") || (amountCents+"").equals("") || pinField.getText().toString().equals("")) {
                            alert.setMessage("Please fill all the required fields");
                            alert.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                            return;
                        }
                        // Normalized after validation, so the confirmation text, the pay_to field
                        // and the checksum all use the normalized number.
                        destNumber = AppUtils.normalizePhone(destNumber);
                        new AlertDialog.Builder(activity)
                                .setMessage("Confirm sending USD "+ AppUtils.formatAmount(amountCents + "")+ " to "+destNumber+" ?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // Nothing is sent until the user confirms. The request is
                                    // built here, so the PIN field is read at the moment of
                                    // confirmation.
                                    public void onClick(DialogInterface dialog, int which) {
                                        String login = AppUtils.getLogin(activity.getApplicationContext());

                                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                        nameValuePairs.add(new BasicNameValuePair("command", "pay"));
                                        nameValuePairs.add(new BasicNameValuePair("login", login+""));
                                        nameValuePairs.add(new BasicNameValuePair("pin", pinField.getText().toString()+""));
                                        nameValuePairs.add(new BasicNameValuePair("pay_to", destNumber + ""));
                                        nameValuePairs.add(new BasicNameValuePair("amount", amountCents + ""));
                                        nameValuePairs.add(new BasicNameValuePair("note", note+""));
                                        nameValuePairs.add(new BasicNameValuePair("currency", "usd"));
                                        // Checksum input joins login, PIN, destination, cents, the
                                        // URL-encoded note after the replace call, and "usd", in
                                        // that order; it must use the same values as the fields
                                        // above.
                                        nameValuePairs.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + pinField.getText().toString()+ destNumber + amountCents+ AppUtils.urlEncode(note).replace("/[!'()*]/g", "escape")+"usd",activity.getApplicationContext()) + ""));
                                        PayTask payTask = new PayTask();
                                        payTask.execute(nameValuePairs);
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                );


        // Checked after the view is inflated, because refreshBalance and BalanceTask write into
        // txtBalance inside this view.
        if (refreshPending) {
            refreshPending = false;
            refreshBalance();
        }

        askForMoneyButton = (Button) view.findViewById(R.id.bMyWalletAskForMoney);
        askForMoneyButton.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.hideKeyboard();
                        // Disabled before the page opens, so further taps do nothing while it is
                        // opening.
                        askForMoneyButton.setEnabled(false);
                        Bundle data = new Bundle();
                        activity.openPage(position, Ask_for_Money.class.getCanonicalName(), data);
                    }
                }
                );

        inviteButton = (Button) view.findViewById(R.id.bInviteAFriend);
        inviteButton.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.hideKeyboard();
                        // Disabled for the same reason as the ask-for-money button.
                        inviteButton.setEnabled(false);
                        Bundle data = new Bundle();
                        activity.openPage(position, Invite_friend.class.getCanonicalName(), data);
                    }
                }
                );

        historyButton = (Button) view.findViewById(R.id.bLastTransactions);
        historyButton.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        loadHistory();
                    }
                }
                );

        return view;
    }

/**
 * Returns the shared static list, which stays null until a history reply is first handled.
 */
public  List<Transaction> getTransactions() {
        return transactions;
}

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only request code 1, the contact picker, is handled; any other code or a cancelled pick
        // changes nothing.
        switch (reqCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    // The query asks only for the NUMBER column of the picked row, and moveToFirst
                    // puts the cursor on that row before it is read.
                    Cursor c = activity.getContentResolver().query(contactData, projection, null, null, null);
                    c.moveToFirst();

                    // Retrieve the phone number from the NUMBER column
                    int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = c.getString(column);
                    c.close();
                    EditText destText = (EditText) view.findViewById(R.id.SendDestNumber);
                    // The raw number is shown at once, and onResume then overwrites it with the
                    // cleaned pickedNumber.
                    destText.setText(number);

                    hasPickedContact = true;
                    // Only digits are kept, then a leading "00" prefix is dropped: "+00 31-6 1234"
                    // becomes "003161234" and then "3161234". A single leading 0 is kept.
                    pickedNumber = number.replaceAll("[^0-9]", "");
                    if (pickedNumber.startsWith("00")) pickedNumber = pickedNumber.substring(2);
                }
        }

    }


    /**
     * Posts the prepared fields on a background thread, then on the UI thread turns the reply into
     * Transaction objects and opens the history page. Its dialogs are built when the task is
     * created, using the activity as it is at that moment.
     */
    public class HistoryTask extends AsyncTask{
        ProgressDialog progress = new ProgressDialog(activity);
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        @Override
        protected Object doInBackground(Object[] params) {
            JSONObject result = null;
            try {
                ArrayList<NameValuePair>  data = (ArrayList<NameValuePair>) params[0];
                result = HttpRequests.postFormJsonObject(data );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Empty: after cancel, AsyncTask skips onPostExecute, so showHistory and its dismiss do
         * not run, and the key listener closes the dialog itself.
         */
        protected void onCancelled() {

        }
        @Override
        protected void onPreExecute(){
            progress.setCanceledOnTouchOutside(false);
            progress.setMessage("Loading ....");
            // Any key event, not only Back, cancels the request and closes the dialog; returning
            // true consumes the key.
            progress.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    cancel(true);
                    progress.dismiss();
                    return true;
                }
            });
            progress.show();
        }
        @Override
        protected void onPostExecute(Object res) {
            showHistory((JSONObject)res);
        }
        protected void showHistory (JSONObject res) {
            // A null reply becomes an empty object, so getJSONObject("history") throws and the
            // catch shows the connection error.
            if (res == null) res = new JSONObject();
            try {
                // Reset before parsing, so an error reply leaves the shared list empty and a parse
                // error leaves it partly filled.
                transactions = new ArrayList<>();
                JSONObject retJSON = res.getJSONObject("history");
                if (!retJSON.getString("status").equals("ok")) {
                    alert.setMessage(""+ retJSON.getString("reason"));
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
                else {
                    Log.e("AWS","results 3 ");
                    JSONArray jsonArray = retJSON.getJSONArray("records");
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject record = jsonArray.getJSONObject(i);
                        JSONArray recordKeys = record.names();
                        // Only the first two key names of a record are compared, so its kind key
                        // must be one of them. The payment and Correction checks are independent
                        // of each other.
                        if (recordKeys.getString(0).equals("payment") || recordKeys.getString(1).equals("payment")) {
                            JSONObject details = record.getJSONObject("payment");
                            Transaction transact = new Transaction();
                            // creating each elements of transactions list
                            transact.setDestAccountType(details.getString("dest_account_type"));
                            transact.setSourceAccountName(details.getString("source_account_name"));
                            transact.setTransactionCode(details.getString("transaction_code"));
                            transact.setType(details.getString("type"));
                            transact.setDate(details.getString("date"));
                            transact.setAmount(details.getString("amount"));
                            transact.setBalance(details.getString("balance"));
                            transact.setCurrency(details.getString("currency"));
                            transact.setSourceLogin(details.getString("source_login"));
                            transact.setDestLogin(details.getString("dest_login"));
                            transact.setNote(details.getString("note"));
                            // merchant_name is optional and is stored as empty when missing. Every
                            // other field is required, and a missing one throws and ends the whole
                            // parse in the catch.
                            if (details.has("merchant_name"))     transact.setMerchantName(details.getString("merchant_name"));
                            else transact.setMerchantName("");

                            transactions.add(transact);
                        }
                        // Correction records fill a Transaction from the same required fields as
                        // payments.
                        if (recordKeys.getString(0).equals("Correction") || recordKeys.getString(1).equals("Correction")) {
                            JSONObject details = record.getJSONObject("Correction");
                            Transaction transact = new Transaction();
                            transact.setDestAccountType(details.getString("dest_account_type"));
                            transact.setSourceAccountName(details.getString("source_account_name"));
                            transact.setType(details.getString("type"));
                            transact.setDate(details.getString("date"));
                            transact.setAmount(details.getString("amount"));
                            transact.setBalance(details.getString("balance"));
                            transact.setTransactionCode(details.getString("transaction_code"));
                            transact.setCurrency(details.getString("currency"));
                            transact.setSourceLogin(details.getString("source_login"));
                            transact.setNote(details.getString("note"));
                            transact.setDestLogin(details.getString("dest_login"));
                            if (details.has("merchant_name"))     transact.setMerchantName(details.getString("merchant_name"));
                            else transact.setMerchantName("");

                            transactions.add(transact);

                        }
                    }
                    Log.e("AWS","results 4 ");
                    Bundle b = new Bundle();
                    // The page opens only after every record has parsed, and it gets an empty
                    // Bundle; the parsed records stay in the static transactions list.
                    activity.openPage(position, Historique.class.getCanonicalName(), b);
                }

            }catch (JSONException je){
                Log.e("AWS","results : " + je.getMessage());
                je.printStackTrace();
                AppUtils.showConnectionError(alert);
            }
            Log.e("AWS","results 6 ");
            // Reached after success, a server error and a parse error alike, so the dialog closes
            // whenever onPostExecute runs.
            progress.dismiss();
        }
    }
    /**
     * Sends the payment built in the Send confirmation, reports the outcome, refreshes the balance
     * on success and clears the form after any reply.
     */
    public class PayTask extends AsyncTask{
        ProgressDialog progress = new ProgressDialog(activity);
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        @Override
        protected Object doInBackground(Object[] params) {
            JSONObject result = null;
            try {
                ArrayList<NameValuePair>  data = (ArrayList<NameValuePair>) params[0];
                result = HttpRequests.postFormJsonObject(data );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPreExecute(){
            progress.setCanceledOnTouchOutside(false);
            progress.setMessage("Loading ....");
            // Not cancelable, unlike the history dialog, so the user waits for the reply.
            progress.setCancelable(false);
            progress.show();
        }
        @Override
        protected void onPostExecute(Object res) {
            handleResult((JSONObject)res);
        }
        protected void handleResult (JSONObject res) {
            if (res == null) res = new JSONObject();
            try {
                // A null reply from a failed post was replaced by an empty object, so this throws
                // and the catch shows the connection error.
                JSONObject retJSON = res.getJSONObject("pay");
                if (!retJSON.getString("status").equals("ok")) {
                    alert.setMessage("" + retJSON.getString("reason"));
                    alert.setCancelable(false);
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
                else {
                    TextView balanceText = (TextView) view.findViewById(R.id.txtBalance);
                    // The new balance is computed here from the last fetched balance: with 5000
                    // cents held and 1234 sent, formatAmount gets "3766". The BalanceTask started
                    // below then writes the server's own figure into txtBalance.
                    alert.setMessage("USD " + AppUtils.formatAmount(amountCents+"") + " was sent to " + destNumber + ". Your new Paywise account balance is USD " + AppUtils.formatAmount((balance - amountCents) + "") + ". TR : " + retJSON.getString("transaction_id")+" . Call center : 555-0100");
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                    BalanceTask balanceTask = new BalanceTask();
                    balanceTask.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alert);
            }
            // All four fields, including the PIN, are cleared after every reply, whether it
            // succeeded or not.
            EditText destText = (EditText) view.findViewById(R.id.SendDestNumber);
            EditText amountText = (EditText) view.findViewById(R.id.SendAmount);
            EditText pinText = (EditText) view.findViewById(R.id.SendPin);
            EditText msgText = (EditText) view.findViewById(R.id.SendMsg);
            destText.setText("");
            amountText.setText("");
            pinText.setText("");
            msgText.setText("");
            progress.dismiss();
        }
    }



    /**
     * Fetches the balance with the cached login and PIN, stores it in the static balance and
     * writes it into txtBalance; it is started by refreshBalance and after a successful payment.
     */
    public class BalanceTask extends AsyncTask{
        ProgressDialog progress = new ProgressDialog(activity);
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        @Override
        protected Object doInBackground(Object[] params) {
            // With no cached PIN the process exits before any request is built.
            if (AppUtils.pin==null || AppUtils.pin.length()==0) {
                System.exit(0);
            }
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("command", "balance"));
            nameValuePairs.add(new BasicNameValuePair("login", AppUtils.getLogin(activity.getApplicationContext())+""));
            nameValuePairs.add(new BasicNameValuePair("pin", AppUtils.pin +""));
            // Checksum input is the login followed by the PIN, in the same order as the fields.
            nameValuePairs.add(new BasicNameValuePair("checksum",AppUtils.buildSignature( AppUtils.getLogin(activity.getApplicationContext())+AppUtils.pin,activity.getApplicationContext()) +""));
            JSONObject result = null;
            try {
                result = HttpRequests.postFormJsonObject(nameValuePairs );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute(){

        }
        @Override
        protected void onPostExecute(Object res) {
            handleResult((JSONObject) res);
        }
        protected void handleResult (JSONObject res) {
            if (res == null) res = new JSONObject();
            try {
                JSONObject retJSON = res.getJSONObject("balance");
                if (!retJSON.getString("status").equals("ok")) {
                    alert.setMessage("" + retJSON.getString("reason"));
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
                else {
                    // The balance string must hold whole cents: it is parsed into the static field
                    // and formatted separately for display, so "3766" is stored as 3766 and shown
                    // as formatAmount("3766").
                    balance = Integer.parseInt(retJSON.getString("balance"));
                    ((TextView) view.findViewById(R.id.txtBalance)).setText("USD " + AppUtils.formatAmount(retJSON.getString("balance")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alert);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("AA","MY WALLET IS INVOKED");
        // The layout on screen is kept, so the fields and buttons still refer to the views shown.
        onCreate(null);

        // When returning from the picker, this runs after onActivityResult, so the cleaned number
        // replaces the raw one shown there, and the flag is cleared so later resumes leave the
        // field alone.
        if (hasPickedContact) {
            hasPickedContact = false;
            destNumberField = (EditText)view.findViewById(R.id.SendDestNumber);
            destNumberField.setText(pickedNumber);
        }
    }
}
