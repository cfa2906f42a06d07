/*
 * Holds app-wide static state: server endpoints, the in-memory PIN and session id, and the login
 * and certificate kept in default shared preferences. It also has string helpers for amounts,
 * phone numbers and URL encoding. The PIN is read by AppSession's checks and by buildSignature, so
 * clearing it, by clearSession or by the timeout, also changes the request signatures built
 * afterwards. formatAmount treats a string without a dot as hundredths and hands its whole part to
 * formatWithCommas.
 */
package com.brasavex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;

public class AppUtils {
	
	public static String serverUrl       = "http://payments.example:8030/gateway.php";
    public static String registerUrl = "http://203.0.113.10:8030/MPAY/NotificationServer/register.php";
    public static String voucherUrl = "http://203.0.113.20:8888/Voucher-Server/voucher.php";
    
	/**
	 * Null or empty means signed out; AppSession.checkSession then ends any activity other than
	 * MainActivity.
	 */
	public static String pin = null;
	public static String sessionId;
    /**
     * 2 × 60 × 1000 = 120,000 ms.
     */
    public static long sessionTimeout = 2 * 60 * 1000;// 2 minutes
    public static boolean debugEnabled = false;
    

	/**
	 * Return a hex digit for the given number (0-15)
	 */
	private static char toHexDigit(int n) {
		// n must be in 0–15: 9 gives '9', 10 gives 'A', 15 gives 'F'.
		if(n < 10)
			return (char)('0' + n);
		else
			return (char)('A' + n - 10);
	}

    public static String getCertif(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("certif", null);        
    }
    
	/**
	 * Works back from the right in groups of three; "1234567" gives "567", then "234,567", then
	 * "1,234,567", and a string of three characters or fewer comes back unchanged.
	 */
	public static String formatWithCommas(String amount) {
		String result = "";
		int limit = amount.length();	
		if (limit > 3) {
			do {
				int from =  limit - 3;
				if (from < 1) {
					result = amount.substring(0, limit) + "," + result;
				} else {
					if (result.length() > 0)
						result = amount.substring(from, limit) + "," + result;
					else
						result = amount.substring(from, limit);
				}
				limit = limit - 3;
			} while (limit > 0);
			amount = result;
		}		
		return amount;
	}

	/**
	 * Clears only the in-memory values; the login and certificate in preferences stay.
	 */
	public static void clearSession() {
		AppUtils.pin = null;
		AppUtils.sessionId = null;
	}
	
	/**
	 * Shows the connection error through a screen's own alert dialog, when a reply can't be read.
	 */
	public static void showConnectionError(AlertDialog dialog) {
		dialog.setMessage("Connection error. Please try later");
		dialog.show();
	}

	public static void sendDisplayMessage(Context context, String message) {
		// Broadcasts this action with only a "message" extra; any receiver registered for the
		// action gets it.
		Intent intent = new Intent("com.brasavex.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	public static void saveCertif(String certif, Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("certif", certif);
		editor.commit();
	}
	
	/**
	 * Returns true if c needs to be escaped when used in a URL.
	 */
	private static boolean needsEncoding(char c) {
		// Marks bytes above 127 and the listed reserved characters for percent escaping; all other
		// ASCII passes through as it is.
		return c > 127 || c < 0 || " %$&+,/:();=?@<>#%".indexOf(c) >= 0;
	}
    

     public static String getLogin(Context ctx) {
 		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
         return preferences.getString("login", null);
     }
    
    
    /**
     * The input must be non-empty. With a dot, the fraction is cut to two digits without rounding
     * and the whole part is not grouped; without a dot it is hundredths: "5" gives "0.05", "42"
     * gives "0.42", and "123456" gives "1,234" + "." + "56".
     */
    public static String formatAmount(String amount) {
    	if (amount.contains(".")) {
    		String fractional = amount.substring(amount.lastIndexOf(".") + 1);
    		if (fractional.length() > 2) {
    			// Removes the extra fraction digits from the end, for example "12.345" has a
    			// three-digit fraction, so one character goes and "12.34" is left.
    			amount = amount.subSequence(0, amount.length() - (fractional.length() - 2)).toString();
    		}
    	} else {
    		if (amount.length() == 1) {
    			amount = "0.0" + amount;
    		} else if (amount.length() == 2) {
    			amount = "0." + amount;
    		} else {
    	    	String fraction = amount.substring(amount.length() - 2);
    	    	amount = amount.substring(0, amount.length() - 2);
    	    	amount = formatWithCommas(amount) + "." + fraction;
    		}
    	}
    	return amount;
    }

    
    /**
     * Parses a fixed inline table in which each country's currencies and exchange_rate arrays line
     * up by index; if parsing fails it logs and returns null.
     */
    public static JSONArray getCountryRates(){
    	JSONArray jArray = null;
    	try {
    		jArray = new JSONArray("[{\"country_name\":\"Lebanon\", \"transaction_fees\":\"2.5\", \"currencies\": [\"USD\", \"LBP\", \"EURO\"], \"exchange_rate\": [\"1\", \"1500\", \"2\"]}, \n{\"country_name\":\"Tunisie\", \"transaction_fees\":\"2.5\", \"currencies\": [\"USD\", \"TBP\"], \"exchange_rate\": [\"1.5\", \"2.0\"]}, \n{\"country_name\":\"USA\", \"transaction_fees\":\"2.5\", \"currencies\": [\"USD\", \"LED\", \"MED\",\"RED\"], \"exchange_rate\": [\"1.5\", \"2.0\", \"2.5\", \"3.0\"]}, \n{\"country_name\":\"UAE\", \"transaction_fees\":\"2.5\", \"currencies\": [\"USD\", \"EURO\", \"EBP\"], \"exchange_rate\": [\"1.5\", \"2.0\", \"2.5\"]}]");
		} catch (JSONException e) {
			Log.e("AWS", "getMoneyGramCountriesDetails   JSONArray creation exeption: " + e.toString());
		};
		return jArray;    
	}
    
    public static void saveLogin(String login, Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("login", login);
		editor.commit();
    }

    
    /**
     * Brings a number to the 961 form: "00961…" loses its two leading zeros, and "03…" loses its 0
     * and gets "961", so "03123456" gives "9613123456". Any other number under 10 characters gets
     * "961" in front, and 961 numbers and other long numbers stay as they are.
     */
    public static String normalizePhone(String phone) {
    	if (!phone.startsWith("961")) {
    		if (phone.startsWith("00961")) {
    			phone = phone.substring(2);
    		} else if (phone.startsWith("03")) {
    			phone = "961" + phone.substring(1);
    		} else if (phone.length() < 10) {
    			phone = "961" + phone;
    		}
    	}
    	return phone;
    }
    
    
    /**
     * With no stored certificate it returns the literal "empty"; otherwise key = hash(certificate
     * + PIN) and signature = hash(message + key), so the result depends on the current PIN.
     */
    public static String buildSignature(String message, Context ctx) {
    	String signature;
    	if (getCertif(ctx) == null) {
    		signature = "empty";
    	} else {
    		String key = Hasher.hash(getCertif(ctx) + AppUtils.pin);
    		String payload = message + key;
    		signature = Hasher.hash(payload);
    	}
    	return signature;
    }

    
    /**
     * Removes every key in the default preferences, including the login and certificate; the
     * "com.bralevel.simba" file used by AppSession is separate and is not touched.
     */
    public static void clearPreferences(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();    	
    }
    
	/**
	 * Escapes each UTF-8 byte on its own: b & 0xFF turns negative bytes into 128–255, so 'é' (C3
	 * A9) becomes "%C3%A9" and a space (32 = 2×16+0) becomes "%20".
	 */
	public static String urlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for(byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if(needsEncoding(c)) {
				sb.append('%');
				sb.append(toHexDigit(c / 16));
			    sb.append(toHexDigit(c % 16));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
    
	/**
	 * The reverse of normalizePhone for strings longer than 8 characters: "9613123456" loses "961"
	 * and its 7-digit rest gets a leading 0, giving "03123456". A long string with neither prefix
	 * becomes the empty string, and a string of 8 characters or fewer is returned unchanged.
	 */
	public static String stripCountryCode(String phone) {
		String result = phone;
		if (phone.length() > 8) {
			result = "";
			if (phone.startsWith("961")) {
				result = phone.substring(3);
				if (result.length() == 7) {
					result = "0" + result;
				}
			} else if (phone.startsWith("00961")) {
				result = phone.substring(5);
				if (result.length() == 7) {
					result = "0" + result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Stops at the first prefix that matches; every prefix starts with 961, so the number should
	 * be in normalizePhone form first.
	 */
	public static boolean isExcludedPrefix(String number) {
		Boolean result = false;
		String[] prefixes = new String[] {
				"96131",
				"96132",
				"96133",
				"96134",
				"96135",
    			"961701",
    			"961702",
    			"961703",
    			"961704",
    			"961705",
    			"961710",
    			"961716",
    			"961717",
    			"961718",
    			"961719",
    			"961761",
    			"961763",
    			"961764",
    			"961765",
    			"961791",
    			"961793"
    	};
    	int index = 0;
    	do {
    		result = number.startsWith(prefixes[index]);
    	} while (!result && (++index < prefixes.length));
    	return result;
	}

}
