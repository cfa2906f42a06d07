/*
 * Shows the cost of the transfer chosen on the previous page: destination country, amount in USD,
 * fee, exchange rate and the amount to be received. The country comes from
 * MoneyGramNewTransactionFragment's static currentCountry, and a wheel lists that country's
 * currencies. The exchange rate at the same index as the selected currency is multiplied by the
 * amount. Confirm opens MoneyGramDescriptionFragment in the same tab, forwarding the recipient
 * details in last-transaction mode, and Cancel goes back one page through the activity.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import kankan.wheel.widget.WheelView;

public class TransferDetailsFragment extends Fragment {

    private tabActivity activity;
    private View rootView;
    private WheelView currencyWheel;
    public static CountryRate currentCountry;
    TextView destinationView;
    TextView amountView;
    TextView feesView;
    TextView rateView;
    TextView amountToReceiveView;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * The value -2 means the arguments have not been read yet. Position, amount and
     * lastTransaction are taken from them only on the first onCreateView of this instance.
     */
    private int position = -2;
    boolean lastTransaction;
    long amount, rate;
    String purpose, source, firstName, fathersName, lastName, recipientPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        activity = (tabActivity) getActivity();
        if (position == -2) {
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
                amount = getArguments().getLong("amount");
                lastTransaction = getArguments().getBoolean("last_transaction");
            }
        }

        rootView = inflater.inflate(R.layout.money_transfer_details_validation, container, false);
        // Read from the previous page's static field, which a Next press there must have set
        // before this view is built.
        currentCountry = MoneyGramNewTransactionFragment.getCurrentCountry();

        currencyWheel = (WheelView) rootView.findViewById(R.id.currency_weel);

        // The currencies and getExchangeRates() are read as parallel lists: wheel index i selects
        // currency i and rate i.
        List<String> currencies = currentCountry.getCurrencies();

        int n = currencies.size();
        final String[] currencyNames = new String[n];
        for (int i = 0; i < n; i++) {
            currencyNames[i] = currencies.get(i);
        }

        kankan.wheel.widget.adapters.ArrayWheelAdapter<String> adapter = new kankan.wheel.widget.adapters.ArrayWheelAdapter<String>(activity, currencyNames);

        adapter.setItemResource(R.layout.scroll_list_item);
        adapter.setItemTextResource(R.id.time_item);

        currencyWheel.setViewAdapter(adapter);

        // The listener uses feesView and the other fields assigned below. It only runs when the
        // wheel moves, by which time they are set.
        currencyWheel.addChangingListener(new kankan.wheel.widget.OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                rate = currentCountry.getExchangeRates().get(newValue);
                feesView.setText(currentCountry.getTransactionFees() + " $");
                rateView.setText("" + rate);
                // Example: an amount of 100 and a rate of 3 for the selected currency give 300
                // followed by that currency's name.
                amountToReceiveView.setText(amount * rate + " " + currencyNames[newValue]);
            }

        });

        destinationView = (TextView) rootView.findViewById(R.id.destination);
        amountView = (TextView) rootView.findViewById(R.id.amount);
        feesView = (TextView) rootView.findViewById(R.id.fees);
        rateView = (TextView) rootView.findViewById(R.id.rate);
        amountToReceiveView = (TextView) rootView.findViewById(R.id.amount_to_recieve);
        confirmButton = (Button) rootView.findViewById(R.id.confirm);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);

        Log.e("AWS", "values are here   extchangeRate:" + rate + "    amount:" + amount);
        // Fills the fields for the first currency; the lines below then show the fee without its
        // "$" until the wheel changes.
        rate = currentCountry.getExchangeRates().get(0);
        feesView.setText(currentCountry.getTransactionFees() + " $");
        rateView.setText("" + rate);
        amountToReceiveView.setText(amount * rate + " " + currencyNames[0]);

        destinationView.setText(currentCountry.getCountryName());
        amountView.setText(amount + " USD");
        feesView.setText("" + currentCountry.getTransactionFees());
        rateView.setText("" + rate);

        // Recipient details are present only in last-transaction mode; they are held here just to
        // be forwarded on Confirm.
        if (lastTransaction) {
            purpose = getArguments().getString("purpose");
            source = getArguments().getString("source");
            firstName = getArguments().getString("first_name");
            fathersName = getArguments().getString("fathers_name");
            lastName = getArguments().getString("last_name");
            recipientPhoneNumber = getArguments().getString("recipient_phone_number");
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                if (lastTransaction) {
                    bundle.putString("purpose", purpose);
                    bundle.putString("source", source);
                    bundle.putString("first_name", firstName);
                    bundle.putString("fathers_name", fathersName);
                    bundle.putString("last_name", lastName);
                    bundle.putString("recipient_phone_number", recipientPhoneNumber);
                    bundle.putBoolean("last_transaction", lastTransaction);
                }
                // Pushes the description page onto the tab index read from this fragment's
                // arguments.
                activity.openPage(position, MoneyGramDescriptionFragment.class.getCanonicalName(),
                        bundle);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.goBackOneLevel();
            }
        });

        return rootView;
    }

    /**
     * Returns the country this page was built with. The field is static, so it is shared across
     * instances.
     */
    public static CountryRate getCurrentCountry() {
        return currentCountry;
    }

}
