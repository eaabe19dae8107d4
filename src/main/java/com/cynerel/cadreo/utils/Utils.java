/*
 * Holds app-wide static settings and helpers: a debug flag that gates logging, integer type codes,
 * keyword strings and GCM preference keys, plus a font cache, a device identifier lookup, a
 * canonical Base64 key for search criteria and a share-link builder. The only shared state is the
 * debug flag and the font cache, which is guarded by its own lock, and no helper depends on
 * another being called first.
 */
package com.cynerel.cadreo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	public static Boolean debug = false;
	public static Boolean preProd = false;

	public static int TYPE_OPPORTUNITY = 1;
	public static int TYPE_NOMINATION = 2;
	public static int TYPE_RECRUTMENT_AGENCY = 4;
	public static int TYPE_NEWS = 6;
	public static int TYPE_ALL = 20;

	public static String GCM_ID = "YOUR_GCM_SENDER_ID";
	public static String GCM_TOKEN = "gcm_token";
	public static String GCM_VERSION = "gcm_version";
	public static int GCM_REQUEST = 9000;

	public static String FUNCTIONS_KEYWORD = "FONC";
	public static String SECTORS_KEYWORD = "SECT";
	public static String LOCATIONS_KEYWORD = "LOCA";
	public static String MANAGEMENT_KEYWORD = "MANAG";
	public static String SALARIES_KEYWORD = "SALA";
	public static String WORKS_KEYWORD = "POSTE";

	/**
	 * Logs only while the static debug flag is true, so changing that flag at run time turns every
	 * call to this method on or off at once.
	 */
	public static void debug(String tag, String msg) {
		if (debug)
			Log.d(tag, msg);
	}

	/**
	 * Maps an asset path to its Typeface so each font is loaded once; only successful loads are
	 * stored, so a failing name is tried again on every call.
	 */
	private static final Hashtable<String, Typeface> fontsCache = new Hashtable<String, Typeface>();

	public static Typeface getFont(Context context, String fontName) {
		// The check and the load both run under the cache lock, so two threads asking for the same
		// name cannot both create it.
		synchronized (fontsCache) {
			if (!fontsCache.containsKey(fontName)) {
				Typeface tf;
				try {
					tf = Typeface.createFromAsset(context.getAssets(), fontName);
					fontsCache.put(fontName, tf);
				} catch (Exception e) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
						Crashlytics.logException(e);
					e.printStackTrace();
					// Callers get null instead of an exception when the asset cannot be loaded;
					// Crashlytics logging is skipped below API level 8.
					return null;
				}

			}
			return fontsCache.get(fontName);
		}
	}

	/**
	 * Returns ANDROID_ID when usable, otherwise the telephony device id, otherwise a new random
	 * UUID; that UUID is not stored, so in the last case each call returns a different value.
	 */
	public static String getDeviceIdentifier(Context context) {

		String id = "";		
		id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// fall back to the telephony device id, then to a random UUID
		if (id == null || id.equals("9774d56d682e549c")) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			id = telephonyManager.getDeviceId();
		
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
		}

		return id;
	}

	// Builds a Base64 key from the search criteria, with array values sorted
	public static String getHash(JSONObject json) {
		List<String> typeKeys = new ArrayList<>();
		typeKeys.add("type");
		List<String> arrayKeys = new ArrayList<>();
		arrayKeys.add("jobs");
		arrayKeys.add("loc");	
		arrayKeys.add("managements");	
		arrayKeys.add("posts");		
		arrayKeys.add("salaries");
		arrayKeys.add("sectors");
		List<String> intKeys = new ArrayList<>();
		intKeys.add("coid");		
		
		String result = null;

		try {
			JSONObject normalized = new JSONObject();

			// Every array key ends up in the output, empty when absent, with its elements sorted
			// as strings, so ["b","a"] and ["a","b"] give the same key.
			for(String key : arrayKeys)
			{
				if(json.optJSONArray(key) != null){
					JSONArray array = json.optJSONArray(key);
					List<String> list = new ArrayList<>();
					for(int i =0 ; i<array.length(); i++)
						list.add(array.getString(i));
					Collections.sort(list);
					
					normalized.put(key, list);
					
				}
				else{
					List<String> list = new ArrayList<>();
					normalized.put(key, list);
				}				
			}
			
			// A missing or non-numeric coid becomes 0, so an absent value and 0 produce the same
			// key.
			for(String key : intKeys)
				normalized.put(key, json.optInt(key, 0));

			// The type keeps alerts of one list apart from another's; optInt reads it the same
			// whether it was stored as a number or as a string.
			for(String key : typeKeys)
				normalized.put(key, json.optInt(key, 0));

			// If any step throws, the method returns null.
			result = Base64.encodeToString(normalized.toString().getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Base64.DEFAULT wraps long output and ends it with a newline, so a key only matches
		// another key made by this method.
		return result;
	}

	private static final String MAIL_LINK_TEMPLATE = "<a href='%1$s'>%2$s</a><br />";
	private static final String MAIL_INDICATORS = "%s?&utm_source=Candidat&utm_medium=Email-Auto&utm_campaign=Transfert_App";

	/**
	 * The href carries the link with the tracking parameters appended, while the visible text is
	 * the bare link: for x the result is <a href='x?&utm_source=...'>x</a><br />.
	 */
	public static String buildShareLink(String link) {
		String url = String.format(MAIL_INDICATORS, link);
		return String.format(MAIL_LINK_TEMPLATE, url, link);
	}
}
