package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Contains static fields representing Android device data.
 */
public class Device {
	/**
	 * Market types.
	 */
	public static int MARKET_NONE = 0;
	public static int MARKET_GOOGLE = 1;
	public static int MARKET_AMAZON = 2;
	public static int MARKET_APPLE = 3;

	/**
	 * IMEI number of Android device. Specifed by phone manufacturer,
	 * consists of 15 digits. Requires READ_PHONE_STATE permission.
	 */
	public static String IMEI = null;

	/**
	 * Android ID for device. GSM and CDMA devices can change it when
	 * master is reset.
	 */
	public static String ANDROID_ID = null;

	/**
	 * The device id that is send to the backend
	 */
	public static String DEVICE_ID = null;

	/**
	 * Whether the device appears to be rooted.
	 */
	public static boolean ROOTED = false;

	/**
	 * Network operator name of current mobile network. E.g. "Yoigo"
	 */
	public static String OPERATOR_NAME = "-";

	/**
	 * Country ISO code of current mobile network. Such as "ES". 2 letters.
	 */
	public static String NETWORK_COUNTRY_ISO = "";

	/**
	 * Subscriber ID of the device.
	 */
	public static String DEVICE_NAME = "";

	/**
	 * Version name of the Android App package found by AdSystem.
	 */
	public static String APP_VERSION = "";

	/**
	 * Version code of the application found by AdSystem
	 */
	public static int APP_CODE = 0;

	/**
	 * Wi-Fi adress for device.
	 */
	public static String WIFI_ADDRESS = "";

	/**
	 * Type of market application. Check MARKET_* constants in this class.
	 */
	public static int MARKET = MARKET_NONE;

	/**
	 * Wether device is active in cell network.
	 */
	public static int MOBILE_CONNECTED = 0;

	/**
	 * Wether device is active in Wi-Fi network.
	 */
	public static int WIFI_CONNECTED = 0;

	/**
	 * The device locale country string (US(United States), DE(Germany))
	 */
	public static String LOCALE_COUNTRY = "";

	/**
	 * The device locale language string (en(English), de(German))
	 */
	public static String LOCALE_LANG = "";

	/**
	 * Current latitude of the device.
	 */
	public static double LATITUDE = 0;

	/**
	 * Current longitude of the device.
	 */
	public static double LONGITUDE = 0;

	/**
	 * Collects Android device data and fills static fields.
	 * @param activity Current Activity that hosts the library.
	 * @param market Type of market used to deliver application. 
	 *        Check MARKET_* constants in this class.
	 */
	public static void Init(Activity activity, int market) {
		// Overwrites every field. Until Init runs, the fields hold their initial values.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
		ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		OPERATOR_NAME = tm.getNetworkOperatorName();
		DEVICE_NAME = tm.getSubscriberId();
		// Prefers IMEI and falls back to ANDROID_ID when getDeviceId returns null.
		DEVICE_ID = IMEI != null ? IMEI : ANDROID_ID;
		MARKET = market;
		// Empty values become "-", the same placeholder OPERATOR_NAME starts with.
		if (NETWORK_COUNTRY_ISO.length() == 0)
			NETWORK_COUNTRY_ISO = "-";

		if (OPERATOR_NAME.length() == 0)
			OPERATOR_NAME = "-";

		PackageManager manager = activity.getPackageManager();
		try {
			// On failure APP_VERSION and APP_CODE keep whatever they held before.
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			APP_VERSION = info.versionName;
			APP_CODE = info.versionCode;
		} catch (Exception e) {
			Log.e("AdSystem: Device", "Error getting app version (" + e.getMessage() + ")");
		}

		try {
			WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			WIFI_ADDRESS = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.e("AdSystem: Device", "Error getting MAC address (" + e.getMessage() + ")");
		}

		try {
			ConnectivityManager conMan = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // none without a mobile radio
			MOBILE_CONNECTED = mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ? 1 : 0;
			// Any exception here, including a null Wi-Fi info, resets both flags to 0, even a
			// mobile flag already set to 1.
			WIFI_CONNECTED = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED ? 1 : 0;
		} catch(Exception ex) {
			MOBILE_CONNECTED = 0;
			WIFI_CONNECTED = 0;
		}

		Locale loc = Locale.getDefault();
		LOCALE_COUNTRY = loc.getCountry();
		LOCALE_LANG = loc.getLanguage();

		try {
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// false allows providers that are currently disabled. A null provider or location
			// throws, and the coordinates fall back to 0,0.
			String provider = locationManager.getBestProvider(new Criteria(), false);
			Location l = locationManager.getLastKnownLocation(provider);
			LATITUDE = l.getLatitude();
			LONGITUDE = l.getLongitude();
		} catch (Exception e) {
			LATITUDE = 0;
			LONGITUDE = 0;
		}

		// ROOTED is set here only to true, never back to false, so it stays true across later Init
		// calls.
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys"))
			ROOTED = true;
		else
			try {
				File file = new File("/system/app/Superuser.apk");
				if (file.exists())
					ROOTED = true;
			} catch (Throwable e) {
			}
	}
}
