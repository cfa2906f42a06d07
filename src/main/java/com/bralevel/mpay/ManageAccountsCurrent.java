/*
 * Shows one current account's balance, in USD or LBP, and offers a transfer and a checkbook
 * request for it. onCreateView reads the currency and balance strings from the fragment arguments,
 * and the transfer button forwards them to ManageAccountsTransfer. The checkbook button opens a
 * dialog whose three buttons call requestCheckbook with quantity 1, 2 or 3, which sends a signed
 * chkbookrq command through CheckbookRequestTask. loadBalances fetches all balances again through
 * RefreshBalanceTask. That task writes the new values into this fragment's own arguments bundle
 * and updates the on-screen text for the currency recorded when loadBalances was called.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

public class ManageAccountsCurrent extends android.support.v4.app.Fragment{

    private View rootView;
    /**
     * -2 means the arguments have not been read yet; the first onCreateView stores the "position"
     * argument, or -1 if it is missing, and both openPage calls pass it on.
     */
    private int position = -2;
    private tabActivity activity;
    Button transferButton;
    Button checkbookButton;
    TextView bankAccountView;
    TextView balanceView;
    /**
     * Currency code taken from the arguments; it is sent as the bank_accounts field of a checkbook
     * request and is also part of that request's checksum.
     */
    String currency;
    /**
     * Copy of currency taken when loadBalances starts a refresh; RefreshBalanceTask reads this,
     * not currency, to pick which balance to update.
     */
    String loadedCurrency;

    final CharSequence[] checkbookQuantities = {"1", "2", "3"};


    /**
     * The quantity comes from whichever dialog button was pressed. The checksum joins login, pin,
     * currency and quantity with no separators, so currency "USD" with quantity 2 signs login +
     * pin + "USD2"; the same four values feed both the fields and the signature.
     */
    private void requestCheckbook(int quantity){
        String login = AppUtils.getLogin(activity.getApplicationContext());

        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("command", "chkbookrq"));
        params.add(new BasicNameValuePair("login", ""+login));
        params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
        params.add(new BasicNameValuePair("bank_accounts", ""+currency));
        params.add(new BasicNameValuePair("quantity", ""+quantity));

        params.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(login+AppUtils.pin+currency+quantity,activity.getApplicationContext())));
        new CheckbookRequestTask().execute(params);

    }



    // Inflates the view, shows the account balance and wires the transfer and checkbook buttons
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (tabActivity)getActivity();
        // Arguments are read only on the first onCreateView; a recreated view keeps the stored
        // position.
        if(position == -2 && getArguments() != null){
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_manage_accounts_current, container,false);

        bankAccountView = (TextView) rootView.findViewById(R.id.CurrentBnkAcct);
        balanceView = (TextView) rootView.findViewById(R.id.CurrentBalance);

        // With no arguments, currency keeps its earlier value, so the USD check below depends on a
        // "currency" argument having been supplied.
        if(getArguments() != null)
            currency = getArguments().getString("currency");

        // Only "USD" selects the USD labels; any other code, not just "LBP", shows "Current LBP"
        // with the balanceLBP argument formatted by AppUtils.formatAmount.
        if(currency.equals("USD")){
            bankAccountView.setText("Current USD");
            String text = "USD"+" "+AppUtils.formatAmount(getArguments().getString("balanceUSD"));
            balanceView.setText(text);
        }else{
            bankAccountView.setText("Current LBP");
            String text = "LBP" + " "+AppUtils.formatAmount(getArguments().getString("balanceLBP"));
            balanceView.setText(text);
        }

        transferButton = (Button) rootView.findViewById(R.id.mngAccTransfer);


        transferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the arguments again at click time, so the transfer page gets any balances
                // RefreshBalanceTask has written there since.
                if(getArguments().getString("currency").equals("USD")){

                    Bundle results = new Bundle();

                    // Each branch forwards only the wallet balance and the balance for its own
                    // currency, the same keys CurrencyBalanceTask put into this fragment's
                    // arguments.
                    String balanceSimba = getArguments().getString("balanceSimba");
                    String currentUsd = getArguments().getString("balanceUSD");
                    results.putString("currency", "USD");
                    results.putString("balanceSimba", balanceSimba);
                    results.putString("balanceUSD", currentUsd);
                    activity.openPage(position, ManageAccountsTransfer.class.getCanonicalName(),results);
                }else{

                    Bundle results = new Bundle();

                    String balanceSimba = getArguments().getString("balanceSimba");
                    String currentLbp = getArguments().getString("balanceLBP");
                    results.putString("currency", "LBP");
                    results.putString("balanceSimba", balanceSimba);
                    results.putString("balanceLBP", currentLbp);
                    activity.openPage(position, ManageAccountsTransfer.class.getCanonicalName(),results);
                }

            }
        });



        checkbookButton = (Button) rootView.findViewById(R.id.CheckbookRqst);
        checkbookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);

                LayoutInflater inflater = LayoutInflater.from(activity);
                // Inflated with a null parent because the dialog, not a view group, hosts this
                // layout.
                final View dialogView = inflater.inflate(R.layout.custom_alert, null);
                builderSingle.setView(dialogView);

                // Each button maps to a fixed quantity, and a tap sends the request straight away
                // with no confirmation step.
                Button one = (Button)dialogView.findViewById(R.id.button1);
                Button two = (Button)dialogView.findViewById(R.id.button2);
                Button three= (Button)dialogView.findViewById(R.id.button3);

                one.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestCheckbook(1);

                    }
                });

                two.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestCheckbook(2);

                    }
                });

                three.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestCheckbook(3);

                    }
                });

                AlertDialog dialog = builderSingle.create();
                // Gravity.RIGHT places the dialog window at the right edge of the screen instead
                // of the centre.
                dialog.getWindow().setGravity(Gravity.RIGHT);
                dialog.show();




            }
        });

        return rootView;
    }



    /**
     * Starts a refresh of all balances. Setting loadedCurrency after execute() is still in time,
     * because onPostExecute is posted to the UI thread and cannot run before this method returns.
     */
    public void loadBalances(){


        String login = AppUtils.getLogin(activity.getApplicationContext());

        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("command", "get_balances"));
        params.add(new BasicNameValuePair("login", ""+login));
        params.add(new BasicNameValuePair("pin", ""+AppUtils.pin));
        params.add(new BasicNameValuePair("checksum", ""+ AppUtils.buildSignature(login+AppUtils.pin,activity.getApplicationContext())));

        new RefreshBalanceTask().execute(params);

        loadedCurrency = currency;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }




    //Asynchtask class for getting the balance of a specific account

    public class RefreshBalanceTask extends AsyncTask<Object, String, JSONObject> {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


        @Override
        protected void onPreExecute() {
            // There is no key listener or setCancelable call here, so the back key can close the
            // spinner while the request keeps running and later updates the screen.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return doRequest(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {

            handleBalances(jsonObj);

        }

        protected JSONObject doRequest(Object... params) {
            JSONObject res = null;
            try {
                ArrayList paramsList = (ArrayList) params[0];
                res = HttpRequests.postFormJsonObject(paramsList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;

        }

        protected void handleBalances(JSONObject res) {
            // A null reply becomes an empty object, so getJSONObject throws and the
            // connection-error dialog is shown.
            if (res == null) res = new JSONObject();
            JSONObject balanceCommand;
            try {
                balanceCommand = res.getJSONObject("get_balances");
                if (balanceCommand.getString("status").equals("ok")) {

                    String usdBalance = balanceCommand.getString("usd_balance");

                    // As on the list screens, lbp_balance is optional; "" when it is missing.
                    String lbpBalance = balanceCommand.optString("lbp_balance");

                    String walletBalance = balanceCommand.getString("wallet");

                    Bundle results ;
                    // getArguments() returns the bundle stored in this fragment, so these puts
                    // change the values that the transfer button and a recreated view read later.
                    results = getArguments();
                    // Only "USD" and "LBP" update anything; any other loadedCurrency leaves both
                    // the screen and the bundle unchanged. The "balance" key holds display text,
                    // "USD " followed by formatAmount of usd_balance.
                    if(loadedCurrency.equals("USD")){

                        results.putString("currency", "USD");
                        results.putString("balance", "USD "+AppUtils.formatAmount(usdBalance));
                        results.putString("balanceSimba", ""+walletBalance);
                        results.putString("balanceUSD", ""+usdBalance);

                        String text = "USD"+" "+AppUtils.formatAmount(usdBalance);
                        balanceView.setText(text);

                    }

                    if(loadedCurrency.equals("LBP")){

                        results.putString("currency", "LBP");
                        results.putString("balance", "LBP "+AppUtils.formatAmount(lbpBalance));
                        results.putString("balanceSimba", ""+walletBalance);
                        results.putString("balanceLBP", ""+lbpBalance);

                        String text = "LBP"+" "+AppUtils.formatAmount(lbpBalance);
                        balanceView.setText(text);

                    }




                }else{

                    alertDialog.setMessage(""+balanceCommand.getString("reason"));
                    alertDialog.setButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            });
                    alertDialog.show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);

            }
            // Runs after each branch, including the JSON error path, so the spinner closes once
            // the reply is handled.
            progressDialog.dismiss();

        }
    }


    public class CheckbookRequestTask extends AsyncTask<Object, String, JSONObject> {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Not cancelable, so the back key cannot hide the spinner while the checkbook request
            // is in flight; it closes only in handleCheckbook.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            return doRequest(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObj) {

            handleCheckbook(jsonObj);

        }

        protected JSONObject doRequest(Object... params) {
            JSONObject res = null;
            try {
                ArrayList paramsList = (ArrayList) params[0];
                res = HttpRequests.postFormJsonObject(paramsList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;

        }

        protected void handleCheckbook(JSONObject res) {
            if (res == null) res = new JSONObject();
            JSONObject checkbookCommand;
            try {
                // The reply nests its result under the command name, the same layout the balance
                // commands use.
                checkbookCommand = res.getJSONObject("chkbookrq");
                if (checkbookCommand.getString("status").equals("ok")) {

                    // On an ok status a fixed confirmation text is shown; any other status shows
                    // the server's reason instead.
                    alertDialog.setMessage("Your checkbook request was sent. If approved, your checkbook(s) will be ready in 2 working days. Call Center: 5550");
                    alertDialog.setButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            });
                    alertDialog.show();


                }else{

                    alertDialog.setMessage(""+checkbookCommand.getString("reason"));
                    alertDialog.setButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                }
                            });
                    alertDialog.show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);

            }
            progressDialog.dismiss();

        }
    }

}
