package com.veldenia.common;

import android.os.Environment;

public class AppData {
	
	/* 
	 * Input Value: 0/1
	 * 0: Connect to development environment
	 * 1: Connect to production environment
	 */
	public static final int MODE = 1;
	
	/**
	 * Valid values for MODE; any other value matches neither constant.
	 */
	public static final int DEVELOPMENT= 0;
	public static final int PRODUCTION = 1;
	public static final String PROD_DB_URL = "http://prod.example:8080/ba/api/"; 
	public static final String DEV_DB_URL = "http://203.0.113.10:8080/app_dev/"; 
	public static final String DB_API = "export/";
	public static final String DB_FILE = "_ba.db";

	/**
	 * Built once at class load from the external storage root, so every folder below is a hidden
	 * ".veldenia" directory there.
	 */
	public static final String APP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ".veldenia/";
	public static final String APP_PHOTO_FOLDER = APP_FOLDER + "UserPhoto/";
}
