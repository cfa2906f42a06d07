/*
 * Lets the user choose an internet recharge plan on a wheel and passes the choice to
 * InternetRechargeValidate. For the provider "CYBERIA", the choices come from
 * InternetRechargePlan.getAmountDetails(): the screen shows values without VAT, while the bundle
 * carries the VAT-inclusive values and the typed username. For any other provider, the choices are
 * the item keys of the chosen brand in ServicesFragment.providerMap, the username field is hidden
 * and a fixed "incl. 10% VAT" text is shown. The wheel listener keeps selectedIndex on the visible
 * item, and Next reads that index.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavex.AppUtils;

import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class InternetRechargeMobile extends Fragment {
	
	
	/**
	 * Filled only for providers other than "CYBERIA"; its key order becomes the wheel order.
	 */
	private  Map<String, CatalogItem> planMap;
	
	Button nextButton;
	String provider;
	String plan;
	int planCount;
	EditText usernameInput;
	TextView amountText;
	TextView vatText;
	int selectedIndex=0;
	private View rootView;
	private tabActivity host;
	private int position = -2;
	/**
	 * Filled only for "CYBERIA"; wheel index i shows plans.get(i).
	 */
	List<RechargeProduct> plans;
	private String[] planNames;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

	
	      host = (tabActivity) getActivity();

	       	
	        if (position==-2){
	        	Bundle args = getArguments();
	        	if (args !=null)
	         		position = getArguments().getInt("position",-1);
	        }
 
		rootView = inflater.inflate(R.layout.activity_internet_recharge_mobile, container, false);
		
		amountText = (TextView)rootView.findViewById(R.id.excl_vat_value);
		vatText = (TextView)rootView.findViewById(R.id.excl_vat);
		usernameInput = (EditText)rootView.findViewById(R.id.username);
		nextButton = (Button)rootView.findViewById(R.id.bIntRechNext);
		
		if(getArguments() != null){
		provider = getArguments().getString("provider");
		plan = getArguments().getString("plan");
		}
		
		WheelView planListWheel = (WheelView)rootView.findViewById(R.id.mob);
		// A new view's wheel starts at item 0, so the choice made on an earlier view goes.
		selectedIndex = 0;
		
		// The "provider" argument must be present, since equalsIgnoreCase is called on it.
		if(provider.equalsIgnoreCase("CYBERIA")){

			
			plans = InternetRechargePlan.getAmountDetails();
			Log.e("AA", plans.toString());

			planCount = plans.size();
			planNames = new String[planCount];
			
			// set amount and vat values for default selected item, if the plan has any
			if (planCount > 0) {
				amountText.setText(plans.get(0).getCurrency()+" "+AppUtils.formatAmount((plans.get(0).getExclVatValue())));
				vatText.setText(plans.get(0).getExclVat());
			}
			
			int j = 0;
			for(int i = 0; i < plans.size(); i++){
				
				planNames[j] = plans.get(i).getLabel();
				j++;
			}
			
		}
		else{
			
			this.usernameInput.setVisibility(View.GONE);
			
			// Looks up the provider, then the brand named by the "plan" argument; both entries
			// must exist.
			planMap = ServicesFragment.providerMap.get(provider).getBrands().get(plan).getItems();
				
			planNames = new String[planMap.size()];
			
			int i = 0;
			for(String key : planMap.keySet()){
				
				planNames[i] = key;
				i++;
				
			}
			
			// Shows the first item's status and formatted balance, so the brand needs at least one
			// item.
			amountText.setText(planMap.get(planNames[0]).getStatus()+" "+AppUtils.formatAmount(planMap.get(planNames[0]).getBalance()));
			vatText.setText("incl. 10% VAT");
			
			
		}
		
		// The wheel labels share their index with plans or planNames, so newValue in the listener
		// indexes both.
		ArrayWheelAdapter<String> planListWheelAdapter= new ArrayWheelAdapter<String>(host,planNames);

		planListWheelAdapter
		.setItemResource(R.layout.scroll_list_item);
		planListWheelAdapter
		.setItemTextResource(R.id.time_item);
		planListWheel.setViewAdapter(planListWheelAdapter);
			
		planListWheel.addChangingListener(new OnWheelChangedListener() {


            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            	
            	if(provider.equalsIgnoreCase("CYBERIA")){
            	amountText.setText(plans.get(newValue).getCurrency()+" "+AppUtils.formatAmount((plans.get(newValue).getExclVatValue())));
                vatText.setText(plans.get(newValue).getExclVat());
                selectedIndex = newValue;
            	}
            	else {
            		
            		amountText.setText(planMap.get(planNames[newValue]).getStatus()+" "+AppUtils.formatAmount((planMap.get(planNames[newValue]).getBalance())));
            		selectedIndex = newValue;
            	}
            }
        });
		
		
		nextButton.setOnClickListener(new View.OnClickListener() {
		

			@Override
			public void onClick(View v) {
				
				String montant;
				String incl;
				String label;
				String amount;
				String rechargePlan;
				
				Bundle b = new Bundle();
				
				if(provider.equalsIgnoreCase("CYBERIA")){
					
					// An empty "CYBERIA" plan list makes Next do nothing.
					if (plans.isEmpty()) return;
					// Unlike the wheel display, the values passed on include VAT.
					montant = plans.get(selectedIndex).getCurrency()+" "+AppUtils.formatAmount((plans.get(selectedIndex).getInclVatValue()));
					incl = plans.get(selectedIndex).getInclVat();
					label = plans.get(selectedIndex).getLabel();
					amount = plans.get(selectedIndex).getInclVatValue();
					rechargePlan = plans.get(selectedIndex).getRechargePlan();
					
					b.putString("activityname", "InternetRechargeMobile");
					b.putString("username", usernameInput.getText().toString());
					b.putString("provider", provider);
					b.putString("plan",plan);
					b.putString("montant",montant);
					b.putString("incl",incl);
					b.putString("label", label);
					b.putString("amount", amount);
					b.putString("landline", "");
					b.putString("rechargeplan",rechargePlan);
					
				}
				else{
				
					b.putString("activityname", "InternetRechargeMobile");
					b.putString("provider", provider);
					// Here "plan" carries the chosen item's key rather than the brand, and
					// "montant" and "amount" both hold the raw balance without formatting.
					b.putString("plan",planNames[selectedIndex]);
					b.putString("montant",planMap.get(planNames[selectedIndex]).getBalance());
					b.putString("incl", "incl. 10% VAT");
					b.putString("label", planMap.get(planNames[selectedIndex]).getKind());
					b.putString("amount", planMap.get(planNames[selectedIndex]).getBalance());
					b.putString("landline", "");
					
				}
					
				// Both branches open the same validation page; only the bundle contents differ.
				host.openPage(position, InternetRechargeValidate.class.getCanonicalName(),b);

				
			}
		});
		
		return rootView;
		
	}

}
