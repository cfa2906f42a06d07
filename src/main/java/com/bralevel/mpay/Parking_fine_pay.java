/*
 * Confirms and pays a parking fine found by Parking_fine. onCreateView copies the amount,
 * currency, plate and ticket from the fragment arguments into fields and shows them. A click on
 * confirm sends the plate and ticket, with the login and the PIN typed on this page, signed by a
 * checksum, through a PayFineTask. The task posts the form off the main thread behind a progress
 * dialog that cannot be dismissed. It then shows either the server's reason or a success message,
 * and on success asks the activity to reset to its root page.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Parking_fine_pay extends android.support.v4.app.Fragment {

    private tabActivity activity;
    private View rootView;
    /**
     * -2 means not yet read; the first onCreateView replaces it from the arguments, or with -1
     * when they lack a position.
     */
    private int position = -2;
    String currency;
    String fineAmount;
    String ticketNumber;
    String plateNumber;
    /**
     * Read from the PIN field on each confirm click, so this request signs and sends the typed PIN
     * rather than AppUtils.pin.
     */
    String pin;
    TextView amountView;
    TextView plateView;
    TextView ticketView;
    Button confirmButton;
    EditText pinField;
    /**
     * Must equal the keys Parking_fine writes the arguments under, or the getString calls below
     * return nothing.
     */
    public final String FINE_AMOUNT_KEY ="fine_amount";
    public final String CURRENCY_KEY ="currency";
    public final String PLATE_NUMBER_KEY ="platenum";
    public final String TICKET_NUMBER_KEY ="ticketnumber";

    public Parking_fine_pay() {
    }

    /**
     * Created in the confirm click, so activity is already set when its dialogs are built.
     */
    public class PayFineTask extends AsyncTask {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        protected JSONObject submitPayment(Object... params) {

            JSONObject json = null;

            try {
                // Returns null on any exception; handleResult takes that as an empty reply.
                json = HttpRequests.postFormJsonObject((ArrayList) params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return json;
        }

        protected void handleResult(JSONObject json) {
            // An empty object makes the next lookup throw JSONException, which ends in the
            // connection-error alert.
            if (json == null) json = new JSONObject();
            try {
                JSONObject result = json.getJSONObject("fine_payment");
                if (!result.getString("status").equals("ok")) {
                    alertDialog.setMessage(""+result.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();
                } else {
                    // Built from the fields read in onCreateView, not from the reply, so it
                    // repeats the values shown before paying.
                    alertDialog.setMessage("Your parking fine of " + currency + AppUtils.formatAmount(""+fineAmount) + " for ticket "+ticketNumber+ " & license plate number " + plateNumber+ " was successfully paid. Call Center: 1234");
                    activity.resetToRoot();
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    alertDialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);
            }
            // Reached after either branch or a JSONException.
            progressDialog.dismiss();
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return submitPayment(params);
        }

        @Override
        protected void onPostExecute(Object json) {
            handleResult((JSONObject) json);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // Neither back nor a touch outside can close the dialog, so the payment cannot be
            // cancelled from the UI and the dialog closes only in handleResult.
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments()!= null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_parking_fine_pay, container, false);
        amountView = (TextView) rootView.findViewById(R.id.textView3);
        plateView = (TextView) rootView.findViewById(R.id.plan);
        ticketView = (TextView) rootView.findViewById(R.id.textView1);
        pinField = (EditText) rootView.findViewById(R.id.LogPin);
        confirmButton = (Button) rootView.findViewById(R.id.confirm);

        // Without arguments the fields stay null and the labels keep their layout text.
        if (getArguments()!= null) {
            fineAmount = getArguments().getString(FINE_AMOUNT_KEY);
            currency = getArguments().getString(CURRENCY_KEY);
            plateNumber = getArguments().getString(PLATE_NUMBER_KEY);
            ticketNumber = getArguments().getString(TICKET_NUMBER_KEY);

            // The currency is placed directly before the formatted amount with no space between
            // them.
            amountView.setText(""+currency+AppUtils.formatAmount(""+fineAmount));
            plateView.setText(plateNumber);
            ticketView.setText(ticketNumber);
        }

       confirmButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The PIN is not checked for emptiness; whatever the field holds is sent and
               // signed.
               pin = pinField.getText().toString();
               String login = AppUtils.getLogin(activity.getApplicationContext());

               ArrayList<BasicNameValuePair> postData = new ArrayList<>();

               postData.add(new BasicNameValuePair("command","fine_payment"));
               postData.add(new BasicNameValuePair("login",""+login));
               postData.add(new BasicNameValuePair("pin",""+pin));
               postData.add(new BasicNameValuePair("ticket_number",""+ticketNumber));
               postData.add(new BasicNameValuePair("plate_number",""+plateNumber));
               // Uses the same checksum order as the lookup request: login, pin, ticket, plate,
               // joined with no separator.
               String payload = login+pin+ticketNumber+plateNumber;
               postData.add(new BasicNameValuePair("checksum",""+AppUtils.buildSignature(payload, activity.getApplicationContext())));
               new PayFineTask().execute(postData);
           }
       });
        return rootView;
    }
}
