/*
 * Moves the account off this device. It asks for the PIN and a confirmation, then posts a
 * changedevice command. On an ok reply it clears stored preferences and exits the app. The click
 * handler stores the typed PIN in a field so that the confirm handler can read it later. The
 * confirm handler builds the form parameters (command, login, pin, checksum) and starts
 * DeviceChangeTask. That task shows a blocking progress dialog, sends the request off the main
 * thread and handles the JSON reply back on it.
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

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasavex.AppUtils;
import com.brasavex.HttpRequests;

/**
 * Change Device Screen
 *
 *
 */
public class ChangeDevice extends android.support.v4.app.Fragment {
    /**
     * Written on each button click and read when the user confirms, so it holds the PIN from the
     * most recent click.
     */
    String pin;
    private tabActivity hostActivity;
    /**
     * -2 means the argument has not been read yet, and -1 means arguments existed but held no
     * position.
     */
    private int position = -2;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hostActivity = (tabActivity) getActivity();
        if (position == -2) {

            // get position from bundle
            if (getArguments()!=null)
                position=getArguments() != null ? getArguments().getInt("position", -1) : -1;

        }
        rootView = inflater.inflate(R.layout.activity_change_device, container, false);

        Button button=(Button)rootView.findViewById(R.id.chgDevice);
        // error popup
        final AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText pinText=(EditText)rootView.findViewById(R.id.ChgDevpin);
                pin=pinText.getText().toString();
                // Only an empty PIN is rejected here, and any other text is sent as typed.
                if (pin.equals("")) {

                    alertDialog.setMessage("please fill all the required fields. call center: 5555");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    new AlertDialog.Builder(hostActivity).setMessage("your account will be removed" +
                            " from that device and the application will be closed. " +
                            "Confirm?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String login = AppUtils.getLogin(hostActivity.getApplicationContext());
                                    ArrayList<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();

                                    postParameters.add(new BasicNameValuePair("command", "changedevice"));
                                    postParameters.add(new BasicNameValuePair("login", "" + login));
                                    postParameters.add(new BasicNameValuePair("pin", "" + pin));

                                    // The signature input is the login followed directly by the
                                    // PIN, the same two values sent as separate fields.
                                    String checksum = AppUtils.buildSignature(login + pin, hostActivity.getApplicationContext());

                                    postParameters.add(new BasicNameValuePair("checksum", "" + checksum));

                                    // The list becomes the task's first parameter, and requestJson
                                    // casts params[0] back to a list of name-value pairs.
                                    new DeviceChangeTask().execute(postParameters);

                                }
                            }).create().show();

                }
            }
        });
        return rootView;
    }

    public class DeviceChangeTask extends AsyncTask {
        /**
         * Both dialogs are created when the task is constructed, using hostActivity as their
         * context, so the task must be built after onCreateView has set hostActivity.
         */
        ProgressDialog progressDialog = new ProgressDialog(hostActivity);
        AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).create();

        @Override
        protected Object doInBackground(Object[] params) {
            return requestJson(params);
        }

        /**
         * Any exception from the request is printed and turns into a null result, which
         * handleResponse treats like an empty reply.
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
            // An empty object has no changedevice key, so the next call throws and the catch shows
            // the connection error.
            if (response == null) response = new JSONObject();
            try {
                response = response.getJSONObject("changedevice");

                // A status other than ok shows the server's reason. A missing status or reason key
                // throws JSONException and lands in the catch instead.
                if (!response.getString("status").equals("ok")) {
                    alertDialog.setMessage("" + response.getString("reason"));
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();
                } else {
                    // On success the stored preferences are cleared first, and only then is the
                    // host's exitApp called.
                    AppUtils.clearPreferences(hostActivity.getApplicationContext());
                    hostActivity.exitApp();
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
            // Touching outside and pressing back both leave the dialog open, so only
            // handleResponse dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading ....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
