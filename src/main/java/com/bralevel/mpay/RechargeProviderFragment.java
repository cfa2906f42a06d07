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

/**
 * Lists the denominations from a fresh InternetRechargeFragment as "subtitle title" rows; a tap
 * only records the choice.
 */
public class RechargeProviderFragment extends Fragment {

    private View rootView;
    ListView listView;
    String selectedName;
    private List<ProviderRecord> providers;
    private tabActivity activity;
    String[] providerNames = null;
    int providerCount = 0;
    /**
     * -2 means the "position" argument has not been read; -1 means it was absent.
     */
    private int position = -2;
    private ProviderRecord selectedProvider;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (tabActivity) getActivity();
        if ((position == -2) && (getArguments() != null)) {
            position = getArguments().getInt("position", -1);
        }

        rootView = inflater.inflate(R.layout.activity_intenet_recharge_provider, container, false);
        listView = (ListView) rootView.findViewById(R.id.listIntRechProvider);

        InternetRechargeFragment internetRechargeFragment = new InternetRechargeFragment();

        providers = new ArrayList<ProviderRecord>();
        // Replaces the list made just above; getDenominations must not return null.
        providers = internetRechargeFragment.getDenominations();
        providerCount = providers.size();
        providerNames = new String[providerCount];

        for (int i = 0; i < providerCount; i++) {
            // E.g. subtitle "Zain" and title "1000" show as "Zain 1000".
            providerNames[i] = providers.get(i).getSubtitle() + " " + providers.get(i).getTitle();

        }
        StringListAdapter adapter = new StringListAdapter(activity, providerNames);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
               // Click position matches providerNames, which was filled in provider order.
               selectedProvider = providers.get(position);

                selectedName = (String) (listView.getAdapter().getItem(position));
            }
        });

        return rootView;

    }


}
