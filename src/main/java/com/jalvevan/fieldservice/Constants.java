/*
 * Holds the app's shared constants: preference keys, timeouts in milliseconds, action codes,
 * work-order status strings, a file name and feature switches. Several switches take their value
 * from flavors.Constants flags, so the build flavor fixes them at compile time.
 */
package com.jalvevan.fieldservice;

public class Constants {

	static final String DEFAULT_EMAIL_SUPPORT = "support@mail.example";

	/**
	 * Values are in milliseconds; TIMEOUT_2MIN is 120,000 and TIMEOUT_10MIN is 600,000.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final String SETTINGS_VERSION_LAST_DATE = "VERSIONCHECK";
	public static final String SETTINGS_VERSION_LAST = "VERSIONLAST";
	public static final int TIMEOUT_30 = 30000;
	public static final int TIMEOUT_60 = 30000;
	public static final int TIMEOUT_90 = 90000;
	public static final int TIMEOUT_2MIN = 2 * 60 * 1000;
	public static final int TIMEOUT_10MIN = 10 * 60 * 1000;

	// FS activity actions
	static final int FS_ACTION_ACTIVATE = 1;
	static final int FS_ACTION_RETRIEVE_NETWORK = 2;
	static final int FS_ACTION_REFRESH_PROVISIONING = 3;

	static final int FS_ACTION_FTTH_INTERNET = 10;

	static final int FS_ACTION_FTTH_GET = 11;

	static final int FS_ACTION_FTTH_INTERNET_PHONE = 12;

	static final int FS_ACTION_FTTH_IPTV_BIRTH_DEVICE = 15;
	static final int FS_ACTION_FTTH_IPTV_BIRTH_CUSTOMER = 16;
	static final int FS_ACTION_FTTH_INTERNET_BIRTH_DEVICE = 17;
	static final int FS_ACTION_GET_RETURN_ITEMS = 18;

	// FS tab actions
	static final int ACTION_WIFI_TYPE = 1;
	static final int ACTION_SNAPSHOT = 2;

	static final int ACTIVITY_ACTION_EDIT = 100;

	// WorkOrder statuses
	public static final String WO_STATUS_PENDING = "PENDIENTE";
	public static final String WO_STATUS_ASSIGNED = "ASIGNADA";
	public static final String WO_STATUS_IN_TRANSIT = "EN TRANSITO";
	public static final String WO_STATUS_OPEN = "EN PROCESO";
	public static final String WO_STATUS_FINALIZED = "FINALIZADA";

	public static final String SIGNATURE_FILE_NAME = "firma.png";

	/**
	 * The key ChatActivity reads from the "myPrefs" preferences to get the signed-in username.
	 */
	static final String SETTINGS_USERNAME = "USERNAME";
	public static final boolean USE_ATTENDANCE = false;

	public static final int USE_ROUTE_MIN_METERS = 100;

	/**
	 * Switches tied to a flavor flag follow it. The others are fixed literals.
	 */
	public static final boolean USE_ROUTE_WORKFLOW = com.jalvevan.fieldservice.flavors.Constants.IMP_CT;
	public static final boolean USE_NEW_WO_VIEW = true;
	/**
	 * The && false makes this switch false for every flavor.
	 */
	public static final boolean USE_TECHNICIAN_SALES = com.jalvevan.fieldservice.flavors.Constants.IMP_CT && false;
	public static final boolean USE_CHAT = com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA;
	public static final boolean USE_NOTIFICATIONS = com.jalvevan.fieldservice.flavors.Constants.IMP_AMPLIA;
	public static final boolean IS_EASY_KIT = false;
	public static final boolean FLEX_IN_TRANSIT = com.jalvevan.fieldservice.flavors.Constants.IMP_CT;
	public static final boolean USE_FORCE_GEO_LOCALIZATION = com.jalvevan.fieldservice.flavors.Constants.IMP_CT;

	public static final String VERSION_SUFFIX = "";
	public static final String TECH_SALES_DISPATCH = "VENTAS TECNICAS";
}
