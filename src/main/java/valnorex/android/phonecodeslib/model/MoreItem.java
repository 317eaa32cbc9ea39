package valnorex.android.phonecodeslib.model;

/**
 * The last row of a list that loads more lines.
 */
public class MoreItem extends Base {
}
