/*
 * Lists recharge denominations and records the one the user taps. onCreateView gets the
 * denominations from InternetRechargeFragment and builds one label per entry in the same order,
 * which keeps row indexes and list indexes aligned. A tap only stores the record and its label in
 * fields; nothing else happens here.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class RechargeProviderFragment extends Fragment {

    private View rootView;
    ListView listView;
    String selectedName;
    private List<ProviderRecord> denominations;
    private tabActivity activity;
    String[] denominationLabels = null;
    int denominationCount = 0;
    /**
     * -2 means the arguments have not been read yet, and -1 means there was no "position"
     * argument. It is read only once per instance.
     */
    private int position = -2;
    private ProviderRecord selectedDenomination;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        if ((position == -2) && (getArguments() != null)) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_intenet_recharge_provider, container, false);
        listView = (ListView) rootView.findViewById(R.id.listIntRechProvider);

        InternetRechargeFragment internetRechargeFragment = new InternetRechargeFragment();

        denominations = new ArrayList<ProviderRecord>();
        denominations = internetRechargeFragment.getDenominations();
        denominationCount = denominations.size();
        // The array is sized from the list, so an empty list gives an empty screen.
        denominationLabels = new String[denominationCount];

        for (int i = 0; i < denominationCount; i++) {
            // The label is the subtitle, a space, then the title, so subtitle "A" and title "B"
            // give "A B". A null part shows as null.
            denominationLabels[i] = denominations.get(i).getSubtitle() + " " + denominations.get(i).getTitle();

        }
        StringListAdapter adapter = new StringListAdapter(activity, denominationLabels);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
               // Click position matches denominationLabels, which was filled in denomination order.
               selectedDenomination = denominations.get(position);

                // The adapter item at this index is the same label built above.
                selectedName = (String) (listView.getAdapter().getItem(position));
            }
        });

        return rootView;

    }


}
