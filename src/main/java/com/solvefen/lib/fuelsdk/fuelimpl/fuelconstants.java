/*
 * Holds shared constants for build identity, notifications and the internal storage folder.
 */
package com.solvefen.lib.fuelsdk.fuelimpl;

public class fuelconstants {
	public static String BUILD_NUMBER = "BUILD_NUMBER";
	public static String SDK_VERSION = "SDK_VERSION";
	/**
	 * Joined once at class load, so it does not follow later changes to the non-final fields it
	 * uses.
	 */
	public static String CLIENT_VERSION = SDK_VERSION+"."+BUILD_NUMBER;
	public static String FUEL_NOTIFICATION_ID_KEY = "grantooId";
	public static String FUEL_NOTIFICATION_ID_VALUE = "faddface";
	
	/**
	 * 00 and 07 are octal literals equal to 0 and 7.
	 */
	public static int NOTIFICATION_OFF_HOUR_START = 00;
	public static int NOTIFICATION_OFF_HOUR_END = 07;
	
	public static String INTERNAL_STORAGE_FOLDER = "/fsdk";

}
