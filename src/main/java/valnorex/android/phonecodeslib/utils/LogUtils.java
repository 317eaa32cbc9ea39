/*
 * Static helpers that record analytics events through one shared FirebaseAnalytics instance and
 * read this app's version name and code from the package manager, with lookup failures mapped to
 * defaults.
 */
package valnorex.android.phonecodeslib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LogUtils {

    public static final String CATEGORY_CLICK = "click";
    public static final String CATEGORY_CHECK = "check_mnp";
    public static final String CATEGORY_MNP = "mnp";
    public static final String CATEGORY_EXIST = "exist";
    public static final String CATEGORY_NOT_EXIST = "not_exist";
    public static final String CATEGORY_CALL = "call";
    public static final String CATEGORY_ERROR = "error";

    /**
     * Created lazily by the first logPage call and reused for the life of the process.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    private static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mFirebaseAnalytics;
    }

    /**
     * The action becomes the event name, with category stored under item_category2 and label under
     * value; klass is not used.
     */
    public static void logPage(Context context, @Deprecated Class klass, String category, String action, String label) {
        try {
            Bundle firebaseAnalyticsData = new Bundle();
            firebaseAnalyticsData.putString("item_category2", category);
            firebaseAnalyticsData.putString("value", label);

            getFirebaseAnalytics(context).logEvent(action, firebaseAnalyticsData);

        } catch (Exception ex) {
            Log.e("phone_codes", "logPage: error on save logs", ex);
        }

    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return getApplicationPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getApplicationVersionCode(Context context) {
        try {
            return getApplicationPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    public static PackageInfo getApplicationPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
    }
}
