/*
 * Lets the user change their PIN. A button checks three PIN fields, then posts a changepin form
 * signed over the login, current PIN, new PIN and a fixed imei value. ChangePinTask sends it on a
 * background thread. On an ok reply it saves the returned certificate, stores the new PIN in
 * AppUtils.pin and returns the activity to its root page; any other status shows the server's
 * reason. The new PIN passes from the click to the reply through the fragment's newPin field.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePinFragment extends Fragment {

    private View rootView;
    private tabActivity activity;
    /**
     * Set on each click and read by ChangePinTask on success, so it holds the PIN that was sent in
     * the latest request.
     */
    String newPin;
    /**
     * -2 means the position has not been read yet; it is read once from the arguments, with -1 as
     * the default.
     */
    private int position = -2;

    public ChangePinFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_change_first_password, container, false);


        Button updateFpwd = (Button) rootView.findViewById(R.id.updateFpwd);
        // One dialog serves both validation messages; each time, its message and button are set
        // again before it is shown.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        updateFpwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                EditText currentPinField = (EditText) rootView.findViewById(R.id.CFPcurrentpin);
                EditText newPinField = (EditText) rootView.findViewById(R.id.CFPnewpin);

                EditText confirmPinField = (EditText) rootView.findViewById(R.id.CFPconfnewpin);

                String curpin = currentPinField.getText().toString();

                newPin = newPinField.getText().toString();

                String confpin = confirmPinField.getText().toString();

                // Any empty field stops here with a message, and no request is sent.
                if (curpin.equals("") || newPin.equals("") || confpin.equals("")) {
                    alertDialog.setMessage("please fill all the required fields. call center: 5555");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                } else {
                    // A request is built only when new and confirm match. The current PIN is not
                    // compared here; it is only sent as pin.
                    if (newPin.equals(confpin)) {
                        String login = AppUtils.getLogin(activity.getApplicationContext());
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs.add(new BasicNameValuePair("command", "changepin"));
                        nameValuePairs.add(new BasicNameValuePair("login", "" + login));
                        nameValuePairs.add(new BasicNameValuePair("pin", "" + curpin));
                        nameValuePairs.add(new BasicNameValuePair("new_pin", "" + newPin));
                        nameValuePairs.add(new BasicNameValuePair("imei", "empty"));
                        // The signature covers login + current PIN + new PIN + the literal also
                        // sent as imei. For example, login abc with PINs 1111 and 2222 signs
                        // abc11112222empty, so the two imei values must stay the same.
                        nameValuePairs.add(new BasicNameValuePair("checksum", "" + AppUtils.buildSignature(login + curpin + newPin + "empty", activity.getApplicationContext())));
                        new ChangePinTask().execute(nameValuePairs);
                    } else {
                        alertDialog.setMessage("New PIN and Confirm PIN are not same please try again.call center: 5555.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });
        return rootView;
    }

    public class ChangePinTask extends AsyncTask {

        /**
         * Both dialogs are built from activity at construction, so the task must be created after
         * onCreateView.
         */
        ProgressDialog progressDialog = new ProgressDialog(activity);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        /**
         * Exceptions from the post are printed and become a null result.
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
            String status;
            // A null reply becomes an empty object, so the missing changepin key raises
            // JSONException and the connection error is shown.
            if (data == null) data = new JSONObject();
            try {
                JSONObject content = data.getJSONObject("changepin");
                status = content.getString("status");

                // On success the icertificate is saved and AppUtils.pin takes the new PIN. Later
                // requests that sign with AppUtils.pin, such as the balances request, then use it.
                // The keyboard is hidden before the reset to the root page.
                if (status.equals("ok")) {
                    String certif = content.getString("icertificate");
                    AppUtils.saveCertif(certif, activity.getApplicationContext());

                    AppUtils.pin = newPin;
                    Log.e("AWS", " password has been changed gobacktothetop is called");
                    activity.hideKeyboard();
                    activity.resetToRoot();
                } else {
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
            // Reached on every path, so the progress dialog closes after any reply.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            // This dialog cannot be cancelled, so the user cannot stop the task and handleResponse
            // always runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((JSONObject) result);
        }
    }
}
