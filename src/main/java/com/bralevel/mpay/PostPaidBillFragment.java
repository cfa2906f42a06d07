/*
 * Shows one postpaid bill from the fragment arguments: phone number, last invoice date, total
 * amount and commission. The icon is chosen from the phone number's prefix. Balance and commission
 * arrive as strings and are parsed to doubles, with 0 as the default when absent.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavex.AppUtils;

public class PostPaidBillFragment extends Fragment {
    private View rootView;
    private tabActivity activity;
    /**
     * -2 means the position has not been read yet; it is read once from the arguments, with -1 as
     * the default.
     */
    private int position = -2;

    TextView phoneText;
    TextView lastInvoiceDateText;
    TextView amountText;
    TextView commissionText;
    ImageView icon;

    String description;
    String lastInvoiceDate;
    String contractNumber;
    String code;
    double balanceAmount;
    String phoneNumber;
    String primaryAccountNumber;
    double commission;
    String lastInvoiceNumber;
    String gsmStatus;
    String contractName;
    String contractBalance;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();

        if (position == -2 && getArguments() != null) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.post_payed_bill_details, container, false);

        phoneText = ((TextView) rootView.findViewById(R.id.phone_number_text2));
        lastInvoiceDateText = ((TextView) rootView.findViewById(R.id.last_invoice_date_text2));
        amountText = ((TextView) rootView.findViewById(R.id.amount_text));
        commissionText = ((TextView) rootView.findViewById(R.id.commission));
        icon = (ImageView) rootView.findViewById(R.id.imageView1);

        if (getArguments() != null) {
            lastInvoiceNumber = getArguments().getString("lastInvoiceNumber");
            gsmStatus = getArguments().getString("gsmStatus");

            String tempBalance = getArguments().getString("contractBalance");

            // A missing contractBalance counts as 0. A non-numeric value makes Double.parseDouble
            // throw NumberFormatException, and the same applies to commission.
            if (tempBalance == null) tempBalance = "0";

            String tempCommission = getArguments().getString("commission");
            if (tempCommission == null) tempCommission = "0";
            commission = Double.parseDouble(tempCommission);

            contractName = getArguments().getString("contractName");
            contractBalance = getArguments().getString("contractBalance");

            balanceAmount = Double.parseDouble(tempBalance);

            description = getArguments().getString("description");
            lastInvoiceDate = getArguments().getString("last_invoice_date");
            contractNumber = getArguments().getString("contract_number");
            code = getArguments().getString("code");
            phoneNumber = getArguments().getString("phone_number");
            primaryAccountNumber = getArguments().getString("id_primary_account_number");


        }

        // The number is normalized by AppUtils before the prefix test. A match shows the alfa
        // icon, and any other number shows the touch icon.
        if (AppUtils.isExcludedPrefix(AppUtils.normalizePhone(phoneNumber))) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.alfa));
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.touch));
        }

        phoneText.setText(phoneNumber);
        lastInvoiceDateText.setText(lastInvoiceDate);
        // The two doubles are added before the text is appended, because + is evaluated left to
        // right. For example, balance 10.5 and commission 1.0 display 11.5 USD.
        amountText.setText(balanceAmount + commission + " USD");
        // Doubles print in Java's default form, so a commission of 1 shows as incl. 1.0$
        // Commission.
        commissionText.setText("incl. " + commission + "$ Commission.");
        return rootView;
    }

}
