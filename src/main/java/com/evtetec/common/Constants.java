/*
 * Holds process-wide build flags, store SKUs and in-app purchase settings as mutable public static
 * fields.
 */
package com.evtetec.common;

public class Constants {
	/**
	 * WMWRenderer sets this to false when the manifest's SKUMarket value is not google.
	 */
	public static boolean GOOGLE_BUILD = true;
	public static boolean LOGGING = true; // To turn on Log.i
	
	/**
	 * IAP Cranky Bird SKUs
	 */
	public static String AMAZON_IAP_CRANKY_SKU = "2206472";
	public static String GOOGLE_IAP_CRANKY_SKU = "2206519";
	public static String GOOGLE_IAP_PUBLIC_KEY = "YOUR_GOOGLE_IAP_PUBLIC_KEY"; 
	public static String JAPAN_APP_ID = "YOUR_JAPAN_APP_ID";
	
	public enum shareTarget
	{;}
}
