/*
 * Lets the user look up a parking fine by plate and ticket number, then opens the payment page
 * with the result. A click on the fetch button checks that both fields are filled, builds a signed
 * form request and runs a FineAmountTask. The task posts the form off the main thread behind a
 * progress dialog. On an ok reply it opens Parking_fine_pay with the amount, currency, plate and
 * ticket in its arguments; on any other reply it shows the server's reason in an alert. The click
 * writes plateNumber and ticketNumber, and the task reads them back when the reply arrives.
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
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Parking_fine extends android.support.v4.app.Fragment {

    private tabActivity activity;
    private View rootView;
    /**
     * -2 means not yet read; onCreateView replaces it once from the arguments, or with -1 if they
     * lack a position. The value is passed to openPage when the payment page is opened.
     */
    private int position = -2;
    /**
     * Set on each fetch click and read by FineAmountTask when it builds the arguments for the
     * payment page.
     */
    String ticketNumber;
    String plateNumber;
    Button fetchButton;
    EditText plateField;
    EditText ticketField;

    /**
     * These key strings must stay equal to the ones Parking_fine_pay declares, because it reads
     * its arguments under the same names.
     */
    public final String FINE_AMOUNT_KEY ="fine_amount";
    public final String CURRENCY_KEY ="currency";
    public final String PLATE_NUMBER_KEY ="platenum";
    public final String TICKET_NUMBER_KEY ="ticketnumber";

    public Parking_fine() {
    }

    /**
     * Both dialogs are built when the task is created, so activity must already be set, which
     * onCreateView does before any click.
     */
    public class FineAmountTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        /**
         * Runs on the background thread, and params[0] is the form list built by the click
         * handler. Any exception is printed and yields null.
         */
        protected JSONObject fetchFineAmount(Object... params) {

            JSONObject json = null;

            try {
                json = HttpRequests.postFormJsonObject((ArrayList) params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        protected void handleResult(JSONObject json) {
            // With an empty object the lookup below throws JSONException, so a failed or null
            // request ends in the connection-error alert.
            if (json == null) json = new JSONObject();
            try {
                JSONObject result = json.getJSONObject("get_fine_amount");
                // A status other than ok shows the server's reason. A missing status or reason key
                // also throws and falls through to the connection error.
                if (!result.getString("status").equals("ok")) {
                    alertDialog.setMessage(""+result.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();
                } else {
                    // On success the next page gets the fine data from the reply, plus the plate
                    // and ticket the user submitted, under the keys declared above.
                    Bundle args = new Bundle();
                    args.putString(FINE_AMOUNT_KEY, result.getString("fine_amount"));
                    args.putString(CURRENCY_KEY, result.getString("currency"));
                    args.putString(PLATE_NUMBER_KEY, plateNumber);
                    args.putString(TICKET_NUMBER_KEY, ticketNumber);
                    activity.openPage(position, Parking_fine_pay.class.getCanonicalName(), args);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);
            }
            // Reached after either branch or a JSONException, so the progress dialog is closed on
            // every path through this method.
            progressDialog.dismiss();
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFineAmount(params);
        }

        @Override
        protected void onCancelled() {
            Log.e("AWS", "InternetrechargeRequetHttp canceled");
        }

        @Override
        protected void onPostExecute(Object json) {
            handleResult((JSONObject) json);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Any key event on the dialog, such as back, cancels the task. With cancel(true),
            // AsyncTask calls onCancelled instead of onPostExecute, so no reply is handled and no
            // page is opened.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    Log.e("AWS", " onKey currentAsyncTask.cancel(true);");
                    FineAmountTask.this.cancel(true);
                    progressDialog.dismiss();
                    // Returning true consumes the key, so the dialog does not also process it.
                    return true;
                }
            });

            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments()!= null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_parking_fine, container, false);
        fetchButton = (Button) rootView.findViewById(R.id.bFinPayGetAmnt);
        plateField = (EditText) rootView.findViewById(R.id.askDestNum);
        ticketField = (EditText) rootView.findViewById(R.id.askAmnt);

        // This alert only reports empty fields; each task builds its own alert for server replies.
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        final AlertDialog alertDialog = alert.create();

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plateNumber = plateField.getText().toString();
                ticketNumber = ticketField.getText().toString();

                // Both fields must be non-empty strings. Text made only of spaces still counts as
                // filled.
                if (!plateNumber.equals("") && !ticketNumber.equals("")) {
                    String login = AppUtils.getLogin(activity.getApplicationContext());
                    String pin = AppUtils.pin;

                    ArrayList<BasicNameValuePair> postData = new ArrayList<>();

                    postData.add(new BasicNameValuePair("command","get_fine_amount"));
                    postData.add(new BasicNameValuePair("login",""+login));
                    postData.add(new BasicNameValuePair("pin",""+AppUtils.pin));
                    postData.add(new BasicNameValuePair("ticket_number",""+ticketNumber));
                    postData.add(new BasicNameValuePair("plate_number",""+plateNumber));
                    // The checksum input joins login, pin, ticket and plate in that order with no
                    // separator. For example, login "u1", pin "12", ticket "T9" and plate "AB"
                    // give "u112T9AB".
                    String payload = login+pin+ticketNumber+plateNumber;
                    postData.add(new BasicNameValuePair("checksum",""+AppUtils.buildSignature(payload, activity.getApplicationContext())));
                    // Each click starts a new task with its own dialogs, and the form list reaches
                    // doInBackground as params[0].
                    new FineAmountTask().execute(postData);
                }
                else {
                    alertDialog.setMessage("Please fill all the required fields");

                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();
                }

            }
        });
    return rootView;
    }
}
