/*
 * Lets the user replace the current PIN. The three fields are checked for emptiness, and the new
 * PIN must match its confirmation. Then a changepin command with a signature is posted through
 * PinChangeTask. On an ok reply the returned certificate is saved, the new PIN is put into
 * AppUtils.pin and tabActivity is started. Otherwise the server's reason or a connection error is
 * shown. The newPin field carries the typed value from the click handler to the response handler.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;
import com.brasavex.LockableActivity;

/**
 * ChangeFirstPasswordActvity Screen
 *
 */
public class ChangeFirstPasswordActvity extends LockableActivity {

    /**
     * Set on each click and read in handleResponse, so it holds the value from the most recent
     * click when the reply arrives.
     */
    String newPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_first_password);

        Button updateButton = (Button) findViewById(R.id.updateFpwd);

        // error popup
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText currentPinField=(EditText)findViewById(R.id.CFPcurrentpin);
                EditText newPinField=(EditText)findViewById(R.id.CFPnewpin);
                EditText confirmPinField=(EditText)findViewById(R.id.CFPconfnewpin);

                String currentPin = currentPinField.getText().toString();
                newPin = newPinField.getText().toString();
                String confNewPin = confirmPinField.getText().toString();

                // The emptiness check runs first, so blank fields get the fill-in message rather
                // than the mismatch message.
                if (
                        newPin.equals("") || currentPin.equals("") ||
                                confNewPin.equals("")) {

                    alertDialog.setMessage("please fill all the required fields. call center: 5555");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else if (
                        !newPin.equals(confNewPin)
                        ) {

                    // Reached only when all three fields are filled and the new PIN differs from
                    // its confirmation by exact string comparison.
                    alertDialog.setMessage("New PIN and Confirm PIN are not same please try again.call center: 5555.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    String login = AppUtils.getLogin(getApplicationContext());
                    ArrayList<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();

                    postParameters.add(new BasicNameValuePair("command", "changepin"));
                    postParameters.add(new BasicNameValuePair("login", "" + login));
                    postParameters.add(new BasicNameValuePair("pin", "" + currentPin));
                    postParameters.add(new BasicNameValuePair("new_pin", "" + newPin));
                    // The imei field is the literal word empty, and the same word ends the
                    // signature input below.
                    postParameters.add(new BasicNameValuePair("imei", "empty"));

                    // The input is login, current PIN, new PIN and "empty" joined in that order.
                    // For example, login "u1" with PINs "1111" and "2222" gives "u111112222empty".
                    String checksum = AppUtils.buildSignature(login + currentPin + newPin + "empty",
                            getApplicationContext());

                    postParameters.add(new BasicNameValuePair("checksum", "" + checksum));

                    new PinChangeTask().execute(postParameters);

                }
            }
        });

    }

    public class PinChangeTask extends AsyncTask {
        /**
         * Both dialogs use the activity as their context and are created on the UI thread when the
         * task is built.
         */
        ProgressDialog progressDialog = new ProgressDialog(ChangeFirstPasswordActvity.this);
        AlertDialog alertDialog = new AlertDialog.Builder(ChangeFirstPasswordActvity.this).create();

        @Override
        protected Object doInBackground(Object[] params) {
            return requestJson(params);
        }

        /**
         * Any exception from the request is printed and yields null instead of propagating.
         */
        protected JSONObject requestJson(Object[] params) {
            JSONObject jsonObject = null;
            try {
                jsonObject = HttpRequests.postFormJsonObject((ArrayList<org.apache.http.NameValuePair>) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }

        protected void handleResponse(JSONObject response) {
            // A null result from a failed request takes the same path as an empty reply.
            if (response == null) response = new JSONObject();
            try {
                // A missing changepin, status, reason or icertificate key throws JSONException,
                // which shows the connection error.
                response = response.getJSONObject("changepin");

                if (!response.getString("status").equals("ok")) {
                    alertDialog.setMessage("" + response.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();
                } else {

                    // getString runs before saveCertif. If the certificate key is missing, nothing
                    // is saved, AppUtils.pin stays as it was and no screen is started.
                    AppUtils.saveCertif(response.getString("icertificate"), getApplicationContext());

                    AppUtils.pin = newPin;

                    // Starts tabActivity without finishing this activity.
                    Intent intent = new Intent(ChangeFirstPasswordActvity.this, tabActivity.class);

                    startActivity(intent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showConnectionError(alertDialog);
            }
            // Reached on the error, success and exception paths alike.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Touching outside and pressing back both leave the dialog open until the reply is
            // handled.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
