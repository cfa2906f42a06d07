/*
 * Shows the signed-in user's transactions as a list, or an alert when there are none. Each
 * transaction from TransactionMenuFragment becomes a six-string row that TransactionListAdapter
 * draws: date, a "Source" or "Destination" label, the other party's login, the type text, the
 * signed amount, and a "true"/"false" flag. A tap opens Transaction_detail through the hosting
 * tabActivity, in this fragment's own tab, passing the tapped index and the row count.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brasavex.AppSession;
import com.brasavex.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in user's transactions; tapping a row opens the detail page in the same tab,
 * passing the row index and the total count.
 */
public class HistoryFragment extends Fragment {

    private tabActivity activity;
    int transactionCount;
    private View rootView;
    List<Transaction> transactions;
    /**
     * Tab index this fragment lives in. The value -2 means "not read yet", so the argument is read
     * only on the first onCreateView of this instance. If the arguments lack the key, -1 is
     * stored.
     */
    private int position = -2;
    ListView transactionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        activity = (tabActivity) getActivity();
        if (position == -2) {
            if (getArguments() != null) {
                position = getArguments().getInt("position", -1);
            }
        }
        rootView = inflater.inflate(R.layout.activity_historique, container, false);

        transactions = new ArrayList<Transaction>();
        transactions = TransactionMenuFragment.getTransactions();

        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        // With an empty list only the alert is shown; no adapter is set, so the ListView stays
        // empty.
        if (transactions.size() == 0) {
            dialog.setMessage("you don't have any transactions");
            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        }
        else {

            transactionCount = transactions.size();
            String[][] rows = new String[transactionCount][6];

            transactionList = (ListView) rootView.findViewById(R.id.listTrans);

            for (int i = 0; i < transactions.size(); i++) {
                rows[i][0] = transactions.get(i).getDate();
                String destLogin = transactions.get(i).getDestLogin();
                String transactionType = transactions.get(i).getType();
                Log.e("AWS", "transactions details: " + transactions.get(i).toString());
                // True when the destination login equals the stored login, ignoring case, which
                // means the signed-in user received it. The row then names the sender under
                // "Source"; otherwise it names the receiver under "Destination".
                boolean isFromMe = destLogin.compareToIgnoreCase(AppUtils.getLogin(activity.getApplicationContext())) == 0;
                if (isFromMe) {
                    rows[i][5] = "true";
                    rows[i][1] = "Source";
                    rows[i][2] = transactions.get(i).getSourceLogin();
                    rows[i][3] = AppSession.describeTransactionType(transactionType);
                }
                else {
                    rows[i][5] = "false";
                    rows[i][1] = "Destination";
                    rows[i][2] = transactions.get(i).getDestLogin();
                    rows[i][3] = AppSession.describeTransactionType(transactionType);
                }

                if ((transactions.get(i).getType().equals("SYNC_BAL"))) {
                    rows[i][3] = "Correction";
                }

                // Sign rule: money the user received gets "+", except types starting with "SYNC",
                // which get no sign. Types starting with "CO", and every transaction the user is
                // not the destination of, get "-". Example: currency "usd", user is the
                // destination, type "SYNC_BAL" gives "USD " followed by the formatted amount.
                if (isFromMe && !(transactionType.startsWith("CO"))) {
                    if ((transactionType.startsWith("SYNC"))) {
                        rows[i][4] = transactions.get(i).getCurrency().toUpperCase() + " "
                                + AppUtils.formatAmount(transactions.get(i).getAmount());
                    }
                    else {
                        rows[i][4] = transactions.get(i).getCurrency().toUpperCase() + " +"
                                + AppUtils.formatAmount(transactions.get(i).getAmount());
                    }
                }
                else {
                    rows[i][4] = transactions.get(i).getCurrency().toUpperCase() + " -"
                            + AppUtils.formatAmount(transactions.get(i).getAmount());
                }

            }

            transactionList.setAdapter(new TransactionListAdapter(activity, rows));

            // Inside the listener, position is the tapped row, while HistoryFragment.this.position
            // is the tab index that openPage needs. The detail page gets the row under
            // "tansposition" and the list size under "total".
            transactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("tansposition", position);
                    newBundle.putInt("total", transactionCount);
                    newBundle.putBoolean("money_gram", true);
                    activity.openPage(HistoryFragment.this.position,
                            Transaction_detail.class.getCanonicalName(), newBundle);
                }
            });
        }

        return rootView;
    }

    static final String[] platforms = new String[] {
            "Android",
     };

}
