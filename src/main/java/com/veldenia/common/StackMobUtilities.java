/*
 * Holds constants for a remote backend service: an API key and secret for each of the production
 * and development environments, the API and push host names, and the names of the stored object
 * types.
 */
package com.veldenia.common;

public class StackMobUtilities {
	
	public static final String PROD_API_KEY =	"YOUR_PROD_API_KEY";  
	public static final String DEV_API_KEY =	"YOUR_DEV_API_KEY";
	public static final String PROD_API_SECRET =	"YOUR_PROD_API_SECRET";
	public static final String DEV_API_SECRET =	"YOUR_DEV_API_SECRET";
	
	public static final String API_URL_FORMAT =  "api.stackmob.com";
	public static final String PUSH_API_URL_FORMAT =  "push.stackmob.com";

    public static final String ACCOUNT_OBJECT_NAME = "ba_account";
    public static final String USER_OBJECT_NAME = "ba_user";
    public static final String MEASUREMENT_OBJECT_NAME = "measurement";
    public static final String MERCHANT_INFO = "merchant_info";
}
