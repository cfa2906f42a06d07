/*
 * Lists the two wedding options with icons and opens the Khoury page for the picked option,
 * passing its label as "provider". The labels come from the static list that ServicesFragment
 * fills in its onCreateView, so that view must have been created first.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class WeddingListFragment extends android.support.v4.app.Fragment {
    private tabActivity activity;
    private View rootView;
    ListView providerList;
    String[] providerNames = null;
    int[] providerIcons = null;
    String selectedProvider;
    int optionCount = 0;
    List<String> weddingOptions;
    /**
     * -2 marks "not yet read from arguments"; -1 is the fallback when no "position" is given.
     */
    private int position = -2;
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (tabActivity) getActivity();
        if (position == -2 && getArguments() != null)
            position = getArguments().getInt("position", -1);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_wedding_list_provider, container, false);
        providerList = (ListView) rootView.findViewById(R.id.listOfProvider);

        // The list is static, so a fresh ServicesFragment's getter returns what the shown services
        // screen built; the ArrayList assigned below is immediately replaced.
        ServicesFragment services = new ServicesFragment();
        weddingOptions = new ArrayList<>();
        weddingOptions = services.getWeddingOptions();
        optionCount = weddingOptions.size();
        providerNames = new String[optionCount];
        providerIcons = new int[optionCount];

        for (int i = 0; i < optionCount; i++) {
            providerNames[i] = weddingOptions.get(i);
        }
        // Only indices 0 and 1 are set, so at least two options are needed; with "Wedding List"
        // then "Wedding Gifts" the icons line up with those labels.
        providerIcons[0] = R.drawable.weddinglist;
        providerIcons[1] = R.drawable.weddinggifts;

        ListAdapter adapter = new IconListAdapter(activity, providerNames, providerIcons);

        providerList.setAdapter(adapter);

        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedProvider = (String) providerList.getAdapter().getItem(position);

                // Matching by substring lets any label containing either phrase open the Khoury
                // page.
                if (selectedProvider.contains("Wedding List") || selectedProvider.contains("Wedding Gifts")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("provider", selectedProvider);
                    // The listener's own position parameter is the row index, so the fragment's
                    // page position is reached through WeddingListFragment.this.
                    activity.openPage(WeddingListFragment.this.position, com.bralevel.mpay.KhouryActivity.class.getCanonicalName(), bundle);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();

                    dialog.setTitle("Coming Soon");

                    dialog.setButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    dialog.show();
                }
            }
        });

        return rootView;
    }

}
