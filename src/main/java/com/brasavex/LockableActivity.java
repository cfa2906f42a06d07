/*
 * An Activity base that saves the pause time in onPause and runs AppSession's session check in
 * onResume, so subclasses get the PIN timeout.
 */
package com.brasavex;

import android.app.Activity;

public class LockableActivity extends Activity {

	
    @Override
    protected void onPause() {
        super.onPause();
        AppSession.savePauseTime(this);   
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSession.checkSession(this);
    }
}
