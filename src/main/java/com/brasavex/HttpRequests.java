/*
 * Posts form parameters encoded as UTF-8 and turns the reply into JSON. All three methods take the
 * same three steps: run the POST and take the body stream, read it line by line into a string, and
 * parse that string. Each step catches and logs its own exceptions, so a failure gives an empty
 * JSONObject or JSONArray instead of throwing. postFormJsonObject posts to serverUrl; the other
 * two post to voucherUrl, and the last also logs the raw reply and the parsed object.
 */
package com.brasavex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequests {
	
	public static JSONObject postFormJsonObject(ArrayList<NameValuePair> parametres) {
        HttpClient httpclient;
        HttpPost httppost;

        // Read at call time, so a change to AppUtils.serverUrl applies to the next request.
        String serveur = AppUtils.serverUrl;
        // Returned still empty when any step below fails.
        JSONObject resultObtenu = new JSONObject();
        //---- execution de la requette http
        InputStream is = null;
        String result = null;
        try {
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(serveur);
	        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        httppost.setEntity(new UrlEncodedFormEntity(parametres, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();              
            is = entity.getContent();
        } catch (Exception e) {
            // If this fails, is stays null, the reader below throws on the null stream and logs
            // it, and result stays null.
            Log.e("RequetHttp", "Error in http connection" + e.toString());
        }
          
        //--- convertir la reponse en String
        try {
            BufferedReader reader = null;
    		reader = new BufferedReader(new
			InputStreamReader(is, "iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            // Each line gets "\n" added, so the text ends with a newline; with an empty body,
            // readLine returns null and the text "null\n" fails to parse, so the empty object is
            // returned.
            sb.append(reader.readLine() + "\n");    
            String line="0";
            while ((line = reader.readLine()) != null) {
              sb.append(line + "\n");
            }
            is.close();
    		result = sb.toString();
            Log.i("Requethttp","resultat: "+ result);

        } catch (Exception e) {
            Log.e("RequetHttp", "Error converting result " + e.toString());
        }
        //--- inserer la reponse dans un objet json ou jsonarray
            try {
            	// A null result means an earlier step failed, and the empty object is returned.
            	if (result != null) {
            		resultObtenu=new JSONObject(result);
            	}
            
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("RequetHttp","Json:errueur de parsing httpost");
            }
            return resultObtenu;	
	}

	/**
	 * Same steps against voucherUrl, but parsed as an array; a reply that is a JSON object fails
	 * to parse and gives an empty array.
	 */
	public static JSONArray postFormJsonArray(ArrayList<NameValuePair> parametres) {
        HttpClient httpclient;
        HttpPost httppost;
        JSONArray resultObtenu = new JSONArray();
        String serveur=AppUtils.voucherUrl;
        //---- execution de la requette http
        InputStream is = null;
        String result = null;
        try {
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(serveur);
	        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        httppost.setEntity(new UrlEncodedFormEntity(parametres, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();              
            is = entity.getContent();
        } catch (Exception e) {
            Log.e("RequetHttp", "Error in http connection" + e.toString());
        }
          
        //--- convertir la reponse en String
        try {
            BufferedReader reader = null;
    		reader = new BufferedReader(new
			InputStreamReader(is, "iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            sb.append(reader.readLine() + "\n");    
            String line="0";
            while ((line = reader.readLine()) != null) {
              sb.append(line + "\n");
            }
            is.close();
    		result = sb.toString();
            Log.i("Requethttp","resultat: "+ result);

        } catch (Exception e) {
            Log.e("RequetHttp", "Error converting result " + e.toString());
        }
        //--- inserer la reponse dans un objet json ou jsonarray
            try {
            	if (result != null) {
            		resultObtenu=new JSONArray(result);
            	}
            
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("RequetHttp","Json:errueur de parsing httpost");
            }
            return resultObtenu;	
	}
	
	/**
	 * Same as postFormJsonObject except that it posts to voucherUrl and logs the raw reply and the
	 * parsed object.
	 */
	public static JSONObject postFormJsonObjectLogged(ArrayList<NameValuePair> parametres) {
        HttpClient httpclient;
        HttpPost httppost;
        JSONObject resultObtenu = new JSONObject();
        String serveur=AppUtils.voucherUrl;
        //---- execution de la requette http
        InputStream is = null;
        String result = null;
        try {
            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(serveur);
	        httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        httppost.setEntity(new UrlEncodedFormEntity(parametres, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();              
            is = entity.getContent();
        } catch (Exception e) {
            Log.e("RequetHttp", "Error in http connection" + e.toString());
        }
          
        //--- convertir la reponse en String
        try {
            BufferedReader reader = null;
    		reader = new BufferedReader(new
			InputStreamReader(is, "iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            sb.append(reader.readLine() + "\n");    
            String line="0";
            while ((line = reader.readLine()) != null) {
              sb.append(line + "\n");
            }
            is.close();
    		result = sb.toString();
            Log.e("AWS","resultoo1  : "+ result);

        } catch (Exception e) {
            Log.e("RequetHttp", "Error converting result " + e.toString());
        }
        //--- inserer la reponse dans un objet json ou jsonarray
            try {
            	if (result != null) {
            		resultObtenu=new JSONObject(result);
            	}
            
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("RequetHttp","Json:errueur de parsing httpost");
            }
            Log.e("AWS","resultoo  : "+ resultObtenu.toString());
            return resultObtenu;	
	}
	
}
