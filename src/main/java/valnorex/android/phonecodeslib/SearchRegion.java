/*
 * Lookup contract mapping a phone number to a display label or to a list of Base records.
 */
package valnorex.android.phonecodeslib;

import android.content.Context;

import java.util.List;

import valnorex.android.phonecodeslib.model.Base;

public interface SearchRegion {
    String searchRegionProviderByPhone(String phone, Context context);
    List<Base> searchRegionsByPhone(String phone, Context context);
}
