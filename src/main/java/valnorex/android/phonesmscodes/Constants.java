/*
 * Extends the shared library constants with the log tag this app uses.
 */
package valnorex.android.phonesmscodes;

/**
 * Constants
 * 
 * 
 */
public class Constants extends valnorex.android.phonecodeslib.Constants {
	/**
	 * Tag for MainActivity's debug log output.
	 */
	public static final String tag = "phone_sms_codes";
}
