/*
 * Shows the amounts of one chosen recharge plan as a tappable list and forwards the tapped amount
 * to the validation page. onCreateView reads the provider, the plan and a serialized list of
 * RechargeProduct from the fragment arguments, and builds parallel arrays of raw values and
 * display labels from it. On a tap it packs that same list, the chosen amount, its validity and
 * the passed-through other number into a new bundle for host.openPage.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brasavex.AppUtils;

import java.util.ArrayList;

public class MobREchTopupActivity extends android.support.v4.app.Fragment {
	String[] topUpAmounts;
	String provider;
	String currency;
	String plan;
	ListView planList;
	int amountCount = 0;
	
	private View view;
	private tabActivity host;
	private int position = -2;

	public MobREchTopupActivity()  {
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		host = (tabActivity)this.getActivity();
		// -2 means position has not been read yet, so it comes from the arguments only on the
		// first onCreateView of this instance; a missing key gives -1.
		if ( position == -2 && getArguments() != null) {
			position = getArguments().getInt("position", -1);
		}
		view = inflater.inflate(R.layout.activity_mob_rech_topup, container, false);
		
		if (getArguments() != null) {
			provider = getArguments().getString("provider");
			plan = getArguments().getString("plan");
		}

		final ArrayList<RechargeProduct> amounts = (ArrayList<RechargeProduct>) getArguments().getSerializable("mobRechamounts");
		
		amountCount =amounts.size();
		
		topUpAmounts = new String[amountCount];
		
		String[] amountLabels=new String[amountCount];
		// topUpAmounts keeps the raw values so a tap sends the unformatted amount, while amountLabels
		// holds the display text such as currency plus formatted amount.
		for (int i=0; i < amounts.size(); i++) {
			topUpAmounts[i]= amounts.get(i).getValue();
			// currency is overwritten on each pass and ends holding the last product's currency,
			// but each label uses the currency set just before it, so every label shows its own
			// product's currency.
			currency = amounts.get(i).getCurrency();
			amountLabels[i]=currency+" "+ AppUtils.formatAmount((topUpAmounts[i]));	
		}
		
		planList=(ListView) view.findViewById(R.id.mobRech_plan); 	
		planList.setAdapter(new StringListAdapter(host, amountLabels));	
		planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Bundle data = new Bundle();
				data.putSerializable("mobRechamounts", amounts);				
				data.putString("provider",provider);
				// pos indexes both topUpAmounts and amounts, which line up because the loop filled
				// the array in list order; for example, tapping the third row sends
				// amounts.get(2).getValue().
				data.putString("TopUpamnt", (topUpAmounts[pos]));	
				data.putString("plan", plan);
				data.putString("othernumber",getArguments().getString("othernumber"));
				data.putString("validity", amounts.get(pos).getValidity());

				host.openPage(position, MobileRechargeValidate.class.getCanonicalName(), data);				
			}
		});		
		
		return view;
	}
	
}
