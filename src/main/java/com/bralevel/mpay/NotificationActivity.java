/*
 * Relays a notification to MainActivity: it reads the message extra, starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, notification set to true and the same message, then finishes itself so
 * it does not stay in the back stack.
 */
package com.bralevel.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brasavex.LockableActivity;

public class NotificationActivity extends LockableActivity {

    private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		message = intent.getStringExtra("message");

        Log.e("AWS", "NotificationActivity is called message: "+message);
		
		Intent mIntent=new Intent(NotificationActivity.this,MainActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("notification", true);
		mIntent.putExtra("message", message);
		startActivity(mIntent);		
		finish();
	}
}
