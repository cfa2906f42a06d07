/*
 * Lists internet recharge providers. When one is tapped, the fragment fetches its denominations
 * and opens RechargeProviderFragment. onCreateView takes the brand list from a new
 * BrandListFragment and shows the names. The click listener stores the tapped Brand2 in
 * selectedBrand and calls requestDenominations. InternetRechargeTask posts the query on a
 * background thread, then walks the reply by category id and brand id. Each denomination becomes a
 * ProviderRecord in the static denominations list that getDenominations returns.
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

import com.brasavex.HttpRequests;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetRechargeFragment extends Fragment {
    /**
     * Static, so every instance, and any caller of getDenominations, sees the records from the
     * latest reply. Each non-null reply replaces the list rather than appending to it.
     */
    private static List<ProviderRecord> denominations;
    /**
     * Static and reloaded in every onCreateView. Its order matches providerNames, so a tapped
     * index selects the matching Brand2.
     */
    private static List<Brand2> brands;
    ListView providerList;
    String[] providerNames = null;
    String selectedProvider;
    int providerCount = 0;
    private tabActivity activity;
    private View rootView;
    private Brand2 selectedBrand;
    /**
     * -2 means the position has not been read yet; it is read once from the arguments, with -1 as
     * the default.
     */
    private int position = -2;

    public InternetRechargeFragment() {

    }

    private void requestDenominations() {
        // The query holds action get_denominations plus the selected brand's category_id and
        // brand_id, so selectedBrand must be set first.
        ArrayList<NameValuePair> queryParts = new ArrayList<>();
        queryParts.add(new BasicNameValuePair("action", "get_denominations"));
        queryParts.add(new BasicNameValuePair("category_id", selectedBrand.getCategoryId()));
        queryParts.add(new BasicNameValuePair("brand_id", selectedBrand.getBrandId()));
        new InternetRechargeTask().execute(queryParts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_intenet_recharge_provider, container, false);
        providerList = (ListView) rootView.findViewById(R.id.listIntRechProvider);

        BrandListFragment brandListFragment = new BrandListFragment();

        brands = new ArrayList<>();
        // The brands come from getBrands on a new BrandListFragment instance.
        brands = brandListFragment.getBrands();



        // One name per brand, in the same order. For example, three brands give three names, and
        // index 1 names brands.get(1).
        providerCount = brands.size();
        providerNames = new String[providerCount];
        for (int i = 0; i < providerCount; i++){
            providerNames[i] = brands.get(i).getBrandName();
        }

        providerList.setAdapter(new StringListAdapter(activity, providerNames));

        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                // Set before the request because both the query and handleResponse read its
                // category and brand ids.
                selectedBrand = brands.get(index);
                selectedProvider = (String) providerList.getAdapter().getItem(index);
                requestDenominations();
            }
        });

        return rootView;
    }

    public List<ProviderRecord> getDenominations() {
        return this.denominations;
    }

    public class InternetRechargeTask extends AsyncTask {
        /**
         * Both dialogs are built from activity at construction, so the task must be created after
         * onCreateView.
         */
        protected ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();


        protected JSONObject request(Object... params) {
            JSONObject json;
            try {

                // Uses the logged variant of the form post. Exceptions become null, which
                // handleResponse reports as Error retrieving data.
                json = HttpRequests.postFormJsonObjectLogged((ArrayList<NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                json = null;
            }
            return json;
        }

        protected void handleResponse(JSONObject data) {
            Log.e("AWS", "Exception 0 :" + data);
            try {
                if (data != null) {
                    // A fresh list is created before parsing. If a JSONException stops the loop,
                    // the list keeps only the records added before the failure.
                    denominations = new ArrayList<>();

                    Log.e("AWS", "Exception  CategoryId:" + selectedBrand.getCategoryId() + "  BrandId : " + selectedBrand.getBrandId());


                    // Denominations are nested under the category id, then the brand id. For
                    // category 5 and brand 12 the shape is {"5":{"12":{"denominations":[...]}}}. A
                    // missing key throws JSONException.
                    JSONObject categoryObj = data.getJSONObject(selectedBrand.getCategoryId());
                    JSONObject brandObj = categoryObj.getJSONObject(selectedBrand.getBrandId());

                    JSONArray denominationsData = brandObj.getJSONArray("denominations");

                    // An empty array shows the message and opens no page.
                    if (denominationsData == null || denominationsData.length() < 1) {
                        alertDialog.setMessage("Error, no denominations for this brand");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alertDialog.show();
                    } else {
                        JSONObject denomination;

                        ProviderRecord record;

                        for (int i = 0; i < denominationsData.length(); i++) {
                            denomination = denominationsData.getJSONObject(i);

                            record = new ProviderRecord();

                            // Keys map to setters with different names: name to reference, id to
                            // typeName, value to title, currency to subtitle, contract price to
                            // amount, contract id to status, description to date. Each key must be
                            // present or getString throws.
                            record.setReference(denomination.getString("denomination_name"));
                            record.setTypeName(denomination.getString("denomination_id"));
                            record.setTitle(denomination.getString("denomination_value"));
                            record.setSubtitle(denomination.getString("denomination_currency"));
                            record.setAmount(denomination.getString("denomination_contract_price"));
                            record.setStatus(denomination.getString("denomination_contract_id"));
                            record.setDate(denomination.getString("denomination_description"));
                            // Remarks joins the image path and image name with a slash; for
                            // example, path img and name a.png give img/a.png. extraInfo and
                            // footer carry the category and brand ids.
                            record.setRemarks(denomination.getString("denomination_imagepath")+"/"+denomination.getString("denomination_imagename"));
                            record.setExtraInfo(selectedBrand.getCategoryId());
                            record.setFooter(selectedBrand.getBrandId());
                            denominations.add(record);
                        }

                        Bundle args = new Bundle();
                        // Opened only after the list is full. The bundle is empty, so the records
                        // travel only through the static denominations list.
                        activity.openPage(position, RechargeProviderFragment.class.getCanonicalName(), args);

                        progressDialog.dismiss();
                    }
                } else {
                    alertDialog.setMessage("Error retrieving data");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Parse errors are only logged. No dialog is shown, and the progress dialog is
                // dismissed below.
                Log.e("AWS", "Exception : " + e.getMessage());
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            // Cancelable, and any key press cancels the task and closes the dialog. A cancelled
            // task runs onCancelled instead of onPostExecute, so no page opens.
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading ....");
            progressDialog.show();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    cancel(true);
                    progressDialog.dismiss();
                    return true;
                }
            });
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request(params);
        }

        @Override
        protected void onCancelled() {
            // Only logs; the key listener has already dismissed the dialog.
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }
    }

}
