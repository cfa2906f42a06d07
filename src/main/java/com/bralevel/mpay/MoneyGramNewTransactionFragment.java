/*
 * Collects the destination country and a whole-number amount for a money transfer, then opens
 * TransferDetailsFragment in the same tab. In last-transaction mode the country, amount and
 * recipient details arrive in the arguments and the form is prefilled. The terms and fraud-warning
 * views are hidden, the terms checkbox is no longer required, and the recipient details are passed
 * forward unchanged. On Next the country name in the field is matched against the rate list, and
 * the match is stored in the static currentCountry; TransferDetailsFragment reads it through
 * getCurrentCountry when it builds its view. The country field is read-only and is filled by
 * picking from a dropdown of the same rate list.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MoneyGramNewTransactionFragment extends Fragment {
    Button nextButton;
    boolean lastTransaction;
    EditText amountField;
    CheckBox termsCheckBox;
    TextView fraudWarningView;
    TextView termsAndConditionsView;
    private tabActivity activity;
    AutoCompleteTextView countryField;
    List<CountryRate> countries;
    /**
     * Shared with the next page through getCurrentCountry. It stays null until a Next press finds
     * a matching country name. Because it is static, it keeps its last match across fragment
     * instances.
     */
    public static CountryRate currentCountry = null;
    private View rootView;
    private AlertDialog dialog;
    /**
     * Same sentinel as the other pages: -2 means the tab index has not been read yet, so it is
     * taken from the arguments only once, or set to -1 if the key is absent.
     */
    private int position = -2;
    String amount, purpose, source, firstName, fathersName, lastName, recipientPhoneNumber,
            countryName, currencyCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Reset on every view creation and re-read from the arguments below, so a fragment without
        // the flag always shows the full form.
        lastTransaction = false;
        activity = (tabActivity) getActivity();
        if (position == -2) {
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
            }
        }
        if (getArguments() != null) {
            lastTransaction = getArguments().getBoolean("last_transaction");
        }
        rootView = inflater.inflate(R.layout.money_gram_new_transaction_page, container, false);

        dialog = new AlertDialog.Builder(activity).create();

        termsAndConditionsView = (TextView) rootView.findViewById(R.id.term_and_conditions);
        fraudWarningView = (TextView) rootView.findViewById(R.id.fraud_warning);
        countryField = (AutoCompleteTextView) rootView.findViewById(R.id.country);
        amountField = (EditText) rootView.findViewById(R.id.amount);
        nextButton = (Button) rootView.findViewById(R.id.next);
        termsCheckBox = (CheckBox) rootView.findViewById(R.id.acceptCheckBox);

        countries = new ArrayList<CountryRate>();
        // This list drives both the dropdown built further down and the name lookup on Next, so it
        // is loaded before either.
        countries = new TransactionMenuFragment().getCountryRates();

        // getArguments() cannot be null here, because lastTransaction can only be true after being
        // read from the arguments.
        if (lastTransaction) {
            countryName = getArguments().getString("country");
            amount = getArguments().getString("amount");
            purpose = getArguments().getString("purpose");
            source = getArguments().getString("source");
            firstName = getArguments().getString("first_name");
            fathersName = getArguments().getString("fathers_name");
            lastName = getArguments().getString("last_name");
            recipientPhoneNumber = getArguments().getString("recipient_phone_number");

            countryField.setText(countryName);
            amountField.setText(amount);

            fraudWarningView.setVisibility(View.GONE);
            termsAndConditionsView.setVisibility(View.GONE);

            LinearLayout termsAndConditionViewLayout = (LinearLayout) rootView
                    .findViewById(R.id.terms_and_conditions_layout);
            termsAndConditionViewLayout.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Validation depends on the mode: the prefilled form needs only amount and
                // country, while the new form also needs the terms box ticked.
                if (lastTransaction) {
                    if (amountField.getText().toString().equalsIgnoreCase("")
                            || countryField.getText().toString().equalsIgnoreCase("")) {
                        dialog.setMessage("Please fill all the required fields");
                        dialog.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                        return;
                    }
                }
                else {
                    if (!(termsCheckBox.isChecked())
                            || amountField.getText().toString().equalsIgnoreCase("")
                            || countryField.getText().toString().equalsIgnoreCase("")) {
                        dialog.setMessage("Please fill all the required fields");
                        dialog.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                        return;
                    }
                }

                String cntryName = countryField.getText().toString();

                // The match ignores case and the loop does not stop early. With duplicate names
                // the last one wins; with no match, currentCountry keeps whatever it held before.
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).getCountryName().equalsIgnoreCase(cntryName)) {
                        currentCountry = countries.get(i);
                    }
                }

                Bundle bundle = new Bundle();
                // Anything that is not a whole number, such as "12.5", is refused like an empty
                // field.
                try {
                    bundle.putLong("amount", Long.valueOf(amountField.getText().toString()));
                } catch (NumberFormatException e) {
                    dialog.setMessage("Please fill all the required fields");
                    dialog.show();
                    return;
                }
                bundle.putString("currency", currencyCode);
                // Recipient details and the flag are forwarded only in last-transaction mode, so
                // the next page can pass them on again.
                if (lastTransaction) {
                    bundle.putString("purpose", purpose);
                    bundle.putString("source", source);
                    bundle.putString("first_name", firstName);
                    bundle.putString("fathers_name", fathersName);
                    bundle.putString("last_name", lastName);
                    bundle.putString("recipient_phone_number", recipientPhoneNumber);
                    bundle.putBoolean("last_transaction", lastTransaction);
                }
                // Uses the tab index read from the arguments, so the details page is pushed onto
                // this same tab.
                activity.openPage(MoneyGramNewTransactionFragment.this.position,
                        TransferDetailsFragment.class.getCanonicalName(), bundle);
            }
        });

        // Both links open the same web page in the device's browser through an ACTION_VIEW intent.
        termsAndConditionsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.walletapp.example/"));
                MoneyGramNewTransactionFragment.this.startActivity(browserIntent);
            }
        });

        fraudWarningView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.walletapp.example/"));
                MoneyGramNewTransactionFragment.this.startActivity(browserIntent);
            }
        });

        final AlertDialog.Builder recipientCountryDialog = new AlertDialog.Builder(activity);
        final View recipientCountryView = LayoutInflater.from(activity).inflate(R.layout.country_selector, null);
        recipientCountryDialog.setView(recipientCountryView);

        // Copies the country names into the dropdown in list order. Picking one puts that exact
        // name into the field, which is the text matched on Next.
        int n = countries.size();
        String[] countryNames = new String[n];
        for (int i = 0; i < n; i++) {
            countryNames[i] = countries.get(i).getCountryName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line, countryNames);
        countryField.setAdapter(adapter);
        // this prevents the keyboard from poping up
        countryField.setKeyListener(null);

        // Click and focus both hide the soft keyboard and open the dropdown. The first tap gives
        // the field focus and later taps are clicks, so each tap shows the list.
        countryField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.hideKeyboard();
                countryField.showDropDown();
            }
        });

        countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    activity.hideKeyboard();
                    countryField.showDropDown();
                }
            }
        });

        return rootView;
    }

    /**
     * Read by TransferDetailsFragment. Returns null if no Next press has matched a country yet.
     */
    public static CountryRate getCurrentCountry() {
        return currentCountry;
    }
}
