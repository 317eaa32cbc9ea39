/*
 * Application object for the process: on start it opens one database adapter that getDbAdapter
 * hands out, and it keeps in-memory flags for first start and ad-free purchase. Whether two
 * messaging apps are installed is computed on first request and cached. Static helpers check
 * runtime permissions and request the missing ones, and a line count grows in steps of ten.
 */
package valnorex.android.phonecodeslib;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonesmscodes.R;

public class PhoneCodesApplication extends MultiDexApplication {
	private DbAdapter dbAdapter;
	private boolean firstStart = true;
	private boolean noAdsPurchased = false;
	/**
	 * null means not yet computed; calcViber sets both at once, so whichever getter runs first
	 * fills the other too.
	 */
	protected Boolean showWhats, showViber;

	public Boolean getShowWhats() {
		if(showWhats ==null)
			calcViber();
		return showWhats;
	}

	public Boolean getShowViber() {
		if(showViber==null)
			calcViber();
		return showViber;
	}

	/**
	 * Scans every installed application once; apps installed or removed later are not reflected,
	 * since the cached values are reused.
	 */
	private void calcViber() {
		boolean w = false;
		boolean v = false;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo packageInfo: packages){
			if("com.whatsapp.w4b".equals(packageInfo.packageName)||"com.whatsapp".equals(packageInfo.packageName)){
				w = true;
			}
			if("com.viber.voip".equals(packageInfo.packageName)){
				v = true;
			}
		}
		showWhats = w;
		showViber = v;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	public boolean isNoAdsPurchased() {
		return noAdsPurchased;
	}

	public void setNoAdsPurchased(boolean noAdsPurchased) {
		this.noAdsPurchased = noAdsPurchased;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startGoogleAnalytics(getString(R.string.tracking_id));
		dbAdapter = new DbAdapter(this);
		dbAdapter.open();
	}

	public DbAdapter getDbAdapter() {
		return dbAdapter;
	}

	public static boolean checkPermission(Activity activity, String permissionRequired) {
		// Before Android 6.0 (API 23) permissions are granted at install time, so true is returned
		// without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activity.checkSelfPermission(permissionRequired) != PackageManager.PERMISSION_GRANTED ) {
				return false;
			}
		}
		return true;
	}

	public static boolean checkPermission(Activity activity, String[] permissionsRequired, int requestId){
		return PhoneCodesApplication.checkPermission(activity, permissionsRequired, requestId, false);
	}

	/**
	 * Checks if permissions are granted and requests the missing ones
	 *
	 * @param activity activity from which check starts
	 * @param permissionsRequired array of requested permissions
	 * @param requestId as callback identifier when request is returned by system
	 * @param rationale if true also requests permissions for which a rationale should be shown
	 * @return true only if all requested permissions are granted
	 */
	public static boolean checkPermission(Activity activity, String[] permissionsRequired, int requestId, boolean rationale){
		try {
			List<String> permissionsNotGranted = getNotGrantedPermissions(activity, permissionsRequired);
			if (permissionsNotGranted.size() > 0) {
				List<String> permissionsToRequest = new ArrayList<>();
				for (String permission : permissionsNotGranted) {
					// With rationale false, a permission for which the system advises showing a
					// rationale is left out of the request; if every missing one is such, nothing
					// is requested but false is still returned.
					if (rationale || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
						permissionsToRequest.add(permission);
					}
				}
				if (permissionsToRequest.size() > 0) {
					ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), requestId);
				}
				// false comes back even when a request was sent; the user's answer arrives later
				// in onRequestPermissionsResult with requestId.
				return false;
			}
			return true;
		} catch(Exception e) {
			String error = "checkPermission";
			LogUtils.logPage(activity, PhoneCodesApplication.class, "error", error, e.getMessage());
			return false;
		}
	}


	/**
	 * Keeps the input order; an empty input array yields an empty list, so checkPermission then
	 * returns true.
	 */
	public static List<String> getNotGrantedPermissions(Activity activity, String[] permissionsRequired){
		List<String> permissionsNotGranted = new ArrayList<>();
		for (String permission : permissionsRequired) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsNotGranted.add(permission);
			}
		}
		return permissionsNotGranted;
	}

	Integer lines = null;

	public int countOfLines(){
		if(lines==null)
			lines = Constants.COUNT_OF_LOADEDPHONES;
		return lines;
	}

	/**
	 * Adds ten rather than multiplying: 10 becomes 20, then 30; countOfLines() first fills a null
	 * value with 10.
	 */
	public void doubleCountOfLines(){
		lines = countOfLines()+Constants.COUNT_OF_LOADEDPHONES;
	}

	protected void startGoogleAnalytics(String googleTrId){
	}
	    
}
