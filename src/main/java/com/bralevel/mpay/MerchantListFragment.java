/*
 * Lists merchants that have pending payments and, on a tap, fetches the payable amounts for that
 * merchant and opens the payment page with them. onCreateView takes the records from
 * ServicesFragment and keeps the first record for each title (the merchant number). It shows their
 * details as rows, or shows a dialog when none are left. A tap builds a signed get_amount_list
 * request and runs AmountRequestTask. That task fetches the JSON on a background thread and
 * converts the records into CachedValue objects on the UI thread. It then opens
 * MerchantPaymentAfterNotif with the merchant and the amounts in a bundle.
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
import android.widget.AdapterView;
import android.widget.ListView;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppUtils;
import com.brasavex.CachedValue;
import com.brasavex.HttpRequests;
import com.brasavex.Record;

public class MerchantListFragment extends Fragment {

    private View rootView;
    ListView listView;
    private tabActivity activity;
    String[] merchantNames;
    private ArrayList<Object> pendingItems = new ArrayList<Object>();
    private ProgressDialog progressDialog = null;
    Record selectedMerchant;
    /**
     * After deduplication this list, merchantNames and the list rows share the same order, so a
     * row index picks the matching record.
     */
    List<Record> merchants;
    /**
     * -2 means the arguments have not been read yet, and -1 means there was no "position"
     * argument. The value is passed to openPage as the slot for the next page.
     */
    private int position = -2;
    /**
     * Rebuilt on each response and passed in the bundle for the payment page.
     */
    private List<CachedValue> amounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        if ((position == -2) && (getArguments() != null)) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.merchant_lists, container, false);
        listView = (ListView) rootView.findViewById(R.id.merchantlist);

        ServicesFragment services = new ServicesFragment();
        merchants = services.getMerchants();
        // keep only the first record per merchant number
        final TreeMap<String, Record> merchantsByNumber = new TreeMap<>();
        // The map serves only as a set of titles already seen. The list keeps them in first-seen
        // order, so titles A, B, A become A, B.
        final ArrayList<Record> uniqueMerchants = new ArrayList<>();
        for(int i = 0; i < merchants.size(); i++)
            if(!merchantsByNumber.containsKey(merchants.get(i).getTitle())) {
                merchantsByNumber.put(merchants.get(i).getTitle(), merchants.get(i));
                uniqueMerchants.add(merchants.get(i));
            }
        merchants = uniqueMerchants;
        merchantNames = new String[merchants.size()];
        for (int i = 0; i < merchants.size(); i++) {
            // The row shows the detail, while the title is what is sent as merchant_number.
            merchantNames[i] = merchants.get(i).getDetail();
        }

        final AlertDialog errorDialog = new AlertDialog.Builder(activity).create();
        // With no merchants, no adapter is set, and a dialog that cannot be cancelled stays until
        // OK, which returns the activity to its root.
        if(merchantNames.length == 0) {
            errorDialog.setTitle("Approve Pay");
            errorDialog.setMessage("No pending payments");
            errorDialog.setCancelable(false);
            errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.resetToRoot();
                }
            });
            errorDialog.show();
        } else {
            StringListAdapter adapter = new StringListAdapter(activity, merchantNames);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Appending "" turns each value into text, so a null login or pin is sent as
                    // the word null. The checksum signs the login, the pin and the merchant number
                    // joined in that order.
                    String login = AppUtils.getLogin(activity.getApplicationContext());
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("command", "get_amount_list"));
                    params.add(new BasicNameValuePair("merchant_number", merchants.get(position).getTitle()));
                    params.add(new BasicNameValuePair("login", login + ""));
                    params.add(new BasicNameValuePair("pin", AppUtils.pin + ""));
                    params.add(new BasicNameValuePair("checksum", AppUtils.buildSignature(login + AppUtils.pin + merchants.get(position).getTitle(), activity.getApplicationContext()) + ""));

                    // populateAmounts reads this when the response arrives, so the bundle names
                    // whichever merchant was tapped last.
                    selectedMerchant = merchants.get(position);

                    new AmountRequestTask().execute(params);
                }
            });
        }

        return rootView;

    }

    public class AmountRequestTask extends AsyncTask {

        /**
         * The task has its own dialog, separate from the fragment's progressDialog field.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog errorDialog = new AlertDialog.Builder(activity).create();

        /**
         * Runs on the background thread. Any exception becomes null.
         */
        protected JSONObject fetchAmounts(Object... params) {
            JSONObject response;
            try {
                response =
                        HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                response = null;
            }

            return response;
        }

        protected void populateAmounts(JSONObject response) {
            // A null response only closes the progress dialog; no message is shown.
            if (response == null) {
                progressDialog.dismiss();
                return;
            }
            try {
                // Expects {"get_amount_list": {"status": ..., "reason" or "records": [...]}}. Any
                // status other than "ok" shows the reason and opens nothing.
                amounts = new ArrayList<CachedValue>();
                response = response.getJSONObject("get_amount_list");
                if (!response.getString("status").equals("ok")) {
                    errorDialog.setMessage("" + response.getString("reason"));
                    errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    errorDialog.show();
                } else {
                    JSONArray amountsArray = response.getJSONArray("records");
                    for(int i = 0; i < amountsArray.length(); i++) {
                        JSONObject amount = amountsArray.getJSONObject(i);
                        String amount_id = amount.getString("id"),
                                amountString = amount.getJSONObject("amount info").getString("amount");

                        CachedValue amountval = new CachedValue();
                        amountval.setValue(amount_id);
                        // The record id is stored as the value and the amount as the timestamp, so
                        // "1500" becomes 1500L. Long.parseLong accepts only whole-number text.
                        amountval.setTimestamp(Long.parseLong(amountString));
                        amounts.add(amountval);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("merchant_name", selectedMerchant.getDetail());
                    bundle.putString("merchant_number", selectedMerchant.getTitle());
                    bundle.putSerializable("amounts", (Serializable) amounts);

                    // Opens the payment page in the fragment's position, not the tapped row's
                    // position.
                    activity.openPage(position, MerchantPaymentAfterNotif.class.getCanonicalName(), bundle);
                }
            } catch (JSONException jex) {
                // A JSON error is only logged. No dialog appears, and the progress dialog is still
                // dismissed below.
                jex.printStackTrace();
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAmounts(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask skips this after cancel, so a cancelled request opens nothing.
            populateAmounts((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setMessage("Loading ....");
            // Any key event that reaches the dialog cancels the task. The listener is attached
            // before show, so it is active from the start.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    cancel(true); // cancel the task
                    progressDialog.dismiss();

                    return true;
                }
            });
            progressDialog.show();
        }
    }
}
