/*
 * Hosts the app's drawer navigation. onCreate sets TYPE, fixes the drawer positions of settings,
 * MNP, search and help, then asks for permissions and the overlay right. selectItem is the one
 * switch point: it maps a position to a new fragment, places it in content_frame, saves the choice
 * and updates the drawer. The click handlers and gotoMnpFragment all end in selectItem, and the
 * position field it writes is what clickMore reloads.
 */
package valnorex.android.phonesmscodes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.fragment.BothFragment;
import valnorex.android.phonecodeslib.fragment.HelpFragment;
import valnorex.android.phonecodeslib.fragment.MnpFragment;
import valnorex.android.phonecodeslib.fragment.PhoneFragment;
import valnorex.android.phonecodeslib.fragment.SearchFragment;
import valnorex.android.phonecodeslib.fragment.SettingsFragment;
import valnorex.android.phonecodeslib.utils.LogUtils;

/**
 * Main 'activity'
 * 
 * 
 */
public class MainActivity extends BaseActivity {
	public static final int REQUEST_CODE = 5454;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned ahead of super.onCreate, so the value is already set while the base activity's
		// onCreate runs.
		TYPE = 1; // sms+phone
		super.onCreate(savedInstanceState);

		// These indices must match the switch cases in selectItem: 3 settings, 4 MNP, 5 search, 6
		// help.
		POSITION_SETTINGS = 3;
		POSITION_MNP = 4;
		POSITION_SEARCH = 5;
		POSITION_HELP = 6;

		PhoneCodesApplication.checkPermission(this, permissionsAll, 111);
		checkDrawOverlayPermission();
	}

	/**
	 * check DrawOverlay Permission
	 */
	public void checkDrawOverlayPermission() {
		// check overlay mode and request DrawOverlay Permission
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(this)) {
					// The package: URI opens the overlay screen for this app itself; the result is
					// never read, so the check repeats on the next onCreate.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CODE);
				} else {
					Settings.canDrawOverlays(this);
				}
			}
		} catch (ActivityNotFoundException e) {
			// Thrown when no settings screen handles the intent; it is logged and the activity
			// carries on.
			LogUtils.logPage(this, getClass(), "error", "checkDrawOverlayPermission", e.getClass() + " " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * click check Access button
	 */
	public void clickCheckAccess() {
		LogUtils.logPage(this, getClass(), "click", "click_checkAccess", "");
		boolean rationale = true;
		// Same request as in onCreate but with the rationale flag on, then returns to the combined
		// fragment.
		PhoneCodesApplication.checkPermission(this, permissionsAll, 111, rationale);
		selectItem(0);
	}

	/**
	 * click More button
	 */
	public void clickMore() {
		try {
			((PhoneCodesApplication) getApplication()).doubleCountOfLines();
			// Reopening the current position rebuilds its fragment after the line count doubles;
			// any failure, including the cast, is swallowed.
			selectItem(position);
		} catch (Exception ex) {
			// nothing
		}
	}

	/** Swaps fragments in the main content view */
	public void selectItem(int aPosition) {
		// Create a new fragment for the given position
		Fragment fragment = null;

		// The chosen position is saved, so the next start opens it. Settings and MNP are not
		// saved.
		if (aPosition != POSITION_SETTINGS && aPosition != POSITION_MNP) {
			// save pos
			getSharedPreferences("phone_codes", MODE_PRIVATE).edit().putInt("position", aPosition).commit();
		}
		position = aPosition;

		Log.d(Constants.tag, "selectItem " + aPosition);
		switch (aPosition) {
		case 0:
			fragment = new BothFragment();
			break;
		case 1:
			fragment = new PhoneFragment();
			break;
		case 2:
			fragment = new SmsFragment();
			break;
		case 3:
			fragment = new SettingsFragment();
			break;
		case 4:
			fragment = new MnpFragment();
			break;
		case 5:
			fragment = new SearchFragment();
			break;
		case 6:
			fragment = new HelpFragment();
			break;
		}
		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		try {
			// A failing commit is swallowed, leaving the old fragment shown although position and
			// the saved preference have already changed.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();			
		} catch (Exception ex) {
			// nothing
		}

		// Highlight the selected item, update the title, and close the drawer
		if (aPosition < 4) { // main fragments
			// Positions 0 to 3 get a drawer highlight and a title; 4 to 6 keep the previous ones.
			mDrawerList.setItemChecked(aPosition, true);
			setTitle(mPlanetTitles[aPosition]);
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void gotoMnpFragment() {
		this.selectItem(POSITION_MNP);		
	}

}
