/*
 * Holds the app-wide constants: package names, preference keys, timing periods in milliseconds,
 * debug switches, default icon resource ids and integer media-type codes. The provider reads
 * DEBUG_MODE to set its own debug flag.
 */
package mk.app.service.dlna.config;

import mk.app.service.dlna.services.R;

public class AppDefine {

	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String PACKAGE_ALLPLAY = "mk.app.service.upnp";	
	public static final String PACKAGE_ALLPLAYPRO = "mk.app.service.upnppro";	
	public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	public static final int VALUE_UNKNOW = -1;
	/**
	 * Periods are counted in milliseconds, so ONE_MINUTE is 60000 and the five-minute period is 5
	 * * 60000 = 300000.
	 */
	public static final int ONE_MINUTE = 60 * 1000;
	public static final long ADS_PERIOD_FIVE_MINUTES = 5*ONE_MINUTE;
	public static final long ADS_PERIOD_TEN_MINUTES = 10*ONE_MINUTE;
	public static final long NO_FULL_SCREEN_ADS_PERIOD = 10*ONE_MINUTE;
	public static final int REQUEST_IMAGE_PICK = 33;
	
	/**
	 * DlnaContentProvider ORs this into its DBG flag, so setting it true turns on debug mode there
	 * as well.
	 */
	public static final boolean DEBUG_MODE = false;
	public static final boolean USB_PATCH_TEST = false;
	
	public class Pref {
		public static final String ADS_DISPLAY = "pref_ads_display";
		public static final String LAST_ADS_DISPLAY = "pref_last_ads_display";
		public static final String DIAGNOSE = "pref_diagnose";
		public static final String DEVICE_ICON = "key_pref_device_icon";
	}

	public class DefaultIcon {
		/**
		 * Each value is an R.raw resource id, so it can change whenever resources are regenerated;
		 * look the icons up by these names, never by the number.
		 */
		public static final int CLOUD_STORAGE = R.raw.cloud_storage;
		public static final int DEVICE = R.raw.android_phone;
		public static final int LOCAL_STORAGE = R.raw.local_storage;
	}
	
	/**
	 * Codes run from 0 to 6 with no gaps. TOTAL is 7, the count of codes, so it can size an array
	 * indexed by type; a new code needs TOTAL raised to match.
	 */
	public class Type {
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_IMAGE_DLNA = 1;
		public static final int TYPE_AUDIO_DLNA = 2;
		public static final int TYPE_VIDEO_DLNA = 3;
		public static final int TYPE_IMAGE_SYSTEM = 4;
		public static final int TYPE_AUDIO_SYSTEM = 5;
		public static final int TYPE_VIDEO_SYSTEM = 6;
		public static final int TOTAL = 7;
	}	
}
