/*
 * Shows the user's balances in a list built from fragment arguments. Tapping the Current LBP or
 * Current USD row fetches fresh balances from the server before the account page opens.
 * onCreateView reads the position and the three balance strings, builds a two- or three-row table
 * and gives it to BalanceAdapter. The click listener stores the tapped row's name in selectedItem
 * and starts a BalancesTask. The task posts the get_balances form on a background thread. On the
 * UI thread it then reads the reply and uses the shared fields selectedItem and position to choose
 * which page to open and with which arguments.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BalancesFragment extends Fragment {
    /**
     * Name of the last tapped row. The click listener sets it, and BalancesTask.handleResponse
     * reads it later to pick the currency page.
     */
    String selectedItem;
    ListView balanceList;
    private tabActivity activity;
    private View rootView;
    /**
     * -2 means the position has not yet been read, so the arguments are consulted only on the
     * first onCreateView. -1 is the default when the arguments carry no position. The value is
     * handed on to activity.openPage.
     */
    private int position = -2;

    public BalancesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be a tabActivity. This reference supplies the context for
        // the adapter and the dialogs, and the navigation calls.
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.balances, container, false);

        balanceList = (ListView) rootView.findViewById(R.id.listBalances);

        balanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {

                BalanceAdapter listAdapter = (BalanceAdapter) balanceList.getAdapter();
                selectedItem = listAdapter.getName(index);

                // Only the two Current rows start a request, matched ignoring case; tapping the
                // Simba row does nothing.
                if (selectedItem.equalsIgnoreCase("Current LBP") || selectedItem.equalsIgnoreCase("Current USD")) {
                    String login = AppUtils.getLogin(activity.getApplicationContext());

                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    nameValuePairs.add(new BasicNameValuePair("command", "get_balances"));
                    nameValuePairs.add(new BasicNameValuePair("login", "" + login));
                    nameValuePairs.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
                    // The checksum is AppUtils.buildSignature over the login followed by
                    // AppUtils.pin. For example, login abc with pin 1234 signs abc1234.
                    nameValuePairs.add(new BasicNameValuePair("checksum", "" + AppUtils.buildSignature(login + AppUtils.pin, activity.getApplicationContext())));
                    // Runs off the UI thread; the pair list reaches BalancesTask.request as
                    // params[0].
                    new BalancesTask().execute(nameValuePairs);
                }
            }});

        // Each row is {label, displayed amount}. Row 0 is always Simba and is filled after the
        // branch, so it lands first whichever size is chosen.
        String[][] rows;
        String balanceSimba = "";
        String balanceLBP = "";
        String balanceUSD = "";
        if (getArguments() != null) {
            balanceSimba = getArguments().getString("balanceSimba");
            balanceUSD = getArguments().getString("balanceUSD");
            balanceLBP = getArguments().getString("balanceLBP");

        }

        // An empty LBP balance builds two rows: Simba and Current USD. Otherwise three rows are
        // built: Simba, Current LBP, Current USD.
        if (balanceLBP.equalsIgnoreCase("")) {
            rows = new String[2][2];
            rows[1][0] = "Current USD";
            rows[1][1] = "USD " + AppUtils.formatAmount(balanceUSD);
        } else {
            rows = new String[3][2];
            rows[1][0] = "Current LBP";
            rows[1][1] = "LBP " + AppUtils.formatAmount(balanceLBP);
            rows[2][0] = "Current USD";
            rows[2][1] = "USD " + AppUtils.formatAmount(balanceUSD);
        }

        rows[0][0] = "Simba";
        rows[0][1] = "USD " + AppUtils.formatAmount(balanceSimba);


        // The adapter's row order decides which index each label has, and the click listener reads
        // labels back by that index.
        balanceList.setAdapter(new BalanceAdapter(rows));

        return rootView;
    }

    /**
     * Adapter over the rows table. getName exposes column 0 so the click listener can tell which
     * row was tapped by its label, not its position.
     */
    public class BalanceAdapter extends ArrayAdapter<String[]> {
        private final String[][] values;

        public String getName(int index) {
            return values[index][0];
        }

        public BalanceAdapter(String[][] values) {
            // The same array goes to ArrayAdapter, so the item count equals the number of rows,
            // and is also kept for getView and getName.
            super(activity, R.layout.account_view, values);
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row view is inflated on every call, without reusing convertView. It is then
            // filled with the name and amount at this index.
            View rowView = inflater.inflate(R.layout.account_view, null);
            TextView accountName = (TextView) rowView.findViewById(R.id.account_name);
            TextView accountAmount = (TextView) rowView.findViewById(R.id.account_amout);
            accountName.setText(values[position][0]);
            accountAmount.setText(values[position][1]);

            return rowView;
        }
    }

    /**
     * Raw AsyncTask: the parameter is the name/value list and the result is a JSONObject or null.
     * Both dialogs are built from activity when the task is constructed, so the task must be
     * created after onCreateView has set activity.
     */
    public class BalancesTask extends AsyncTask {

        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        String lbpBalance, usdBalance;
        String wallet;

        /**
         * Any exception from the HTTP post is printed and turned into a null result.
         * handleResponse treats that result like an empty reply.
         */
        protected JSONObject request(Object... params) {
            JSONObject json;
            try {
                json = HttpRequests.postFormJsonObject((ArrayList<NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
            return json;
        }

        protected void handleResponse(JSONObject data) {
            // A null reply becomes an empty object. getJSONObject then throws JSONException for
            // the missing get_balances key, so the connection error dialog is shown.
            if (data == null) data = new JSONObject();
            String status;
            try {
                JSONObject content = data.getJSONObject("get_balances");
                status = content.getString("status");
                // With status ok, the reply must hold usd_balance and wallet, or a JSONException
                // follows. lbp_balance is optional and becomes an empty string when absent.
                if (status.equals("ok")) {
                    usdBalance = content.getString("usd_balance");

                    if (content.has("lbp_balance")) {
                        lbpBalance = content.getString("lbp_balance");
                    } else {
                        lbpBalance = "";
                    }

                    wallet = content.getString("wallet");

                    // Here the match is exact, unlike the listener's case-insensitive test. A page
                    // opens only for the exact labels built in onCreateView. It receives the
                    // currency, the formatted balance, the wallet as balanceSimba and the raw
                    // balance.
                    if (selectedItem.equals("Current USD")) {
                        Bundle args = new Bundle();
                        args.putString("currency", "USD");
                        args.putString("balance", "USD " + AppUtils.formatAmount(usdBalance));
                        args.putString("balanceSimba", "" + wallet);
                        args.putString("balanceUSD", "" + usdBalance);
                        activity.openPage(position, ManageAccountsCurrent.class.getCanonicalName(), args);

                    }
                    if (selectedItem.equals("Current LBP")) {
                        Bundle args = new Bundle();
                        args.putString("currency", "LBP");
                        args.putString("balance", "LBP " + AppUtils.formatAmount(lbpBalance));
                        args.putString("balanceSimba", "" + wallet);
                        args.putString("balanceLBP", "" + lbpBalance);
                        activity.openPage(position, ManageAccountsCurrent.class.getCanonicalName(), args);

                    }
                } else {
                    // For a status other than ok, the server's reason is shown; the OK button only
                    // closes the dialog.
                    alertDialog.setMessage("" + content.getString("reason"));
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
            // Reached after success, failure and parse errors alike, so the loading dialog always
            // closes once a reply is handled.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Any key press while loading, back included, cancels the task and closes the dialog.
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no page opens.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    cancel(true);
                    progressDialog.dismiss();
                    return true;
                }
            });
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request(params);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }
    }

}
