/*
 * Shows the provider names from a ServicesFragment as an icon list and opens InternetRechargePlan
 * on a tap. Names containing "CYBERIA" are relabelled "Internet recharge" with the adsl icon.
 * Names containing IDM, LYNX, SODETEL or WISE get matching icons, and any other name keeps icon
 * value 0. A tap on any row sends "CYBERIA" as the provider.
 */
package com.bralevel.mpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class IntenetRechargeProviderActivity extends Fragment {

	private tabActivity host;
	String[] providerNames=null;
	int[] providerIcons=null;
	private View rootView;
	List<String> providers;
	ListView providerList; 
	String selectedProvider;
	int providerCount=0;
	private int position = -2;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,		   
			final Bundle savedInstanceState) {

		host = (tabActivity) getActivity();


		// As in the other pages, the slot is read from the arguments only once; -1 means the key
		// was absent.
		if (position==-2){
			Bundle args = getArguments();
			if (args !=null)
				position = getArguments().getInt("position",-1);
		}


		rootView = inflater.inflate(R.layout.activity_intenet_recharge_provider, container,false);

		providerList =  (ListView) rootView.findViewById(R.id.listIntRechProvider);


		// Set values of brand/provider names and icons
		ServicesFragment sf = new ServicesFragment();
		providers = new ArrayList<String>();		        
		providers = sf.getProviderNames();


		providerCount = providers.size();


		providerNames = new String[providerCount];		       
		providerIcons = new int[providerCount];

		// The checks run in order and the first match wins, so a name containing both "CYBERIA"
		// and "IDM" gets the adsl icon and the new label.
		for (int i = 0; i < providerCount; i++){

			providerNames[i] = providers.get(i);

			if (providers.get(i).contains("CYBERIA")){
				providerIcons[i] = R.drawable.adsl;
				providerNames[i] = "Internet recharge";
			}
			else if (providers.get(i).contains("IDM"))
				providerIcons[i] = R.drawable.idm;
				else if (providers.get(i).contains("LYNX"))
					providerIcons[i] = R.drawable.lynx;
					else if (providers.get(i).contains("SODETEL"))
						providerIcons[i] = R.drawable.sodetel;
						else if (providers.get(i).contains("WISE"))
							providerIcons[i] = R.drawable.wise;
		}


		providerList.setAdapter(new IconListAdapter(host, providerNames, providerIcons));
		providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Every entry opens the CYBERIA plans
				selectedProvider = "CYBERIA";
				
				Bundle b = new Bundle();
				b.putString("provider", selectedProvider);
				// The listener's position parameter is the row index, so the outer field is named
				// explicitly to pass the fragment's slot.
				host.openPage(IntenetRechargeProviderActivity.this.position, InternetRechargePlan.class.getCanonicalName(),b);
				
				

			}
		});



		return rootView;

	}
}
