/*
 * Builds the transaction history list: it takes the transactions from a new AccountsFragment,
 * turns each one into a six-column string row and hands the rows to a TransactionListAdapter on
 * the listTrans view. Each row compares the transaction's destination login with the user's own
 * login to pick its label, counterpart, sign and "true"/"false" flag. With no transactions, an OK
 * dialog says so and the list gets no adapter. A tap opens Transaction_detail through the host,
 * with the tapped index and the total count.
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

public class Historique extends Fragment {
	
	ListView transactionList;
	List<Transaction>  transactions;
	static final String [] agentNames = { "Android" };
	private View rootView;
	private tabActivity host;
	/**
	 * -2 means the value has not been read from the arguments yet, and -1 means the arguments had
	 * no "position". The value is kept for later taps.
	 */
	private int position = -2;
	int transactionCount;
	
	
		
	 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	     
	        host = (tabActivity) getActivity();

	       	
	        // The arguments are read only on the first view creation, so a recreated view keeps
	        // the slot it first got.
	        if (position==-2){
	        	Bundle args = getArguments();
	        	if (args !=null)
	         		position = getArguments().getInt("position",-1);
	        }
	        
	        
	        rootView = inflater.inflate(R.layout.activity_historique, container, false);
	        
	        	        	        
	        transactions = new ArrayList<Transaction>();
	        
	        transactions = new AccountsFragment().getTransactions();
	        
			final AlertDialog dialog = new AlertDialog.Builder(host).create();
	        
	        if (transactions.size() == 0){
		           
	        	dialog.setMessage("you don't have any transactions");	
	            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialogInterface, final int i) {
                                                        		
            	return;
                }});
            dialog.show();
	            
        	}
        	else  {

        		
        		
        		transactionCount = transactions.size();
        		
        		// Column layout: 0 date, 1 "Source"/"Destination", 2 counterpart login, 3 type
        		// text, 4 signed amount, 5 "true"/"false" flag that mirrors column 1.
        		String [][] rows = new String[transactionCount][6];
        		
        		transactionList = (ListView)rootView.findViewById(R.id.listTrans);


               	
            	
        		for (final int[] i ={0}; i[0] < transactions.size(); i[0]++) {
        			
        			rows[i[0]][0]=transactions.get(i[0]).getDate();        			        		
        			
        			boolean sourceTrans =false;
        			
        			String dest = transactions.get(i[0]).getDestLogin();
        			String transactionType = transactions.get(i[0]).getType();
        			
        			Log.e("AWS", "transactions details: "+transactions.get(i[0]).toString());

        			  String myLogin = AppUtils.getLogin(host.getApplicationContext());
    			
        			  // The login comparison ignores case, so "Alice" and "alice" match. A match
        			  // means the user received the transaction, and the sender's login is shown.
        			  if (dest.compareToIgnoreCase(myLogin) == 0) {
            			
        				  sourceTrans = true;
        			  }
        			  
        			  if (sourceTrans) {
        				  
        				  
        				        rows[i[0]][5]="true";
        				  	  	rows[i[0]][1]="Source";
        				  		rows[i[0]][2]=transactions.get(i[0]).getSourceLogin();
        		        		rows[i[0]][3]=AppSession.describeTransactionType(transactionType);
        		        	  }        			        			  
        		          else {
        		        	  
        		        	  rows[i[0]][5]="false";
        		        	  rows[i[0]][1]="Destination";
        		        	  rows[i[0]][2]=transactions.get(i[0]).getDestLogin();
        		        	  rows[i[0]][3]=AppSession.describeTransactionType(transactionType);
						}
        				        			  
        		          // "SYNC_BAL" replaces whatever describeTransactionType returned with
        		          // "Correction". It is checked after both branches, so it applies either
        		          // way.
        		          if(transactions.get(i[0]).getType().equals("SYNC_BAL")){
        		        	  
        		        	  rows[i[0]][3]="Correction";
        		          }

        				        			        			  
        			  // Amount
        			  String transactionAmount = 
        					  (sourceTrans && !transactionType.startsWith("CO")) ?
        					  (transactionType.startsWith("SYNC")) ?
        							  transactions.get(i[0]).getCurrency().toUpperCase() + " " + AppUtils.formatAmount(transactions.get(i[0]).getAmount())
        							  :transactions.get(i[0]).getCurrency().toUpperCase() + " +" + AppUtils.formatAmount(transactions.get(i[0]).getAmount())        					  
        							  
        							  : // Debit
        							  transactions.get(i[0]).getCurrency().toUpperCase() + " -" + AppUtils.formatAmount(transactions.get(i[0]).getAmount());
        
        				
        			// Received transactions whose type does not start with "CO" get "+", except
        			// types starting with "SYNC", which get no sign. All others get "-". Example:
        			// a received "TRANSFER" in "usd" gives "USD +" followed by the formatted
        			// amount; the same with type "CO..." gives "USD -".
        			rows[i[0]][4] = transactionAmount;
        		}

        		
        		
        		transactionList.setAdapter(new TransactionListAdapter(host,rows));
        		transactionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	        @Override
        	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	        	        	
        	        	// The key is spelled "tansposition" and must match what the detail page
        	        	// reads. The inner position parameter shadows the field, so
        	        	// Historique.this.position supplies the fragment's own slot on the next
        	        	// line.
        	        	Bundle b = new Bundle();
        	        	b.putInt("tansposition",position);
        	        	b.putInt("total",transactionCount); 
        	        	
        	        	host.openPage(Historique.this.position, Transaction_detail.class.getCanonicalName(),b);
        	        	
        	        	
        	        }
        	    });
        		        	     


        	}
	        
	          
	        return rootView;
	    }
		

}
