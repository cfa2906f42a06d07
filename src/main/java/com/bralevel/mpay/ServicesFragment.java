/*
 * Shows a menu of service tiles. Each tap either switches page directly through the host
 * tabActivity's openPage, or posts a form in the background and parses the JSON reply into static
 * lists before opening the matching page. Every AsyncTask here shares the fragment's one
 * ProgressDialog: it is shown in onPreExecute and dismissed after parsing. When
 * AppUtils.debugEnabled is set, InternetPlansTask chains into ProductsTask and the dialog stays up
 * across both. Results are kept in static fields so the pages opened afterwards can read them
 * through the getters. onCreateView must run before any tap, since it creates the dialog and the
 * wedding options.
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

import com.brasavex.AppUtils;
import com.brasavex.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends android.support.v4.app.Fragment {

    private tabActivity activity;

    /**
     * Created once in onCreateView and reused by every task, so each task's onPreExecute replaces
     * the message and key listener left by the previous one.
     */
    protected ProgressDialog progressDialog;

    View internetRechargeView;
    View mobileRechargeView;
    View eVoucherView;
    View giftCardView;
    View parkIconView;
    View interTransferView;
    View khouryConView;
    View approvePayView;

    /**
     * -2 means the value has not yet been read from the arguments, and -1 is the fallback when the
     * arguments lack "position". Every openPage call passes this value.
     */
    private int position = -2;

    /**
     * Filled by ProductsTask and keyed by the upper-cased VMCategoryName of each product row, so
     * "Lynx" and "LYNX" rows share one Category.
     */
    public static Map<String, Category> providerMap;
    /**
     * Replaced several times: by the internet-recharge click handler, then by showPlans, then
     * appended to by showProducts.
     */
    public static List<String> providerNames;
    public static List<String> weddingOptions;
    /**
     * One TransactionGroup per plan across all providers in the plans reply, in response order;
     * the provider each plan belongs to is not recorded.
     */
    static List<TransactionGroup> internetPlans;
    public static List<Record> merchants;

    private static List<BrandCategory> categories;

    private View rootView;

    /**
     * Holds the InternetPlansTask and, in the debug path, the ProductsTask it starts. The
     * InternetPlansTask key listener cancels whatever this field holds when the key is pressed.
     */
    private AsyncTask<Object, Void, JSONObject> currentTask = null;

    public static List<TransactionGroup> getInternetPlans() {
        return internetPlans;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<NameValuePair> buildProductRequestParams() {

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("command", "cashunited"));

        nameValuePairs.add(new BasicNameValuePair("service", "get_products_from_db"));

        nameValuePairs.add(new BasicNameValuePair("PhoneNumber", ""));

        nameValuePairs.add(new BasicNameValuePair("CategoryID", ""));
        nameValuePairs.add(new BasicNameValuePair("Amount", ""));
        nameValuePairs.add(new BasicNameValuePair("TransactionID", ""));
        nameValuePairs.add(new BasicNameValuePair("ProductID", ""));
        nameValuePairs.add(new BasicNameValuePair("contract_number", ""));
        nameValuePairs.add(new BasicNameValuePair("contract_balance", ""));
        nameValuePairs.add(new BasicNameValuePair("Action", ""));
        nameValuePairs.add(new BasicNameValuePair("last_invoice_number", ""));
        nameValuePairs.add(new BasicNameValuePair("id_primary_account_number", ""));
        nameValuePairs.add(new BasicNameValuePair("id_account_balance", ""));
        nameValuePairs.add(new BasicNameValuePair("UserName", ""));


        nameValuePairs.add(new BasicNameValuePair("login", AppUtils.sessionId));
        nameValuePairs.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
        nameValuePairs.add(new BasicNameValuePair("checksum", ""));

        return nameValuePairs;
    }

    /**
     * Sends a one-field request (action=get_categories); CategoriesTask posts it and expects a
     * bare JSON array back.
     */
    private void requestCategories() {

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("action", "get_categories"));
        CategoriesTask categoriesTask = new CategoriesTask();
        categoriesTask.execute(nameValuePairs);
    }

    public List<String> getWeddingOptions() {
        return weddingOptions;
    }

    public List<Record> getMerchants() {
        return merchants;
    }

    public List<BrandCategory> getCategories() {
        return categories;
    }

    /**
     * Loads brand categories into the static categories list, then opens the category list
     * (BrandListFragment). It uses the fragment's shared progress dialog.
     */
    public class CategoriesTask extends AsyncTask {

        /**
         * One dialog per task instance, built on the UI thread when the task is constructed, so
         * activity must already be set.
         */
        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategories(params);
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object result) {
            showCategories((JSONArray) result);
        }

        @SuppressWarnings("unchecked")
        protected JSONArray fetchCategories(Object... params) {

            JSONArray response = null;
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[0];

            try {
                response = com.brasavex.HttpRequests.postFormJsonArray(nameValuePairs);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            return response;
        }

        protected void showCategories(JSONArray json) {

            try {

                // The static list is replaced before parsing. If a JSONException occurs midway, it
                // keeps the rows parsed so far and no page is opened.
                categories = new ArrayList<>();
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject categoryJson = json.getJSONObject(i);
                        BrandCategory category = new BrandCategory();
                        category.setName(categoryJson.getString("category_name"));
                        category.setId(categoryJson.getString("category_id"));
                        // The category code joins the image path and file name with "/". For
                        // example, path "img/cat" and name "food.png" give "img/cat/food.png".
                        category.setCategoryCode(categoryJson.getString("category_imagepath") + "/" + categoryJson.getString("category_imagename"));
                        categories.add(category);
                    }

                    Bundle bundle = new Bundle();
                    activity.openPage(position, com.bralevel.mpay.BrandListFragment.class.getCanonicalName(), bundle);
                    progressDialog.dismiss();
                } else {
                    dialog.setMessage("Error retrieving data");
                    dialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    dialog.show();
                }
            } catch (JSONException ex) {

                ex.printStackTrace();
            }

            // Reached on every path, including after the success branch has already dismissed the
            // dialog and after a JSONException.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading ....");
            progressDialog.show();

            // Set after show(); any key event on the dialog, not just back, cancels this task and
            // closes the dialog. Returning true consumes the event.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    cancel(true);
                    progressDialog.dismiss();

                    return true;
                }
            });

        }

    }

    public class MerchantListTask extends AsyncTask {

        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMerchants(params);
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object result) {
            showMerchants((JSONObject) result);
        }

        @SuppressWarnings("unchecked")
        protected JSONObject fetchMerchants(Object... params) {
            JSONObject response = null;
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[0];

            try {
                response = com.brasavex.HttpRequests.postFormJsonObject(nameValuePairs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return response;
        }

        /**
         * A null reply is swapped for an empty object so the getJSONObject below throws
         * JSONException. That routes network failures to the same "Error retrieving data" dialog
         * as malformed replies.
         */
        protected void showMerchants(JSONObject json) {
            if (json == null) json = new JSONObject();
            try {
                merchants = new ArrayList<>();
                JSONObject infoObject = json.getJSONObject("get_merchant_list");
                Log.e("AA", "response: " + infoObject.toString());
                // A status other than "ok" shows the server's "reason" text and leaves merchants
                // empty without opening a page.
                if (!infoObject.getString("status").equals("ok")) {
                    dialog.setMessage("" + infoObject.getString("reason"));
                    dialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    dialog.show();
                } else {
                    JSONArray merchantsArray = infoObject.getJSONArray("records");
                    for (int i = 0; i < merchantsArray.length(); i++) {
                        JSONObject merchantJson = merchantsArray.getJSONObject(i);
                        String id = merchantJson.getString("id");
                        Log.e("AWS", "merchant id : " + id);
                        // Each record must hold a "merchant info" object with number, name and
                        // office_name; a missing key aborts the whole list through the
                        // JSONException branch.
                        JSONObject merchantInfo = merchantJson.getJSONObject("merchant info");
                        String number = merchantInfo.getString("number");
                        String name = merchantInfo.getString("name");
                        String office = merchantInfo.getString("office_name");
                        Record merchant = new Record();
                        merchant.setKey(id);
                        merchant.setDetail(name);
                        // The office name overrides the merchant name when non-empty. For example,
                        // name "Shop A" with office "Branch 2" shows "Branch 2"; with office "" it
                        // shows "Shop A".
                        if (office.length() > 0) merchant.setDetail(office);
                        merchant.setTitle(number);
                        merchants.add(merchant);
                    }
                    Bundle extras = new Bundle();
                    activity.openPage(position, MerchantListFragment.class.getCanonicalName(), extras);
                }
            } catch (JSONException ex) {

                ex.printStackTrace();
                dialog.setMessage("Error retrieving data");
                dialog.show();
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    cancel(true);
                    progressDialog.dismiss();

                    return true;
                }
            });

            progressDialog.show();
        }
    }


    public class InternetPlansTask extends AsyncTask {

        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPlans(params);
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object result) {
            showPlans((JSONObject) result);
        }

        @SuppressWarnings("unchecked")
        protected JSONObject fetchPlans(Object... params) {
            JSONObject response = null;
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[0];

            try {
                response = com.brasavex.HttpRequests.postFormJsonObject(nameValuePairs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return response;
        }

        protected void showPlans(JSONObject json) {
            // A null reply becomes an empty object, so the lookup below throws and the error
            // dialog is shown.
            if (json == null) json = new JSONObject();
            try {
                // Replaces the list the click handler started, so only names from this reply (and,
                // in the debug path, from the product rows) remain.
                providerNames = new ArrayList<>();
                internetPlans = new ArrayList<>();
                providerNames = new ArrayList<>();

                JSONObject infoObject = json.getJSONObject("get_mobile_internet_plans_name");
                if (infoObject.getString("status").equals("ok")) {
                    JSONArray providers = infoObject.getJSONArray("providers");
                    for (int i = 0; i < providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        String name = provider.getString("name");
                        providerNames.add(name);
                        JSONArray plans = provider.getJSONArray("plans");
                        for (int g = 0; g < plans.length(); g++) {

                            TransactionGroup group = new TransactionGroup();
                            JSONObject plan = plans.getJSONObject(g);
                            group.setName(plan.getString("plan"));
                            // The plan's "is_dsl" value is stored as the group's type.
                            group.setType(plan.getString("is_dsl"));
                            internetPlans.add(group);
                        }
                    }
                    // When enabled, the product list is loaded as well before the provider page opens
                    if (AppUtils.debugEnabled) {

                        // The progress dialog is left showing here; ProductsTask's empty
                        // onPreExecute relies on it and dismisses it in showProducts.
                        currentTask = new ProductsTask();
                        currentTask.execute(buildProductRequestParams());
                    } else {
                        Bundle bundle = new Bundle();
                        activity.openPage(position, IntenetRechargeProviderActivity.class.getCanonicalName(), bundle);
                        progressDialog.dismiss();
                    }


                } else {
                    dialog.setMessage("" + infoObject.getString("reason"));
                    dialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    dialog.show();
                    progressDialog.dismiss();
                }
            } catch (JSONException ex) {

                ex.printStackTrace();
                dialog.setMessage("Error retrieving data");
                dialog.show();
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Loading ....");
            progressDialog.show();

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    // Cancels currentTask rather than this task. Once the debug path has started
                    // ProductsTask, the key therefore stops the product fetch.
                    currentTask.cancel(true);
                    progressDialog.dismiss();

                    return true;
                }
            });

        }
    }

    /**
     * Loads the product catalogue and groups it into providerMap: one Category per upper-cased
     * VMCategoryName, one Brand per VMSubCategoryName inside it. It then opens the internet
     * recharge provider page. It is started only from showPlans.
     */
    public class ProductsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchProducts(params);
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object result) {
            showProducts((JSONObject) result);
        }

        @SuppressWarnings("unchecked")
        protected JSONObject fetchProducts(Object... params) {

            JSONObject result = null;
            ArrayList<NameValuePair> nameValuePairs = (ArrayList<NameValuePair>) params[0];


            try {
                result = com.brasavex.HttpRequests.postFormJsonObject(nameValuePairs);

            } catch (Exception ex) {

                ex.printStackTrace();
            }

            return result;
        }

        protected void showProducts(JSONObject result) {

            Log.e("AWS", "Result : " + result);

            // A null reply skips both the map rebuild and the page switch, but the dialog is still
            // dismissed below.
            if (result != null) {

                providerMap = new HashMap<>();

                try {
                    JSONObject cashunited = result.getJSONObject("cashunited");
                    // The "result" field holds the array as a JSON string, so it is parsed a
                    // second time into a JSONArray.
                    JSONArray cashunitedArray = new JSONArray(cashunited.getString("result"));

                    Log.e("AWS", " Cash United Y: " + cashunitedArray.length());

                    for (int i = 0; i < cashunitedArray.length(); i++) {
                        JSONObject row = cashunitedArray.getJSONObject(i);
                        // Reply columns are stored in CatalogItem fields with other names.
                        // VMCategoryName goes into expiry and VMSubCategoryName into kind, and
                        // these two drive the grouping below.
                        CatalogItem product = new CatalogItem();
                        product.setName(row.getString("VMGroupName"));
                        product.setType(row.getString("VMCategoryGroup"));
                        product.setTitle(row.getString("VMCategory"));
                        product.setKey(row.getString("VMProduct"));
                        product.setAmount(row.getString("VMProductDescription"));
                        product.setBalance(row.getString("VMPrice"));
                        product.setStatus(row.getString("VMCurrency"));
                        product.setDate(row.getString("VMCategoryID"));
                        product.setReference(row.getString("VMProductID"));
                        product.setId(row.getString("ind"));
                        product.setExpiry(row.getString("VMCategoryName"));
                        product.setNote(row.getString("VMSubCategoryID"));
                        product.setKind(row.getString("VMSubCategoryName"));
                        product.setOwner(row.getString("VMActive"));
                        product.setLabel(row.getString("VMUpdated"));

                        // The first row for a provider creates its Category, adds the name to
                        // providerNames and picks an image code. Names other than the four listed
                        // get "". For example, rows for "wise", "WISE", "Other" create two
                        // categories, "WISE" with "wise.png" and "OTHER" with "".
                        if (!providerMap.containsKey(product.getExpiry().toUpperCase())) {
                            Category category = new Category();
                            providerNames.add(product.getExpiry().toUpperCase());

                            if (product.getExpiry().toUpperCase().equalsIgnoreCase("LYNX")) {
                                category.setCode("lynx.png");

                            } else if (product.getExpiry().toUpperCase().equalsIgnoreCase("SODETEL")) {
                                category.setCode("sodetel.png");
                            } else if (product.getExpiry().toUpperCase().equalsIgnoreCase("WISE")) {
                                category.setCode("wise.png");

                            } else if (product.getExpiry().toUpperCase().equalsIgnoreCase("IDM")) {
                                category.setCode("idm.png");

                            } else {
                                category.setCode("");
                            }


                            category.setName(product.getExpiry().toUpperCase());
                            Brand brand = new Brand();
                            brand.setName(product.getKind());
                            brand.addItem(product);
                            category.addBrand(brand);
                            providerMap.put(product.getExpiry().toUpperCase(), category);
                        } else {
                            Category category = providerMap.get(product.getExpiry().toUpperCase());
                            // Later rows for a known provider reuse the Brand keyed by the row's
                            // sub-category name, or add a new Brand when none matches.
                            Brand brand = category.getBrands().get(product.getKind());
                            if (brand != null) {
                                brand.addItem(product);
                            } else {
                                brand = new Brand();
                                brand.setName(product.getKind());
                                brand.addItem(product);
                                category.addBrand(brand);
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    activity.openPage(position, IntenetRechargeProviderActivity.class.getCanonicalName(), bundle);

                } catch (JSONException jsonException) {

                    Log.e("AWS", " Cash United  JSONException: " + jsonException.toString());
                }


            }

            progressDialog.dismiss();
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be a tabActivity, since every page switch goes through its openPage.
        activity = (tabActivity) getActivity();
        // Reading the argument only while the sentinel is set keeps the first value when the view
        // is recreated for the same fragment instance.
        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_services, container, false);

        // Static options read later by WeddingListFragment; they exist only after this view has
        // been created.
        weddingOptions = new ArrayList<>();
        weddingOptions.add("Wedding List");
        weddingOptions.add("Wedding Gifts");
        // The shared dialog must exist before any task runs, since every onPreExecute uses it.
        progressDialog = new ProgressDialog(activity);


        eVoucherView = rootView.findViewById(R.id.e_voucher);

        eVoucherView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                requestCategories();

            }

        });

        giftCardView = rootView.findViewById(R.id.gift_card);
        giftCardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog dialog = new AlertDialog.Builder(activity).create();

                dialog.setTitle("Coming Soon");

                dialog.setMessage("Gift Card is comming soon.");
                dialog.setButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                dialog.show();

            }

        });
        interTransferView = rootView.findViewById(R.id.inter_transfer);
        interTransferView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Disabled to block repeat taps while the page opens; onResume() enables it again.
                interTransferView.setEnabled(false);


                Bundle bundle = new Bundle();
                activity.openPage(position, TransactionMenuFragment.class.getCanonicalName(), bundle);

            }

        });

        khouryConView = rootView.findViewById(R.id.khouryi_con);
        khouryConView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same repeat-tap guard as the transfer tile; onResume re-enables it.
                khouryConView.setEnabled(false);

                Bundle bundle = new Bundle();
                activity.openPage(position, WeddingListFragment.class.getCanonicalName(), bundle);
            }

        });

        parkIconView = rootView.findViewById(R.id.ParkIcon);
        parkIconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                parkIconView.setEnabled(false);

                Bundle bundle = new Bundle();
                activity.openPage(position, Parking_fine.class.getCanonicalName(), bundle);
            }

        });

        internetRechargeView = rootView.findViewById(R.id.internet_rech_icon);
        internetRechargeView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // This single-entry list is replaced when InternetPlansTask parses the reply.
                providerNames = new ArrayList<>();
                providerNames.add("CYBERIA");

                String username = AppUtils.getLogin(activity.getApplicationContext());
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("command", "get_mobile_internet_plans_name"));
                nameValuePairs.add(new BasicNameValuePair("login", "" + username));
                nameValuePairs.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
                // The checksum is AppUtils.buildSignature over the login concatenated with the
                // pin; the same login and pin are also sent in clear fields.
                nameValuePairs.add(new BasicNameValuePair("checksum", "" + AppUtils.buildSignature(username + AppUtils.pin, activity.getApplicationContext())));

                // Stored in currentTask so the dialog's key listener, and the debug-path chaining,
                // can reach it.
                currentTask = new InternetPlansTask();
                currentTask.execute(nameValuePairs);

            }

        });
        mobileRechargeView = rootView.findViewById(R.id.mob_rech_icon);
        mobileRechargeView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mobileRechargeView.setEnabled(false);

                Bundle bundle = new Bundle();
                activity.openPage(position, MobileRecharge.class.getCanonicalName(), bundle);

            }

        });

        approvePayView = rootView.findViewById(R.id.approve_pay_icon);
        approvePayView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String username = AppUtils.getLogin(activity.getApplicationContext());
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                nameValuePairs.add(new BasicNameValuePair("command", "get_merchant_list"));
                nameValuePairs.add(new BasicNameValuePair("login", "" + username));
                nameValuePairs.add(new BasicNameValuePair("pin", "" + AppUtils.pin));
                nameValuePairs.add(new BasicNameValuePair("checksum", "" + AppUtils.buildSignature(username + AppUtils.pin, activity.getApplicationContext())));


                // Held in a local that shadows the currentTask field; this task's own key listener
                // cancels it.
                MerchantListTask currentTask = new MerchantListTask();
                currentTask.execute(nameValuePairs);
            }

        });

        return rootView;
    }

    public List<String> getProviderNames() {
        return providerNames;
    }

    @Override
    public void onResume() {
        super.onResume();

        khouryConView.setEnabled(true);
        parkIconView.setEnabled(true);
        mobileRechargeView.setEnabled(true);
        eVoucherView.setEnabled(true);
        giftCardView.setEnabled(true);
        interTransferView.setEnabled(true);
    }


}
