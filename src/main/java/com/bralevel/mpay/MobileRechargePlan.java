/*
 * Lists the plan names from the TransactionGroup list passed in as mobRechplans. On a tap it
 * forwards that group's RechargeProduct entries, the provider, the plan name and the other number
 * to MobREchTopupActivity through host.openPage.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class MobileRechargePlan extends android.support.v4.app.Fragment {
	ListView planList;
	int planCount = 0;
	String provider;
	private ArrayList<TransactionGroup> plans;
	private View view;
	private tabActivity host;
	private int position = -2;

	public MobileRechargePlan() {
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		host = (tabActivity) this.getActivity();

		if (position == -2 && getArguments() != null) {
			// -2 means unread, so position comes from the arguments only once per instance; a
			// missing key gives -1.
			position = getArguments().getInt("position", -1);
		}
		view = inflater.inflate(R.layout.activity_mobile_recharge_plan, container, false);

		if (getArguments() != null) {
			provider = getArguments().getString("provider");
			plans= (ArrayList<TransactionGroup>) getArguments().getSerializable("mobRechplans");
		}

		planCount = plans.size();

		String[] planNames = new String[planCount];

		// planNames[i] and plans.get(i) share an index, so the tapped pos selects the matching
		// group's entries.
		for (int i = 0; i < planCount; i++) {
			
			planNames[i] = plans.get(i).getName();
			
		}

		planList = (ListView) view.findViewById(R.id.mobRech_plan);
		planList.setAdapter(new StringListAdapter(host, planNames));
		planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id){
				
				// item is the same name shown in the list and is sent on as the plan label.
				String item = (String) planList.getAdapter().getItem(pos);
				Bundle data = new Bundle();
				
				data.putSerializable("mobRechamounts", plans.get(pos).getEntries());
				data.putString("provider", provider);
				data.putString("plan", item);
				// othernumber is passed on unchanged so the validation page can still read it two
				// pages later.
				data.putString("othernumber",getArguments().getString("othernumber"));
				host.openPage(position, MobREchTopupActivity.class.getCanonicalName(), data);

			}
		});

		return view;
	}

}
