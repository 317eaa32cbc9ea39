package valnorex.android.phonecodeslib.model;

/**
 * An SMS row.
 */
public class Sms extends Base {
}
