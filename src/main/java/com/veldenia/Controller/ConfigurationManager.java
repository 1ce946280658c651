/*
 * Holds the OAuth resource, authorization and revocation endpoint URLs. Each getter reads its URL
 * from the app's default SharedPreferences and falls back to a hard-coded URL when nothing has
 * been stored under that key. Each setter writes to the same key as its getter, so a value set
 * once is returned by every later get until it is replaced. Callers reach the one shared instance
 * through getInstance.
 */
package com.veldenia.Controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConfigurationManager {
	/**
	 * The single shared instance; it stays null until the first getInstance call creates it.
	 */
	private static ConfigurationManager manager;
	public final String DATA_URI = "http://dev.scaleapp.example/veldenia_body_scale/dev/config.plist";
	public static final String DATA_CONFIGURATIONS = "configurations";
	public static final String DATA_MESSAGES = "messages";
	public static final String DATA_OTHER_BUTTONS = "otherButtons";
	public static final String DATA_TITLE_EN = "title_en";
	// Base URL for accessing OAuth resources. This is generally used as a base URL against which other request URLs are constructed.
	private static final String RESOURCE_END_POINT = "http://api.scaleapp.example:8080/ba/api/";
	/**
	 * Preference key whose stored value, if present, takes the place of RESOURCE_END_POINT.
	 */
	public static final String KEY_RESOURCE_END_POINT = "resourceEndpoint";
	// URL that will be requested when performing user authentication using OAuth.
	private static final String AUTHORIZATION_END_POINT = "http://api.scaleapp.example:8080/ba/api/auth";
	public static final String KEY_AUTHORIZATION_END_POINT = "authorizationEndpoint";
	// URL that will be requested when performing token revocation using OAuth.
	private static final String REVOCATION_END_POINT = "http://api.scaleapp.example:8080/ba/api/token/revoke";
	public static final String KEY_REVOCATION_END_POINT = "revocationEndpoint";


	/**
	 * Private, so instances come only from getInstance.
	 */
	private ConfigurationManager() {
		
	}
	
	/**
	 * Lazily creates the instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ConfigurationManager getInstance() {
		if (manager == null) {
			manager = new ConfigurationManager();
		}
		
		return manager;
	}
	
	/**
	 * The context only selects the default preference store; with no stored value the hard-coded
	 * RESOURCE_END_POINT is returned.
	 */
	public String getDefaultResourceEndPoint(Context context) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(KEY_RESOURCE_END_POINT, RESOURCE_END_POINT);
	}
	
	public String getDefaultAuthoirzationEndPoint(Context context) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(KEY_AUTHORIZATION_END_POINT, AUTHORIZATION_END_POINT);
	}
	
	public String getDefaultRevocationEndPoint(Context context) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		return preference.getString(KEY_REVOCATION_END_POINT, REVOCATION_END_POINT);
	}
	
	/**
	 * commit writes synchronously, so a getter called right after sees the new URL. Storing null
	 * removes the key, and the getter then falls back to the default URL.
	 */
	public void setDefaultResourceEndPoint(Context context, String resoureEndPoint) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		preference.edit().putString(KEY_RESOURCE_END_POINT, resoureEndPoint).commit();
	}
	
	public void setDefaultAuthoirzationEndPoint(Context context, String authorizationEndPoint) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		preference.edit().putString(KEY_AUTHORIZATION_END_POINT, authorizationEndPoint).commit();
	}
	
	public void setDefaultRevocationEndPoint(Context context, String revocationEndPoint) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		preference.edit().putString(KEY_REVOCATION_END_POINT, revocationEndPoint).commit();		
	}
}
