/*
 * Hosts a navigation drawer whose item clicks go to the subclass's selectItem, and restores the
 * last saved drawer position when created. It answers the list rows' click callbacks by opening
 * the dialer, an SMS, WhatsApp or Viber link, or an internal screen. The phoneNumber field is
 * shared state: clickMnp, clickSearch and the MNP receiver write it, and the add-code menu and the
 * receiver read it. The readPhonesFrom* methods fill a list of Base rows in place from the spam
 * table, the cache table, the call duration and the bundled region tables, and their order decides
 * which source's region and complaint win. A receiver registered only between onStart and onStop
 * turns MNP update broadcasts into a new MnpFragment or a result for the current fragment.
 */
package valnorex.android.phonecodeslib;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import valnorex.android.phonecodeslib.activity.SpamActivity;
import valnorex.android.phonecodeslib.activity.ViolationActivity;
import valnorex.android.phonecodeslib.adapter.CallListRecycleAdapter;
import valnorex.android.phonecodeslib.adapter.DrawerListAdapter;
import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.fragment.BothFragment;
import valnorex.android.phonecodeslib.fragment.MnpFragment;
import valnorex.android.phonecodeslib.fragment.WebZniisFragment;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

/**
 * The drawer screen every activity starts from, the row actions of the lists, and the lookups that
 * fill the rows.
 */
public abstract class BaseActivity extends AppCompatActivity implements CallListRecycleAdapter.ClickOnMnpInterface {
	/**
	 * Passed to DrawerListAdapter as its type argument when the drawer is built in onCreate.
	 */
	public static int TYPE = 1;
	/**
	 * Drawer indexes handed to selectItem; in this class only POSITION_SEARCH is read, by
	 * clickSearch.
	 */
	public static int POSITION_SETTINGS = 3;
	public static int POSITION_MNP = 4;
	public static int POSITION_SEARCH = 5;
	public static int POSITION_HELP = 6;
	public static String[] permissionsAll = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.PROCESS_OUTGOING_CALLS};

	protected int position = 0;
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	/**
	 * Drawer labels from R.array.planets, one per drawer row.
	 */
	protected String[] mPlanetTitles;
	/**
	 * Null until onCreate takes it from the application, so the readPhonesFrom* methods only work
	 * after onCreate.
	 */
	protected DbAdapter dbAdapter;
	/**
	 * Number shared between screens: set by clickMnp, clickSearch and the UI broadcast, read by
	 * the add-code menu and by the receiver to match MnpFragment results.
	 */
	private String phoneNumber;
	/**
	 * Created on first use by getSearchRegionDisk and then kept for the activity's life.
	 */
	private SearchRegionDisk searchRegionDisk;

	/**
	 * Called with the clicked drawer index, with the saved position from onCreate, and with
	 * POSITION_SEARCH from clickSearch.
	 */
	public abstract void selectItem(int position);

	public abstract void gotoMnpFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken before selectItem runs at the end of onCreate, so the first screen shown can
		// already use the database.
		dbAdapter = ((PhoneCodesApplication) getApplication()).getDbAdapter();
		setContentView(R.layout.activity_main);
		mPlanetTitles = getResources().getStringArray(R.array.planets);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new DrawerListAdapter(this, R.layout.drawer_list_item, mPlanetTitles, TYPE));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int aPosition, long id) {
				selectItem(aPosition);
			}
		});
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// While the settings file has no SETTINGS_BACKGROUND_DOWNLOADER key, each creation starts
		// ViolationActivity on top; the drawer screen below is still set up.
		SharedPreferences settings = getSharedPreferences(Constants.tag, MODE_PRIVATE);
		if (!settings.contains(Constants.SETTINGS_BACKGROUND_DOWNLOADER)) {
			startActivity(new Intent(this, ViolationActivity.class));
		}
		// Shows the screen saved under "position", or index 0 on a first run.
		selectItem(settings.getInt("position", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the up button as handled, so the superclass never sees it.
		if (item.getItemId() == android.R.id.home) {
			// screens that set their own layout (AddCodeActivity) go back instead
			if (mDrawerLayout.isAttachedToWindow()) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			} else {
				finish();
			}
			return true;
		} else if (item.getItemId() == R.id.action_add_code) {
			Intent intent = new Intent(this, AddCodeActivity.class);
			// Prefills AddCodeActivity with the number last picked through clickMnp or
			// clickSearch, when there is one.
			if (phoneNumber != null) {
				intent.putExtra(Constants.PHONE, phoneNumber);
			}
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When no installed app handles the intent, the ActivityNotFoundException is logged with the
	 * intent's action instead of crashing the activity.
	 */
	private void startActivityIfFound(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "startActivity", intent.getAction());
		}
	}

	@Override
	public void clickCall(String phoneNumber) {
		startActivityIfFound(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	@Override
	public void clickSms(String phoneNumber) {
		startActivityIfFound(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber)));
	}

	@Override
	public void clickWhatsApp(String phoneNumber) {
		startActivityIfFound(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + PhoneUtils.removePlus(phoneNumber))));
	}

	@Override
	public void clickViber(String phoneNumber) {
		// Uri.encode turns a leading '+' into %2B so it survives as part of the query; the
		// WhatsApp link instead passes the number through PhoneUtils.removePlus unencoded.
		startActivityIfFound(new Intent(Intent.ACTION_VIEW, Uri.parse("viber://chat?number=" + Uri.encode(phoneNumber))));
	}

	@Override
	public void clickSpam(String phoneNumber) {
		Intent intent = new Intent(this, SpamActivity.class);
		// SpamActivity gets the number under the PROVIDERNAME key, not PHONE.
		intent.putExtra(Constants.PROVIDERNAME, phoneNumber);
		startActivity(intent);
	}

	@Override
	public void clickMnp(String phoneNumberForMnp) {
		// Stored before switching, so the MNP screen and the receiver's number match see this
		// number.
		setPhoneNumber(phoneNumberForMnp);
		gotoMnpFragment();
	}

	@Override
	public void clickSearch(String phoneNumber) {
		// Stored before switching to the search screen, which can then read it through
		// getPhoneNumber.
		setPhoneNumber(phoneNumber);
		selectItem(POSITION_SEARCH);
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * The access-error row's button: the app's page in the system settings.
	 */
	public void clickPermSettings(View view) {
		startActivityIfFound(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
	}

	/**
	 * The own complaint becomes the row's mark, as PhoneStateBroadcastReceiver shows it on calls.
	 */
	public void readPhonesFromSpam(List<Base> bases) {
		// Indexed by the spam type; type 0 or a missing row means no own complaint.
		String[] complaints = getResources().getStringArray(R.array.complaints);
		for (Base base : bases) {
			if (base.getPhNumber() == null || base.getPhNumber().length() == 0) continue;
			Spam spam = dbAdapter.getSpamByPhone(base.getPhNumber());
			if (spam != null && spam.getType() > 0) {
				// The ternary binds the whole concatenation: type 8 gives just "# " with no
				// newline, while type 3 gives "#" + complaints[3] + "\n". A name then follows on
				// its own line.
				String complaint = spam.getType() == 8 ? "# " : "#" + complaints[spam.getType()] + '\n';
				if (spam.getName() != null && spam.getName().length() > 0) {
					complaint += spam.getName() + '\n';
				}
				base.setComplaint(complaint);
			} else {
				// A row without an own complaint ends with null, which lets readPhonesFromCache
				// fill in the server's complaint afterwards.
				base.setComplaint(null);
			}
		}
	}

	/**
	 * Cached text as the region of rows that have none, the cache's check dates and server
	 * complaint, and which row actions apply.
	 */
	public void readPhonesFromCache(List<Base> bases) {
		String[] complaints = getResources().getStringArray(R.array.complaints);
		for (Base base : bases) {
			String phone = base.getPhNumber();
			if (phone == null || phone.length() == 0) continue;
			// Every row with a number gets both complaint actions; MNP is offered only for
			// 12-character numbers starting "+79", so "+79001234567" qualifies and "89001234567"
			// does not.
			base.setCheckPhoneForComplaint(true);
			base.setCheckPhoneForComplaintSend(true);
			// the form the operator check and WebZniisFragment accept
			base.setCheckPhoneForMnp(phone.length() == 12 && phone.startsWith("+79"));
			Cache cache = dbAdapter.getCacheByPhone(PhoneUtils.validPhoneNumberLong(phone));
			if (cache == null) continue;
			// A region already set on the row is kept; only a null region takes the cached text.
			if (base.getRegion() == null) {
				base.setRegion(cache.getProvider());
			}
			// Both dates are copied from the cache row as stored, even when they are zero.
			base.setMnpDate(cache.getDate_mnp());
			base.setComplaintDate(cache.getDate_complaint());
			// An own complaint set by readPhonesFromSpam wins. Otherwise the server's code is
			// parsed as an index: 0 and values past the array's end are ignored, and text that is
			// not a number is logged.
			if (base.getComplaint() == null && cache.getComplaint() != null) {
				try {
					int serverComplaint = PhoneUtils.parseComplain(cache.getComplaint());
					if (serverComplaint > 0 && serverComplaint < complaints.length) {
						base.setComplaint("#" + complaints[serverComplaint] + '\n');
					}
				} catch (NumberFormatException e) {
					LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "readPhonesFromCache", cache.getComplaint());
				}
			}
		}
	}

	/**
	 * The call length in seconds from the call log's duration.
	 */
	public void readPhonesFromLength(List<Base> bases) {
		for (Base base : bases) {
			// Non-Call rows and calls without a duration are skipped. A duration of "125" becomes
			// length 125; text that is not a number is logged and leaves length unchanged.
			if (base instanceof Call && ((Call) base).getCallDuration() != null) {
				try {
					((Call) base).setLength(Long.valueOf(((Call) base).getCallDuration()));
				} catch (NumberFormatException e) {
					LogUtils.logPage(this, getClass(), LogUtils.CATEGORY_ERROR, "readPhonesFromLength", ((Call) base).getCallDuration());
				}
			}
		}
	}

	/**
	 * The bundled tables' region and operator for rows still without a region.
	 */
	public void readPhonesFromFile(List<Base> bases) {
		for (Base base : bases) {
			// Only rows still without a region reach the disk tables, so running this after
			// readPhonesFromCache keeps a cached region and skips the lookup for it.
			if (base.getRegion() == null && base.getPhNumber() != null && base.getPhNumber().length() > 0) {
				base.setRegion(getSearchRegionDisk().searchRegionProviderByPhone(base.getPhNumber(), this));
			}
		}
	}

	public List<Base> searchRegionsByPhone(String phone) {
		return getSearchRegionDisk().searchRegionsByPhone(phone, this);
	}

	/**
	 * Built on first use over the app's cache directory and reused for every later lookup in this
	 * activity.
	 */
	private SearchRegionDisk getSearchRegionDisk() {
		if (searchRegionDisk == null) {
			searchRegionDisk = new SearchRegionDisk(getCacheDir());
		}
		return searchRegionDisk;
	}

	/**
	 * Posts the replace to the UI thread, so callers on any thread may use it. An exception from
	 * the commit, such as one thrown after the state was saved, is swallowed and leaves the
	 * current screen in place.
	 */
	private void showFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
				} catch (Exception ex) {
					// nothing
				}
			}
		});
	}

	public void openWebZniis(String phone) {
		Bundle args = new Bundle();
		// WebZniisFragment receives the number under the literal key "phone".
		args.putString("phone", phone);
		Fragment fragment = new WebZniisFragment();
		fragment.setArguments(args);
		showFragment(fragment);
	}

	/**
	 * The MNP screen with the web lookup's answer, or with its error.
	 */
	public void closeWebZniis(String phone, String provider, String error) {
		Bundle args = new Bundle();
		// MnpFragment receives the number under PROVIDERNAME and exactly one of ERROR or PROVIDER,
		// with the error taking precedence.
		args.putString(Constants.PROVIDERNAME, phone);
		if (error != null) {
			args.putString(Constants.ERROR, error);
		} else {
			args.putString(Constants.PROVIDER, provider);
		}
		Fragment fragment = new MnpFragment();
		fragment.setArguments(args);
		showFragment(fragment);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only while the activity is started; onStop unregisters it, so broadcasts sent
		// while stopped are not received here.
		registerReceiver(mnpReceiver, new IntentFilter(Constants.BROADCAST_UPDATE_MNP), null, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mnpReceiver);
	}

	private final BroadcastReceiver mnpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String phone = intent.getStringExtra(Constants.PROVIDERNAME);
			// A UI extra marks the answer to a check the user started: the number becomes the
			// shared one and the screen switches to MnpFragment with the result or error.
			if (intent.hasExtra(Constants.UI)) {
				setPhoneNumber(phone);
				closeWebZniis(phone, intent.getStringExtra(Constants.PROVIDER), intent.getStringExtra(Constants.ERROR));
				return;
			}
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Background results go to a BothFragment for any number, but to an MnpFragment only
			// when they are about the number it was opened for.
			if (fragment instanceof BothFragment) {
				((BothFragment) fragment).setPhoneResult(phone, intent.getStringExtra(Constants.PROVIDER));
			} else if (fragment instanceof MnpFragment && phone != null && phone.equals(getPhoneNumber())) {
				((MnpFragment) fragment).setPhoneResult(phone, intent.getStringExtra(Constants.PROVIDER));
			}
		}
	};

	/**
	 * No ad network is part of this app: a plain stand-in.
	 */
	protected void adView() {
	}

	/**
	 * Reads the installed versionCode of this app's own package.
	 */
	protected int getApplicationVersionCode() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	}
}
