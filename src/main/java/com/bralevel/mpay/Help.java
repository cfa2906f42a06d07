package com.bralevel.mpay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help page opened from the login screen; back returns to the login.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page is one padded TextView built in code, so it needs no layout resource.
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText("Help\n\nEnter your phone number and your PIN, then press Login.");
		setContentView(text);
	}
}
