/*
 * Entry list of recharge categories. The array holds only Prepaid, so a tap opens
 * MobileRechargeFragment with categorie 1. The handler also has a Postpaid branch, which opens the
 * same page with categorie 2 only when AppUtils.debugEnabled is set and otherwise shows a
 * coming-soon dialog, and a final branch that shows a coming-soon dialog for any other label.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brasavex.AppUtils;

public class MobileRecharge extends android.support.v4.app.Fragment {
	ListView list;
	private View view;
    private tabActivity host;
    private int position = -2;
     /**
      * The click handler matches these labels by text, ignoring case, so renaming one changes
      * which branch it takes.
      */
     static final String[] categories = {
					    		"Prepaid"
	    					    }; 
    public MobileRecharge ()  {
   }
   /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		host = (tabActivity)this.getActivity();
		
		// One-time read of position: -2 means unread, and a missing key gives -1.
		if ( position == -2 && getArguments() != null) {
			position = getArguments().getInt("position", -1);
		}
		
		view = inflater.inflate(R.layout.activity_mobile_recharge1, container, false);
		
		list=(ListView)view.findViewById(R.id.listMobRechNumber);
	    list.setAdapter(new StringListAdapter(host, categories));
			  
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			    	// The branch is chosen from the label text at pos, not from pos itself.
			    	String item = (String) list.getAdapter().getItem(pos);
			        Bundle data = new Bundle();
			    	
			        if(item.equalsIgnoreCase("Prepaid")){
						
			    		data.putInt("categorie", 1);
						host.openPage(position, MobileRechargeFragment.class.getCanonicalName(), data);
					}else if(item.equalsIgnoreCase("Postpaid")){
						if(AppUtils.debugEnabled){
							data.putInt("categorie", 2);
							host.openPage(position, MobileRechargeFragment.class.getCanonicalName(), data);
						}else{
							final AlertDialog comingSoonDialog = new AlertDialog.Builder(host).create();
							comingSoonDialog.setTitle("Coming Soon");
								comingSoonDialog.setMessage("Postpaid bill payment will be available soon");
							// The empty listener means OK only closes the dialog.
							comingSoonDialog.setButton("OK", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						  }});
							comingSoonDialog.show();
						}
						
					}else{
						final AlertDialog comingSoonDialog = new AlertDialog.Builder(host).create();
						comingSoonDialog.setTitle("Coming Soon");
						comingSoonDialog.setMessage("Ogero bill payment will be available soon");
						comingSoonDialog.setButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        // vous n'écrivez aucun code ici.
					   }});
						comingSoonDialog.show();
					}
			      }
		 });

		return view;
    }
}
