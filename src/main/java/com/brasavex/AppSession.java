/*
 * Clears the PIN and returns to the main screen when an activity resumes more than ten seconds
 * after the last pause. It also keeps one shared jingle player and offers helpers for dates and
 * transaction types. savePauseTime writes the pause moment to the "com.bralevel.simba" preferences
 * and checkSession reads it back, so they belong in onPause and onResume, as the lockable activity
 * bases call them. A "pausetimeignore" flag lets one resume skip the timeout, and checkSession
 * turns it off again on that resume. loadJingle has to run before startPlayer can play anything.
 */
package com.brasavex;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.bralevel.mpay.KhouryActivity;
import com.bralevel.mpay.MainActivity;
import com.bralevel.mpay.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppSession {

	
	/**
	 * Created lazily by loadJingle and shared by every caller; while it is null, startPlayer only
	 * logs.
	 */
	private static MediaPlayer player;
	
	/**
	 * Shows a date picker opened on today's date and sends the picked date to the KhouryActivity
	 * given as its target.
	 */
	public static class DatePickerFragment extends DialogFragment {
		
		/** The fragment manager re-creates the picker with this one, after a rotation or a restore. */
		public DatePickerFragment() {
		}

		public DatePickerFragment(KhouryActivity activity) {
			// Kept by the fragment manager, so a re-created picker still answers the same page.
			setTargetFragment(activity, 0);
		}

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from zero (January is 0), which is the month form
            // DatePickerDialog expects, so no adjustment is needed.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);   
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), (KhouryActivity) getTargetFragment(), year, month, day);
        }
    }
	
	/**
	 * Formats epoch milliseconds as yyyy-MM-dd in the device's default time zone, for example 0
	 * gives 1970-01-01 under UTC; a new formatter per call avoids sharing SimpleDateFormat between
	 * threads.
	 */
	public static String formatDate(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(new Date(timestamp));		
	}
	
	/**
	 * Upper-cases the code and then tests the exact matches T, P and TR before the prefix matches,
	 * so "srv12" gives "Payment" and "tr" gives "Transfer In"; null or an unknown code returns the
	 * empty string.
	 */
	public static String describeTransactionType(String transactionType) {
		String type = "";
		if (transactionType != null) {
			transactionType = transactionType.toUpperCase();
			if (transactionType.equalsIgnoreCase("T")) {
				type = "Transfer Out";
			} else if (transactionType.equalsIgnoreCase("P")) {
				type = "P2P Payment";
			} else if (transactionType.equalsIgnoreCase("TR")) {
				type = "Transfer In";
			} else if (transactionType.startsWith("SRV")) {
				type = "Payment";
			} else if (transactionType.startsWith("CI")) {
				type = "Cashin";
			} else if (transactionType.startsWith("CO")) {
				type = "Cashout";
			} else if (transactionType.startsWith("SYNC")) {
				type = "Correction";
			}
		}
		return type;
	}

	/**
	 * Starts or resumes playback from the current position; nothing plays unless loadJingle ran
	 * first.
	 */
	public static void startPlayer() {
		if(player != null){     
			player.start();
			Log.e("AWS", "mp is not null");
		}
		else {
			Log.e("AWS", "mp is null");	
		}
	}


	/**
	 * Runs on each resume of a lockable activity; without a PIN, any activity other than
	 * MainActivity ends the process, so only the main screen can come up signed out.
	 */
	public static void checkSession(Context context) {
    	
		Log.e("AWS", "MianActivity  onresume 1");
    	
    	if (AppUtils.pin == null || AppUtils.pin.length() == 0) {
    		// without a PIN only the main activity may be resumed; otherwise the app is killed
    		if(!(context instanceof MainActivity )){
    			Log.e("AWS", "Not MianActivity RESUMED IN MAIN ACTIVITY AND PIN IS NULL");
    			System.exit(0);
    		}
    		
   		
    	} else {
    		Log.e("AWS", "Not MianActivity RESUMED IN MAIN ACTIVITY AND PIN IS NOT NULL");
    	}
    	
    	// read the time to check if pin should be cleared
    	SharedPreferences appPreferences = context.getSharedPreferences("com.bralevel.simba", Context.MODE_PRIVATE);
    	// If no pause was ever saved, the default is now, so the gap is zero and the PIN stays.
    	long timeOnPause = appPreferences.getLong("pausetime", new Date().getTime());
    	boolean forceIgnore = appPreferences.getBoolean("pausetimeignore", false);
    	Date timeNow = new Date();
		
    	Log.e("AWS", "MianActivity  onresume 2 pausetime : " + timeOnPause);

    	// Example: paused at 1,000,000 ms and resumed at 1,012,000 ms gives a gap of 12,000, which
    	// is over 10,000, so the PIN is cleared; with the flag set, this one resume skips the
    	// check and the flag is reset.
    	if (!forceIgnore) {
        	//if there a gap of more than 10 seconds clear the PIN
        	if (timeNow.getTime() - timeOnPause > 10000 && AppUtils.pin != null && AppUtils.pin.length() > 0) {
       		 	
        		
        		Log.e("AWS", "MianActivity  onresume 3 : " + (timeNow.getTime() - timeOnPause));
        		
        		AppUtils.pin = null;
				// The later finish() casts the context to Activity, so this branch needs an
				// Activity context; CLEAR_TOP reuses an existing MainActivity and drops the
				// screens above it.
				Intent intent = new Intent(context, MainActivity.class);
				Log.e("AWS", "MianActivity  onresume 4");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("logout", true);
				Log.e("AWS", "MianActivity  onresume 5");
				context.startActivity(intent);
				((Activity)context).finish();
				Log.e("AWS", "MianActivity  onresume 6");
			}
    		
    	} else {
    		Log.e("AWS", "MianActivity  onresume 7");
    		SharedPreferences.Editor editor = appPreferences.edit();
    		editor.putBoolean("pausetimeignore", false);
    		Log.e("AWS", "MianActivity  onresume 8");
    		// commit writes synchronously, so the flag is already off before the next pause or
    		// resume reads it.
    		editor.commit();
    	}
    	
    	Log.e("AWS", "MianActivity  onresume finished");
    }
	
	
	/**
	 * Builds and prepares the player only on the first call, and later calls reuse it; if setup
	 * fails, the error is only printed.
	 */
	public static void loadJingle(Context context) {
		if (player == null) {
			player = new MediaPlayer();
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.jingle);
			try {
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
				player.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Stores the current time in milliseconds under "pausetime", the key checkSession compares
	 * against.
	 */
	public static void savePauseTime(Context context) {
    	SharedPreferences appPreferences = context.getSharedPreferences("com.bralevel.simba", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEditor = appPreferences.edit();
    	prefsEditor.putLong("pausetime", new Date().getTime());
		prefsEditor.commit();
    }
	
}
