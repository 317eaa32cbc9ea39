/*
 * Holds shared constants: intent extra and preference key names, request codes, timing values in
 * milliseconds, counts and translucent colors, so the classes that write and read a key agree on
 * the same string.
 */
package valnorex.android.phonecodeslib;

public class Constants {
	/**
	 * Used both as the log tag and as the name of the SharedPreferences file the call receiver
	 * reads, so changing it leaves previously saved settings behind.
	 */
	public static final String tag="phone_codes"; 
	public static final int REFRESH_ACTIVITY=111;

	public static final String PHONE="phone";
	

	public static final String ERROR="ERROR";
	
	public static final String PROVIDERNAME="providername";
	public static final String PROVIDER="PROVIDER";
	public static final String PHONES="phones";
	public static final String PHONES_MNP="phones_mnp";
	public static final String PHONES_MNP_NOT_FOUND="mnp_not_found";
	/**
	 * Both the starting value and the step of PhoneCodesApplication's line count, which goes 10,
	 * 20, 30 and so on.
	 */
	public static final int COUNT_OF_LOADEDPHONES=10;
	public static final String UI="UI";
	
	/**
	 * Colors are ARGB with alpha 0x55, that is 85 of 255, so each is drawn about one third opaque.
	 */
	public static final int COLOR_BLACK=0x55000000;
	public static final int COLOR_WHITE=0x55ffffff; 
	public static final int COLOR_RED=0x55fe4444; 
	
	public static final String SETTINGS_SHOW_INFO="SETTINGS_SHOW_INFO";
	public static final String SETTINGS_SHOW_POSITION="SETTINGS_SHOW_POSITION";
	public static final String SETTINGS_SHOW_POSITION_X="SETTINGS_SHOW_POSITION_X";
	public static final String SETTINGS_SHOW_POSITION_Y="SETTINGS_SHOW_POSITION_Y";
	public static final String SETTINGS_SHOW_STYLE="SETTINGS_SHOW_STYLE";
	public static final int SETTINGS_SHOW_STYLE_default=7;
	public static final String SETTINGS_SHOW_COLOR="SETTINGS_SHOW_COLOR";
	public static final String SETTINGS_SHOW_BACKGROUND="SETTINGS_SHOW_BACKGROUND";
	public static final String SETTINGS_BACKGROUND_DOWNLOADER="SETTINGS_BACKGROUND_DOWNLOADER";
	public static final boolean SETTINGS_BACKGROUND_DOWNLOADER_default=false;
	/**
	 * The stored key string ends in _2 and differs from the constant name, so it must be read and
	 * written only through this constant; SETTINGS_LONG_POSITION is the same.
	 */
	public static final String SETTINGS_COUNTER="SETTINGS_COUNTER_2";
	public static final String SETTINGS_COUNTRY_CHANGE="SETTINGS_COUNTRY_CHANGE";
	public static final String SETTINGS_COUNTRY_NAME="SETTINGS_COUNTRY_NAME";
	public static final String SETTINGS_COUNTRY_ADD="SETTINGS_COUNTRY_ADD";
	public static final String SETTINGS_COUNTRY_LENGTH="SETTINGS_COUNTRY_LENGTH";
	public static final String SETTINGS_LONG_POSITION="SETTINGS_LONG_POSITION_2";
	public static final int SETTINGS_LONG_POSITION_DEFAULT=3;
	public static final String SETTINGS_TEXT_SIZE="SETTINGS_TEXT_SIZE";
	public static final int SETTINGS_TEXT_DEFAULT=2;
	public static final int SETTINGS_TEXT_NORMAL=12;
	/**
	 * Thirty days: 1000*60*60*24*30 = 2,592,000,000 ms, above the int maximum of 2,147,483,647, so
	 * the long literal 1000l keeps the product from overflowing.
	 */
	public static final long SETTINGS_CACHE_ERASE_DeLAY=1000l*60*60*24*30;
	/**
	 * Ten minutes: 1000*60*10 = 600,000 ms.
	 */
	public static final long BACKGROUND_DOWNLOADER_DeLAY=1000l*60*10;
	public static final String BACKGROUND_DOWNLOADER="BACKGROUND_DOWNLOADER";
	
	public static final int Complaint_DAY_FOR_RECALL=5;
	public static final int MNP_DAY_FOR_RECALL=14;
	
	public static final boolean SETTINGS_TRANSLUCENT_default=false;
	public static final String SETTINGS_TRANSLUCENT="SETTINGS_TRANSLUCENT";
	public static final int SPAM_ACTIVITY=113;
	
	/**
	 * Equals SETTINGS_LONG_POSITION_DEFAULT, that is 3, fixed at compile time.
	 */
	public static final int settings_long_call= Constants.SETTINGS_LONG_POSITION_DEFAULT;
	
	//AnalyticsGA
	public static final String GOOGLE_ANALYTICS= "UA-00000000-0";
	
	public static final String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Safari/537.36";
	public static final String BROADCAST_UPDATE_MNP = "valnorex.android.phonecodeslib.updatemnp";
	/**
	 * Address of the numbers service, when it is not the default one.
	 */
	public static final String SETTINGS_NUMBERS_SERVICE = "SETTINGS_NUMBERS_SERVICE";
	
}
