/*
 * Shows a two-item menu. "New Transaction" loads country rates and then opens the new-transaction
 * page. "Last Transactions" refreshes the rates without opening anything and also requests the
 * last 20 history records. CountryRateTask and HistoryTask each post off the UI thread and publish
 * their parsed results into the static countryRates and transactions lists before calling the
 * hosting activity's openPage. Those static fields are how the parsed data is handed to other
 * code.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionMenuFragment extends Fragment {
    /**
     * Static and shared: it is replaced only when a rates reply arrives, so a failed load leaves
     * the previous list in place.
     */
    public static List<CountryRate> countryRates;


    private tabActivity activity;
    /**
     * -2 marks that the arguments have not been read yet; -1 is used when "position" is missing.
     */
    private int position = -2;

    /**
     * Rebuilt by HistoryTask on every reply that is not null, and exposed through getTransactions.
     */
    public static List<Transaction> transactions;

    /**
     * The click handler matches these exact labels, so renaming one here also requires changing
     * the matching comparison there.
     */
    static final String[] menuItems = new String[]{ "New Transaction", "Last Transactions" };
    ListView menuList;
    private View rootView;

    public static List<Transaction> getTransactions() {
        return transactions;
    }


    /**
     * Builds the history form and starts HistoryTask with it.
     */
    private void requestHistory() {
        Log.e("AWS", "GoToTransactions is called");
        activity.hideKeyboard();
        String login = AppUtils.getLogin(activity.getApplicationContext());
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();


        params.add(new BasicNameValuePair("command", "history"));
        params.add(new BasicNameValuePair("login", login + ""));
        params.add(new BasicNameValuePair("pin", AppUtils.pin + ""));
        // The record count "20" is sent in the form and also signed in the checksum, so both must
        // change together.
        params.add(new BasicNameValuePair("number", "20"));
        params.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin + "20", activity.getApplicationContext()) + ""));

          new HistoryTask().execute(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (tabActivity) getActivity();
        if (position == -2 && getArguments() != null)
            position = getArguments().getInt("position", -1);

        rootView = inflater.inflate(R.layout.activity_mobile_recharge1, container, false);
        menuList = (ListView) rootView.findViewById(R.id.listMobRechNumber);
        menuList.setAdapter(new StringListAdapter(activity, menuItems));

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListAdapter adapter = menuList.getAdapter();
                String selected = (String) adapter.getItem(i);
                if (selected.equalsIgnoreCase("New Transaction")) {
                    // The current country on the new-transaction fragment is reset before the
                    // rates reload on both menu paths.
                    MoneyGramNewTransactionFragment.currentCountry = null;
                    new CountryRateTask().execute(true);
                } else if (selected.equalsIgnoreCase("Last Transactions")) {

                    MoneyGramNewTransactionFragment.currentCountry = null;
                    // Both tasks are started here, rates first and then history, and each shows
                    // its own progress dialog; only the history reply opens a page.
                    new CountryRateTask().execute(false);
                    requestHistory();

                }
            }
        });
        return rootView;
    }

    public List<CountryRate> getCountryRates() {
        return countryRates;
    }

    /**
     * Loads the country rate list. The Boolean argument decides whether the new-transaction page
     * opens once the list is ready.
     */
    public class CountryRateTask extends AsyncTask<Boolean, Void, JSONArray> {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        boolean openNextScreen;

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();




        @Override
        protected JSONArray doInBackground(Boolean... params) {
            // The flag is set on the background thread and read in onPostExecute; AsyncTask makes
            // values set in doInBackground visible there.
            openNextScreen = params[0];
            return AppUtils.getCountryRates();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading ....");
            progressDialog.show();
            // The key listener is attached right after show(); any key cancels the task, and then
            // onCancelled only logs.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    cancel(true);
                    progressDialog.dismiss();
                    return true;
                }
            });
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(JSONArray countryRatesJSON) {
            // A null result keeps the old countryRates, shows no message and opens nothing; only
            // the dialog is dismissed.
            if (countryRatesJSON != null) {
                countryRates = new ArrayList<>();
                Log.e("AWS", "products lenght is :" + countryRatesJSON.length());
                for (int i = 0; i < countryRatesJSON.length(); i++) {
                    // The try sits inside the loop, so one bad country entry is skipped and the
                    // rest are still kept.
                    try {
                        JSONObject countryRateJSON = countryRatesJSON.getJSONObject(i);
                        CountryRate countryRate = new CountryRate();
                        countryRate.setCountryName(countryRateJSON.getString("country_name"));
                        countryRate.setTransactionFees(countryRateJSON.getLong("transaction_fees"));
                        JSONArray currencies = countryRateJSON.getJSONArray("currencies");
                        JSONArray exchangeRates = countryRateJSON.getJSONArray("exchange_rate");

                        // Currencies and exchange rates are parallel arrays matched by index.
                        // Currencies [A, B] with rates [r1] throw at index 1 and drop that
                        // country, while extra rates beyond the currency count are ignored.
                        for (int j = 0; j<currencies.length(); j++) {
                            countryRate.addExchangeRate(currencies.getString(j), exchangeRates.getLong(j));
                        }
                        countryRates.add(countryRate);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The page opens even if some countries were dropped, but never after a null
                // result.
                if (openNextScreen) {
                    Bundle b = new Bundle();
                    activity.openPage(position, MoneyGramNewTransactionFragment.class.getCanonicalName(), b);
                }

            }
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the history form and turns the reply's payment and correction records into the static
     * transactions list, then opens the history page.
     */
    public class HistoryTask extends AsyncTask<Object, Void, JSONObject> {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        @Override
        protected JSONObject doInBackground(Object[] params) {
            JSONObject response = null;
            try {
                // Any exception is printed and becomes a null result, which handleHistory reports
                // as a connection error.
                response = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);


            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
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
        protected void onPostExecute(JSONObject response) {
            handleHistory(response);
        }

        protected void handleHistory(JSONObject response) {
            // This path dismisses the progress dialog itself because it returns before the dismiss
            // at the end.
            if (response == null) {
                progressDialog.dismiss();
                AppUtils.showConnectionError(alertDialog);
                return;
            }
            String status;
            try {
                // The list is reset before parsing, so an error reply or a failure partway leaves
                // it empty or partly filled.
                transactions = new ArrayList<>();
                JSONObject history = response.getJSONObject("history");
                status = history.getString("status");
                // The status must be exactly "ok", with case checked; otherwise the server's
                // reason is shown and no page opens.
                if (!status.equals("ok")) {
                    alertDialog.setMessage(history.getString("reason") + "");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                } else {
                    JSONArray recordsArray = history.getJSONArray("records");
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject record = recordsArray.getJSONObject(i);
                        // Only the first two keys are checked; a record with one key has no second.
                        JSONArray recordKeys = record.names();
                        // check if record is a payment
                        if (recordKeys.getString(0).equals("payment") || recordKeys.optString(1).equals("payment")) {
                            // Every field listed here must be present, or getString throws and
                            // ends the whole loop.
                            JSONObject payment = record.getJSONObject("payment");
                            Transaction transaction = new Transaction();
                            transaction.setDestAccountType(payment.getString("dest_account_type"));
                            transaction.setSourceAccountName(payment.getString("source_account_name"));
                            transaction.setTransactionCode(payment.getString("transaction_code"));
                            transaction.setType(payment.getString("type"));
                            transaction.setDate(payment.getString("date"));
                            transaction.setAmount(payment.getString("amount"));
                            transaction.setBalance(payment.getString("balance"));
                            transaction.setCurrency(payment.getString("currency"));
                            transaction.setSourceLogin(payment.getString("source_login"));
                            transaction.setDestLogin(payment.getString("dest_login"));
                            transaction.setNote(payment.getString("note"));
                            transactions.add(transaction);
                        }
                        // check if its a correction
                        if (recordKeys.getString(0).equals("Correction") || recordKeys.optString(1).equals("Correction")) {
                            // Built the same way as a payment; a record whose first two keys are
                            // both "payment" and "Correction" adds two entries.
                            JSONObject correction = record.getJSONObject("Correction");
                            Transaction transaction = new Transaction();
                            transaction.setDestAccountType(correction.getString("dest_account_type"));
                            transaction.setSourceAccountName(correction.getString("source_account_name"));
                            transaction.setType(correction.getString("type"));
                            transaction.setDate(correction.getString("date"));
                            transaction.setAmount(correction.getString("amount"));
                            transaction.setBalance(correction.getString("balance"));
                            transaction.setTransactionCode(correction.getString("transaction_code"));
                            transaction.setCurrency(correction.getString("currency"));
                            transaction.setSourceLogin(correction.getString("source_login"));
                            transaction.setNote(correction.getString("note"));
                            transaction.setDestLogin(correction.getString("dest_login"));
                            transactions.add(transaction);
                        }
                    }
                    // Opened only after every record has been parsed, so the list is complete by
                    // the time the history page opens.
                    Bundle b = new Bundle();
                    activity.openPage(position, HistoryFragment.class.getCanonicalName(), b);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);
            }
            progressDialog.dismiss();
        }
    }
}
