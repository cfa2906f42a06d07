/*
 * Shows the internet plans of the provider named in the fragment arguments and sends the chosen
 * plan on to the next recharge page. For "CYBERIA" the list comes from
 * ServicesFragment.getInternetPlans(); for any other provider it is the brand names of that
 * provider's entry in ServicesFragment.providerMap. A tap then goes one of three ways. A CYBERIA
 * plan of type "1" opens InternetRechargeLandline. Any other CYBERIA plan first runs
 * PlanDetailsTask, which fills the static amountDetails list and then opens
 * InternetRechargeMobile. A non-CYBERIA plan opens InternetRechargeMobile straight away.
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
import android.widget.ListView;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetRechargePlan extends Fragment {

    private View rootView;

    /**
     * -2 means the arguments have not been read yet; -1 is the fallback when they carry no
     * "position". The value is passed unchanged to every openPage call.
     */
    private int position = -2;

    ListView planList;

    /**
     * selectedPlan is set on each tap and read again by PlanDetailsTask when its reply arrives, so
     * a later tap before the reply changes the plan sent on.
     */
    String provider, selectedPlan;

    int planCount = 0;

    /**
     * Static and replaced on every onCreateView; the item click indexes it by list position, so
     * its order must match the list shown.
     */
    public static List<TransactionGroup> providerPlans;

    /**
     * Rebuilt from scratch by each PlanDetailsTask reply and exposed through getAmountDetails.
     */
    public static List<RechargeProduct> amountDetails;

    public static List<RechargeProduct> getAmountDetails() {
        return amountDetails;
    }

    private tabActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = (tabActivity) getActivity();

        // Provider and position are read together, and only while position still holds its -2
        // sentinel.
        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
            provider = getArguments().getString("provider");
        }

        rootView = inflater.inflate(R.layout.activity_internet_recharge_plan,
                container, false);

        int i = 0;

        planList = (ListView) rootView.findViewById(R.id.listIntRechPlan);

        // Only the CYBERIA branch replaces this empty list; for other providers it stays empty and
        // the click handler does not read it.
        providerPlans = new ArrayList<TransactionGroup>();

        String[] planArray = null;

        if (provider.equalsIgnoreCase("CYBERIA")) {

            providerPlans = ServicesFragment.getInternetPlans();

            // planCount is used only to size and fill planArray here, e.g. 3 plans give a 3-slot
            // array filled with their names.
            planCount = providerPlans.size();

            planArray = new String[planCount];

            for (i = 0; i < planCount; i++) {
                planArray[i] = providerPlans.get(i).getName();
            }

        } else {

            // List order follows the key-set iteration order of the brand map, and each tapped
            // name is later sent on as "plan".
            Map<String, Brand> plans = ServicesFragment.providerMap.get(provider).getBrands();

            planArray = new String[plans.size()];
            i = 0;
            for (String name : plans.keySet()) {
                planArray[i++] = name;
            }
        }

        // The adapter holds only the names, so the click handler reads the name from the adapter
        // and, for CYBERIA, the type from providerPlans at the same index.
        planList.setAdapter(new StringListAdapter(activity, planArray));

        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                selectedPlan = (String) planList.getAdapter().getItem(pos);

                if (provider.equalsIgnoreCase("CYBERIA")) {

                    // Type "1" plans skip the details request; the tapped index goes to the
                    // landline page as "position2".
                    if (providerPlans != null && providerPlans.get(pos).getType().equals("1")) {

                        Bundle args = new Bundle();
                        args.putInt("position2", pos);
                        args.putString("plan", selectedPlan);
                        args.putString("provider", provider);
                        activity.openPage(
                                position,
                                InternetRechargeLandline.class
                                .getCanonicalName(), args);

                    } else {
                        // The request asks the server for the amounts of the tapped plan, with
                        // login, stored PIN and provider.
                        String login = AppUtils.getLogin(activity.getApplicationContext());

                        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();

                        values.add(new BasicNameValuePair("command", "get_mobile_internet_plan_details"));
                        values.add(new BasicNameValuePair("login", "" + login));
                        values.add(new BasicNameValuePair("plan", "" + selectedPlan));
                        values.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
                        values.add(new BasicNameValuePair("provider", "" + provider));

                        // The checksum is built from login, PIN and provider only, not from the
                        // plan name.
                        values.add(new BasicNameValuePair(
                                "checksum",
                                ""
                                        + AppUtils.buildSignature(login
                                        + AppUtils.pin + provider,
                                activity.getApplicationContext())));

                        // The request runs off the UI thread; navigation happens only in
                        // PlanDetailsTask.handleResponse.
                        new PlanDetailsTask().execute(values);
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putString("plan", selectedPlan);
                    args.putString("provider", provider);

                    activity.openPage(
                            position,
                            InternetRechargeMobile.class
                                    .getCanonicalName(), args);
                }

            }

        });

        return rootView;
    }

    /**
     * Both dialogs are built when the task is created, using the activity field, so the task must
     * be created after onCreateView has set it.
     */
    public class PlanDetailsTask extends AsyncTask {

        ProgressDialog progressDialog = new ProgressDialog(activity);

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .create();

        /**
         * Any exception during the post is printed and turned into a null result; params[0] must
         * be the list of name/value pairs.
         */
        protected JSONObject sendRequest(Object... params) {

            JSONObject detailsreply = null;
            try {
                detailsreply = HttpRequests
                        .postFormJsonObject(((ArrayList<NameValuePair>) params[0]));
            } catch (Exception x) {
                x.printStackTrace();
            }
            return detailsreply;

        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            // The execute arguments are passed on as one varargs array, so sendRequest sees the
            // values list at index 0.
            return this.sendRequest(arg0);
        }

        @Override
        protected void onCancelled() {
            // The key listener in onPreExecute dismisses the progress dialog before cancelling, so
            // this only logs.
            Log.e("AWS", "InternetrechargeRequetHttp canceled");

        }

        @Override
        protected void onPostExecute(Object reply) {
            this.handleResponse((JSONObject) reply);
        }

        protected void handleResponse(JSONObject reply) {

            // A null reply becomes an empty object, so the lookup below throws JSONException and
            // the connection error is shown.
            if (reply == null) reply = new JSONObject();
            try {

                // Cleared before parsing, so a failed or partial reply leaves the list empty or
                // only partly filled and no page is opened.
                amountDetails = new ArrayList<RechargeProduct>();

                JSONObject jsonAmount = reply
                        .getJSONObject("get_mobile_internet_plan_details");

                if (jsonAmount.getString("status").equals("ok")) {

                    JSONArray amounts;

                    amounts = jsonAmount.getJSONArray("amounts");

                    // Each row becomes one RechargeProduct; a row missing any of the seven keys
                    // throws and stops the loop.
                    for (int i = 0; i < amounts.length(); i++) {
                        JSONObject jsonRow = amounts.getJSONObject(i);

                        RechargeProduct product = new RechargeProduct();
                        product.setExclVatValue(jsonRow.getString("excl_vat_value"));
                        product.setExclVat(jsonRow.getString("excl_vat"));
                        product.setInclVat(jsonRow.getString("incl_vat"));
                        product.setLabel(jsonRow.getString("label"));
                        product.setCurrency(jsonRow.getString("currency"));
                        product.setRechargePlan(jsonRow.getString("rechargeplan"));
                        product.setInclVatValue(jsonRow.getString("incl_vat_value"));

                        amountDetails.add(product);
                    }
                    // The mobile page is opened only after every row has been added.
                    Bundle args = new Bundle();
                    args.putString("plan", selectedPlan);
                    args.putString("provider", provider);
                    activity.openPage(position, InternetRechargeMobile.class.getCanonicalName(), args);

                } else {
                    // On a status other than "ok" the server's "reason" text is shown and the user
                    // stays on this list.
                    alertDialog.setMessage(""
                            + jsonAmount.getString("reason"));
                    alertDialog.setButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                            }
                            });
                    alertDialog.show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);
            }
            // Runs after both the ok and the error paths and after a JSONException; any other
            // exception skips it.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Any key, the back key included, cancels the task; cancel(true) routes completion to
            // onCancelled, so handleResponse does not run.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {

                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    PlanDetailsTask.this.cancel(true);
                    progressDialog.dismiss();
                    return true;
                }
            });
            progressDialog.show();
        }
    }
}
