package valnorex.android.phonecodeslib.model;

/**
 * The row shown when the call log cannot be read.
 */
public class ErrorAccess extends Base {
}
