/*
 * The FragmentActivity form of the lockable base: after each superclass call it logs, then saves
 * the pause time on pause and runs AppSession.checkSession on resume.
 */
package com.brasavex;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

public class LockableFragmentActivity extends FragmentActivity {

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("AWS", "FragmentActivity onPause is called");
        AppSession.savePauseTime(this);   
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("AWS", "FragmentActivity onResume is called");
        AppSession.checkSession(this);
    }
	
}
