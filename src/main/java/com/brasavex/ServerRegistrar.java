/*
 * Sends device registration data to the notification server as form posts. updateDevice posts the
 * reg id, the country as "name", the email, the mobile number and a fixed "os" value.
 * unregisterDevice posts the reg id and, once the post returns normally, marks the device
 * unregistered in GCMRegistrar. Both go through sendPost, which always posts to
 * AppUtils.registerUrl and only logs the reply body.
 */
package com.brasavex;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/*
 * register the device associated to gcm reg id with
 * a cloud server
 */
public final class ServerRegistrar {

	private static final Random random = new Random();

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregisterDevice(final Context context,
			final String regId) {
		Log.i("AA", "unregistering device (regId = " + regId + ")");
		String serverUrl = AppUtils.registerUrl + "/unregister";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try {
			sendPost(serverUrl, params);
			// Reached only after sendPost returns normally; on any exception the flag keeps its
			// old value and the error is dropped.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (Exception e) {
			// failures are ignored
		}

	}
	
	public static void updateDevice(final Context context, final String country, final String email,
			final String mobile, final String regId) {
		Log.e("AA", "updating device (regId = " + regId + ")");
		Log.e("AA", "updating device (number = " + mobile + ")");
		String url = AppUtils.registerUrl;
		Map<String, String> params = new HashMap<String, String>();
		
		// Keys are sent as written: "regid" here, but "regId" in unregisterDevice.
		params.put("regid", regId);		
		params.put("name", country);
		
		params.put("email", email);
		params.put("mobile", mobile);
		params.put("os", "android");

		// Errors are only printed, so the caller cannot tell whether the update reached the
		// server.
		try {
			sendPost(url, params);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Issue a POST request to the registration server.
	 * 
	 * @param endpoint
	 *            not used; the request always goes to AppUtils.registerUrl.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	private static void sendPost(final String endpoint,
			final Map<String, String> params) throws IOException {
		// The entries come from a HashMap, so the order of the parameters in the body is not
		// fixed.
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator
					.next();
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry
					.getValue()));
		}

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(AppUtils.registerUrl);
		// Without a charset argument, UrlEncodedFormEntity encodes with HttpClient's default,
		// ISO-8859-1.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();
		// Reads the whole body, which also consumes the entity.
		String result = EntityUtils.toString(entity);
		Log.e("AA", "response " + result);
	}

}
