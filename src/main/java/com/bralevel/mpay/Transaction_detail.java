/*
 * Shows one transaction at a time from a list, with previous and next arrows to step through it.
 * onCreateView chooses the source list from a flag in the arguments and reads the starting index
 * and the total. It then calls showTransaction, which fills every label for
 * transactions.get(index) and hides the arrow at either end. The arrow clicks only change index
 * and redraw, so index must start inside the list and total must equal its size.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.brasavex.AppSession;
import com.brasavex.AppUtils;

public class Transaction_detail extends android.support.v4.app.Fragment {

    private tabActivity activity;
    private View rootView;
    TextView balanceView;
    TextView transactionIdView;
    TextView headView;
    TextView dateView;
    TextView sourceView;
    TextView messageView;
    TextView typeView;
    TextView amountView;
    TextView messageLabelView;
    ImageView nextButton;
    ImageView prevButton;
    List<Transaction> transactions;
    boolean moneyGram;
    /**
     * Zero-based position in transactions; total is the item count shown in the header.
     */
    int index;
    int total;

    private void showTransaction(){

        // For example, with total 3: index 0 hides prev, index 2 hides next, and index 1 shows
        // both, so the clicks keep index within 0 to 2.
        if (index == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (index == total -1) {
            nextButton.setVisibility(View.INVISIBLE);
        }
        else {
            nextButton.setVisibility(View.VISIBLE);
        }

        // The header counts from one, so index 1 of 3 shows "2/3".
        headView.setText(""+((index + 1) + "/" + total));

        // The other party, by the list rows' rule: the source when the destination is the user's
        // login, otherwise the destination.
        if (transactions.get(index).getDestLogin().compareToIgnoreCase(AppUtils.getLogin(activity.getApplicationContext())) == 0) {
            sourceView.setText(transactions.get(index).getSourceLogin());
        }
        else {
            sourceView.setText(transactions.get(index).getDestLogin());
        }
        // The currency is upper-cased and followed by a space and the formatted value; the amount
        // line below uses the same format.
        balanceView.setText(""+transactions.get(index).getCurrency().toUpperCase()+" "+AppUtils.formatAmount(transactions.get(index).getBalance()));
        transactionIdView.setText(transactions.get(index).getTransactionCode());
        dateView.setText(transactions.get(index).getDate());
        // AppSession maps the raw type code to the text shown.
        typeView.setText(AppSession.describeTransactionType(transactions.get(index).getType()));
        amountView.setText(""+transactions.get(index).getCurrency().toUpperCase()+" "+AppUtils.formatAmount(transactions.get(index).getAmount()));
        // Set on every call, so the label reads Message whatever the layout holds.
        messageLabelView.setText("Message");
        messageView.setText(transactions.get(index).getNote());
    }

    public Transaction_detail() {
    }

    private int position = -2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        // Reset on each view creation; only the argument block below can set it to true.
        moneyGram = false;

        if (position == -2 && getArguments()!= null) {
            position = getArguments().getInt("position", -1);
            moneyGram = getArguments().getBoolean("money_gram");
        }

        rootView = inflater.inflate(R.layout.activity_transaction_detail, container, false);
        balanceView = (TextView) rootView.findViewById(R.id.balance);
        transactionIdView = (TextView) rootView.findViewById(R.id.transaction_id);
        headView = (TextView) rootView.findViewById(R.id.transaction_head);
        dateView = (TextView) rootView.findViewById(R.id.date);
        typeView = (TextView) rootView.findViewById(R.id.type);
        nextButton = (ImageView) rootView.findViewById(R.id.next);
        prevButton = (ImageView) rootView.findViewById(R.id.prev);
        sourceView = (TextView) rootView.findViewById(R.id.source);
        amountView = (TextView) rootView.findViewById(R.id.amount);
        messageView = (TextView) rootView.findViewById(R.id.message);
        messageLabelView = (TextView) rootView.findViewById(R.id.Messg);
        messageView.setText("");

        transactions = new ArrayList<Transaction>();


        // Replaces the empty list just created; a money-transfer history comes from
        // TransactionMenuFragment, any other from a new AccountsFragment instance.
        transactions = moneyGram ? TransactionMenuFragment.getTransactions() : new AccountsFragment().getTransactions();



    if (getArguments()!= null) {
        // The keys are read exactly as named. A missing key gives 1 for both index and total;
        // without arguments both keep their field values, which are 0 on first creation.
        index = getArguments().getInt("tansposition", 1);
        total = getArguments().getInt("total", 1);
    }

    showTransaction();

    nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
           // The next arrow is hidden at the last item, so a click only arrives while index is
           // below total - 1.
           index = index +1;
            showTransaction();
        }
    });

    prevButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The prev arrow is hidden at index 0, so this never moves index below zero.
            index = index -1;
            showTransaction();
        }
    });

        return rootView;
    }
}
