/*
 * Lists brand categories and, on a tap, fetches that category's brands from the server, then opens
 * the internet-recharge page. onCreateView reads the category list from ServicesFragment and shows
 * the names in the same order. A tap stores the category and runs BrandRequestTask. The task shows
 * a progress dialog, posts the request on a background thread, and turns the JSON array into
 * Brand2 objects on the UI thread. Those objects go into a static list that getBrands returns,
 * because the page opened next gets an empty bundle.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.HttpRequests;

public  class BrandListFragment extends Fragment {

    private View rootView;
    ListView listView;
    String selectedItem;
    private tabActivity activity;
    String[] categoryNames = null;
    int categoryCount = 0;
    /**
     * Replaced on every onCreateView, and its order matches categoryNames, so a row index from a
     * click is also an index into this list.
     */
    public static List<BrandCategory> categories;
    /**
     * Static and rebuilt on each response, so getBrands always returns the brands from the latest
     * response, whichever instance reads it.
     */
    private static List<Brand2> brands;
    /**
     * -2 means the arguments have not been read yet, and -1 means there was no "position"
     * argument. The value is passed to openPage as the slot to open the next page in.
     */
    private int position = -2;
    private BrandCategory selectedCategory;


    /**
     * Needs selectedCategory to be set first, which the click handler does. Sends
     * action=get_brands with that category's id.
     */
    private void loadBrands() {

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("action", "get_brands"));
        values.add(new BasicNameValuePair("category_id", selectedCategory.getId()));

        new BrandRequestTask().execute(values);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // Reading the argument only while the value is still -2 means that a view rebuilt on the
        // same instance keeps the position it already has.
        if ((position == -2) && (getArguments() != null)) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_intenet_recharge_provider, container, false);
        listView = (ListView) rootView.findViewById(R.id.listIntRechProvider);

        ServicesFragment servicesFragment = new ServicesFragment();

        categories = new ArrayList<>();
        categories = servicesFragment.getCategories();
        categoryCount = categories.size();
        // The array is sized from the list, so an empty category list gives an empty screen with
        // nothing to tap.
        categoryNames = new String[categoryCount];

        for (int i = 0; i < categoryCount; i++) {
            categoryNames[i] = categories.get(i).getName();

        }
        StringListAdapter adapter = new StringListAdapter(activity, categoryNames);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position parameter hides the field of the same name. Here it is the row
                // index, while populateBrands uses the field.
                selectedCategory = categories.get(position);

                selectedItem = (String) (listView.getAdapter().getItem(position));

                loadBrands();
            }
        });

        return rootView;

    }

    @SuppressWarnings("rawtypes")
    public class BrandRequestTask extends AsyncTask {

        /**
         * Both dialogs are built when the task is constructed, so `activity` must already be set
         * by onCreateView.
         */
        protected ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog errorDialog = new AlertDialog.Builder(activity).create();

        /**
         * Runs on the background thread. Any exception, network errors included, becomes null,
         * which populateBrands shows as an error.
         */
        protected JSONArray fetchBrands(Object... params) {
            JSONArray arrResponseData;
            try {
                arrResponseData = HttpRequests.postFormJsonArray((ArrayList<NameValuePair>) params[0]);

            } catch (Exception ex) {
                ex.printStackTrace();
                arrResponseData = null;
            }

            return arrResponseData;
        }

        protected void populateBrands(JSONArray jArray) {
            try {

                // Reset before the null check, so a failed request leaves an empty list for
                // getBrands rather than the previous brands.
                brands = new ArrayList<Brand2>();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); i++) {

                            // getString throws JSONException if a key is missing. That ends the
                            // loop early, keeps the brands parsed so far, and shows the error
                            // dialog instead of opening the page.
                            JSONObject jBrand = jArray.getJSONObject(i);
                            Brand2 brand = new Brand2();
                            brand.setBrandName(jBrand.getString("brand_name"));
                            brand.setBrandId(jBrand.getString("brand_id"));
                            brand.setCategoryId(jBrand.getString("category_id"));
                            brand.setBrandDescription(jBrand.getString("brand_description"));
                            // Joins folder and file with a slash, for example "img/brands" and
                            // "a.png" give "img/brands/a.png".
                            brand.setBrandImagePath(jBrand.getString("brand_imagepath")+ "/" +jBrand.getString("brand_imagename"));
                            brand.setCategoryName(selectedCategory.getName());

                            brands.add(brand);
                        }


                        Bundle bundle = new Bundle();

                        // The bundle is empty, and the brands are left in the static list that
                        // getBrands returns.
                        activity.openPage(position, InternetRechargeFragment.class.getCanonicalName(), bundle);


                        progressDialog.dismiss();
                    } else {

                        errorDialog.setMessage("Error retrieving data");
                        errorDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });

                        errorDialog.show();

                    }


            } catch (JSONException jex) {
                jex.printStackTrace();
                errorDialog.setMessage("Error retrieving data");
                errorDialog.show();
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {

            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBrands(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, and AsyncTask skips it once cancel has been called, so
            // nothing is parsed after a cancel.
            populateBrands((JSONArray) result);
        }

        @Override
        protected void onPreExecute() {

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);

            progressDialog.setMessage("Loading ....");
            progressDialog.show();
            // Every key event that reaches the dialog, Back included, cancels the task and closes
            // the dialog.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    cancel(true); // cancel the task
                    progressDialog.dismiss();

                    return true;
                }
            });
        }
    }

   public List<Brand2> getBrands() {
        return this.brands;
    }
}
