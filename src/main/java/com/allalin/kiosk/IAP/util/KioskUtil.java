package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.utils.SSLProtocolFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * All utilities for the Twixl Kiosk
 */
public class KioskUtil {
	// Helpers for shared prefs
	public static final String PREF_DEVICE_NAME = "devicename";
	public static final String PREF_SELECTED_CATEGORY = "selectedCategory";
	private static String TAG = com.allalin.kiosk.IAP.util.KioskUtil.class.getName();

	/**
	 * Fully deletes a directory and all subdirectories; - the thumbnails
	 * folder will not be deleted
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Files, and directories once emptied, are removed by the delete below; a directory that
		// kept a "thumbnails" child stays because delete fails on a non-empty directory.
		if (fileOrDirectory.isDirectory()) {
			// listFiles returns null when the directory cannot be read, which makes this loop
			// throw.
			for (File child : fileOrDirectory.listFiles()) {
				// Only a child literally named "thumbnails" is skipped, at any depth, so a nested
				// thumbnails folder and everything above it survive.
				if (!child.getName().equals("thumbnails"))
					deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
	
	/**
	 * Returns true if the device has an internet connection available (including wifi)
	 */
	public static boolean haveNetworkConnection(Context c) {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    // Only network types named WIFI or MOBILE count; other connected types, such as ethernet,
	    // make this return false.
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Returns the stored installation date
	 * @param c appContext
	 * @return The installation date, or 0 if none was stored
	 */
	public static long getInstallDate(Context c) {
		// Read-only here; returns 0 until something else has stored "install_date" under
		// "UUID_DB".
		SharedPreferences sp = c.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
		return sp.getLong("install_date", 0);
	}
	
	/**
	 * Falls back to Build.MODEL and saves it the first time, so later calls return the stored name
	 * even if it was never set explicitly.
	 */
	public static String getDeviceName(Context c){
		SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
		String devicename = settings.getString(PREF_DEVICE_NAME, "");
		// Setting an empty name through setDeviceName makes the next read replace it with the
		// model again.
		if (devicename.equals("")){
			SharedPreferences.Editor editor = settings.edit();
			devicename = Build.MODEL;
			editor.putString(PREF_DEVICE_NAME, devicename);
			editor.apply();
		}
		return devicename;
	}
	
	public static void setDeviceName(Context c, String deviceName){
		SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_DEVICE_NAME, deviceName);
		editor.apply();
	}
	
	public static void setSelectedCategory(Context c, String selectedCategory){
		SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_SELECTED_CATEGORY, selectedCategory);
		editor.apply();
	}
	
	/**
	 * Returns an empty string when no category has been stored.
	 */
	public static String getSelectedCategory(Context c){
		SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
		return settings.getString(PREF_SELECTED_CATEGORY, "");
	}
	
	/**
	 * This method checks if the given asset file (ex: index.html) in WebResources contains a close link (tp-close://) that makes sure the app can close internally
	 */
	public static boolean containsTpClose(Context mContext, String url){
		boolean containsTpClose = false;
		AssetManager assetManager = mContext.getAssets();
		InputStream input;
		try {
			input = assetManager.open("WebResources/" + url);
			// Reads the asset in a single read sized by available(), so the whole file is assumed
			// to arrive in one call.
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			String html = new String(buffer);
			if (html.contains("<a href=\"tp-close://"))
				containsTpClose = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return containsTpClose;
	}
	
	/**
	 * Stores the width and height of the device display in our ReaderApplication,
	 * from which the orientation is derived.
	 */
	public static void setOrientationAndWidthHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ReaderApplication.width = dm.widthPixels;
		ReaderApplication.height = dm.heightPixels;
	}
	
	public static boolean isPortrait() {
		// A square display counts as landscape; both values stay at their defaults until
		// setOrientationAndWidthHeight has run.
		return ReaderApplication.height > ReaderApplication.width;
	}
	
	/**
	 * Creates a SHA1 hash of a string as a hexadecimal string
	 */
	public static String sha1Hash( String toHash ) {
		MessageDigest messageDigest = null;
		String hash = null;
		try {
		     messageDigest = MessageDigest.getInstance( "SHA-1" );
		     messageDigest.update( toHash.getBytes() );
		     hash = new BigInteger( 1, messageDigest.digest() ).toString( 16 );
		     while (hash.length() < 40) //Restore the leading zeros dropped by BigInteger
		    	 hash = "0"+hash;
		} catch ( NoSuchAlgorithmException nsaEx ) {
			nsaEx.printStackTrace();
		}
		// Returns null if SHA-1 is unavailable.
		return hash;
	}
	
	/**
	 * Returns an Array of product skus (string)
	 */
	public static ArrayList<String> skusFromProducts(Map<String, Product> products){
		ArrayList<String> skus = new ArrayList<String>();
		for (Map.Entry<String, Product> p : products.entrySet()){
			// Free products are left out; only paid product keys are returned.
			if (!p.getValue().isFree())
				skus.add(p.getKey());
		}
		return skus;
	}
	
	/**
	 * Returns an arraylist with string skus
	 */
	public static ArrayList<String> skusFromSubscriptions(ArrayList<Subscription> subscriptions){
		ArrayList<String> skus = new ArrayList<String>();
		// Walks backwards, so the skus come out in the reverse order of the subscription list.
		for (int i = subscriptions.size()-1; i >= 0; i--) {
			Subscription s = subscriptions.get(i);
			skus.add(s.getIdentifier());
		}
		return skus;
	}
	
	public static ArrayList<String> skusFromProductsAndSubscriptions(Map<String, Product> products, ArrayList<Subscription> subscriptions){
		ArrayList<String> skus = new ArrayList<String>();
		for (Map.Entry<String, Product> p : products.entrySet()){
			if (!p.getValue().isFree())
				skus.add(p.getKey());
		}
		// Unlike skusFromSubscriptions, subscriptions are appended here in list order, after the
		// paid products.
		for (Subscription s : subscriptions)
			skus.add(s.getIdentifier());
		return skus;
	}
	
	/**
	 * Returns an HashSet of product skus (string)
	 */
	public static HashSet<String> skusFromProductsAsSet(Map<String, Product> products){
		HashSet<String> skus_set = new HashSet<String>();
		for (Map.Entry<String, Product> p : products.entrySet()){
			if (!p.getValue().isFree())
				skus_set.add(p.getKey());
		}
		return skus_set;
	}
	
	/**
	 * Returns the stored entitlements token
	 */
	public static String getEntitlementsToken(Context c){
		SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
		return settings.getString("token", "");
	}
	
	/**
	 * Clears the stored entitlements token
	 */
	public static void clearEntitlementsToken(Context context){
		// Clearing stores an empty string, which reads the same as a token that was never saved.
		setEntitlementsToken(context, "");
	}
	
	/**
	 * Saves the provided token to SharedPreferences
	 */
	public static String setEntitlementsToken(Context c, String token){
		SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("token", token);
		editor.apply();

		return token;
	}
	
	/**
	 * Creates a POST request; for a https url the nossl3 ssl protocol factory is applied
	 * so that SSLv3 is not used
	 * @throws Exception
	 */
	public static HttpRequest postRequest(String url) throws Exception {
		HttpRequest request = HttpRequest.post(url);
		if (url.startsWith("https")) {
			// The context is set up with default key managers, trust managers and random source;
			// SSLProtocolFactory wraps its socket factory.
			SSLContext sslcontext = SSLContext.getInstance("TLSv1");
			sslcontext.init(null, null, null);
			SSLSocketFactory NoSSLv3Factory = new SSLProtocolFactory(sslcontext.getSocketFactory());
			HttpURLConnection connection = request.getConnection();
			// The factory is only applied when the connection really is HTTPS.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(NoSSLv3Factory);
			}
		}
		return request;
	}
}
