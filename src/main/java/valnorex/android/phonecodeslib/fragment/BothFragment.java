/*
 * Shows a merged, newest-first list of recent calls and SMS conversations, one row per distinct
 * number from each source, in a RecyclerView. Every start, swipe-to-refresh or external refresh()
 * call runs a RefreshAsyncTask. The task reads the call log and the SMS provider in the
 * background, adds a trailing "more" row or an access-error row, and publishes the list to the
 * adapter through setCalls. It then asks the hosting BaseActivity to fill regions from spam, cache
 * and length data, and starts ReadPhonesFromFileService for numbers still without a region.
 * setPhoneResult refreshes matching rows when a lookup result arrives. The isPublic flag on the
 * task, cleared by onStop, decides whether published results still reach the adapter.
 */
package valnorex.android.phonecodeslib.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.BaseFragment;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.adapter.CallListRecycleAdapter;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.Country;
import valnorex.android.phonecodeslib.model.ErrorAccess;
import valnorex.android.phonecodeslib.model.MoreItem;
import valnorex.android.phonecodeslib.model.Sms;
import valnorex.android.phonecodeslib.service.ReadPhonesFromFileService;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

/**
 * isPhone, isSms and readCallLogs are protected so a subclass can restrict the list to one source
 * or read calls differently.
 */
public class BothFragment extends BaseFragment {
    /**
     * Set as the tag of the inflated root view.
     */
    private static final String TAG = "RecyclerViewFragment";
    private static final String BUNDLE_RECYCLER_LAYOUT = "BothFragment.recycler.layout";
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private static final int SPAN_COUNT = 2;
    private static final int DATASET_COUNT = 60;

    protected RecyclerView mRecyclerView;
    protected CallListRecycleAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Starts empty and is replaced by a fresh empty array in onCreateView; the adapter is filled
     * later through update.
     */
    protected Base[] mDataset = new Base[0];
    public SwipeRefreshLayout swipeContainer;

    /**
     * The most recently started refresh task, or null before the first refresh; refresh and onStop
     * read it.
     */
    RefreshAsyncTask refreshAsyncTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the application's first-start flag the first time this fragment is created.
        if (((PhoneCodesApplication) getActivity().getApplication()).isFirstStart()) {
            ((PhoneCodesApplication) getActivity().getApplication()).setFirstStart(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        rootView.setTag(TAG);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // A swipe goes through refresh, so it obeys the one-task-at-a-time rule there.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setBackgroundTintList(getResources().getColorStateList(android.R.color.holo_red_light));
        // The button switches the hosting BaseActivity to its search position.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).selectItem(BaseActivity.POSITION_SEARCH);
            }
        });
        // Below API level 14 the button is shown but cannot be clicked.
        fab.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

        mDataset = new Base[0];
        // The hosting activity is cast to ClickOnMnpInterface, so an activity that does not
        // implement it fails here with ClassCastException.
        mAdapter = new CallListRecycleAdapter(mDataset,
                ((PhoneCodesApplication)getActivity().getApplication()).getShowWhats(),
                ((PhoneCodesApplication)getActivity().getApplication()).getShowViber(),
                (CallListRecycleAdapter.ClickOnMnpInterface) getActivity());
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded each time the fragment becomes started, not only on first creation.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The task is not cancelled and keeps working in the background; with isPublic false its
        // progress updates no longer touch the adapter, but onPostExecute still stops the spinner.
        if (refreshAsyncTask != null) {
            refreshAsyncTask.isPublic = false;
        }
    }

    protected boolean isSms() {
        return true;
    }

    protected boolean isPhone() {
        return true;
    }

    public void refresh() {
        // Only one refresh runs at a time. A swipe during a running task starts nothing new, and
        // its spinner is cleared when the running task finishes. A task that onStop silenced is
        // replaced, and the new one runs after it.
        if (refreshAsyncTask == null || !refreshAsyncTask.isPublic || !refreshAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                // An AsyncTask instance can be executed only once, so each refresh needs a new
                // instance.
                refreshAsyncTask = new RefreshAsyncTask();
                refreshAsyncTask.execute();
        }
    }

    /**
     * Runs when a lookup result arrives for phone. The same number can appear twice, once as a
     * call and once as an SMS, so the loop does not stop at the first match. Each match is re-read
     * from spam and cache data and its position is notified. Null phone or an empty list does
     * nothing.
     */
    public void setPhoneResult(String phone, String data) {
        if (mAdapter.getmDataSet() != null && mAdapter.getmDataSet().length > 0 && phone != null) {
            int counter = 0;
            for (Base b: mAdapter.getmDataSet()) {
                if (phone.equals(b.getPhNumber())) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    List<Base> bases = new ArrayList<>();
                    bases.add(b);
                    activity.readPhonesFromSpam(bases);
                    activity.readPhonesFromCache(bases);
                    mAdapter.notifyItemChanged(counter);
                }
                // counter follows the adapter position of b, so it is advanced for every row,
                // matching or not.
                counter++;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts from the localized description and adds each permission that is still not granted on
     * its own line. If the lookup throws, for example when the fragment is detached, the base text
     * alone is returned.
     */
    private String getAccessErrorDescription() {

        String res = getString(R.string.access_error_description);
        try {
            for (String p: PhoneCodesApplication.getNotGrantedPermissions(getActivity(), BaseActivity.permissionsAll)) {
                res += " \n" + p;
            }
        } catch (Exception e) {
        }
        return res;
    }

    public void setCalls(List<? extends Base> dataset) {
        // toArray makes a new array of the same Base objects, so later changes to those objects,
        // such as setRegion, show up when the adapter next rebinds.
        mAdapter.update(dataset.toArray(new Base[0]));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Перегрузить при желании
     */
    protected List<Base> readCallLogs() {
        List<Base> contacts = new ArrayList<Base>();
        Base contact;
        StringBuffer sb = new StringBuffer();
        Cursor c = null;
        try {
            // Ordering by date descending makes the first row seen for a number its most recent
            // call; older rows for that number are then skipped as duplicates.
            c = getActivity().getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " desc");
            int number = c.getColumnIndex(CallLog.Calls.NUMBER);
            int type = c.getColumnIndex(CallLog.Calls.TYPE);
            int date = c.getColumnIndex(CallLog.Calls.DATE);
            int duration = c.getColumnIndex(CallLog.Calls.DURATION);
            sb.append("Call Details :");
            int counter = 0;
            // counter counts only distinct numbers, so reading stops after countOfLines unique
            // numbers or at the end of the cursor.
            while (c.moveToNext() && counter < countOfLines()) {
                String phone = PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(c.getString(number)), getActivity());
                String phNumberDisplay = c.getString(number);
                String callType = c.getString(type);
                String callDate = c.getString(date);
                // The call date column holds epoch milliseconds; a null or non-numeric value
                // throws here and ends reading through the catch below.
                Date callDayTime = new Date(Long.valueOf(callDate));
                String callDuration = c.getString(duration);
                int dircode = Integer.parseInt(callType);
                boolean contains = false;
                for (Base ph: contacts) {
                    if (phone.equals(ph.getPhNumber())) {
                        contains = true;
                        break;
                    }
                }
                int direction = 0;
                // Outgoing maps to 1, incoming to 2 and missed to 3; any other call type keeps
                // direction 0. For example, rows A outgoing, B incoming, A missed give two
                // entries: A with 1 and B with 2.
                switch (dircode) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        direction = 1;
                        break;

                    case CallLog.Calls.INCOMING_TYPE:
                        direction = 2;
                        break;

                    case CallLog.Calls.MISSED_TYPE:
                        direction = 3;
                        break;
                }
                if (!contains) {
                    counter++;
                    contact = new Call();
                    contact.setPhNumber(phone);
                    contact.setPhNumberDisplay(phNumberDisplay);
                    ((Call)contact).setDirection(direction);
                    contact.setDate(callDayTime);
                    ((Call)contact).setCallDuration(callDuration);
                    contacts.add(contact);
                    sb.append("\nPhone Number:--- " + phone + " \nCall Type:--- "
                            + direction + " \nCall Date:--- " + callDayTime
                            + " \nCall duration in sec :--- " + callDuration);
                    sb.append("\n----------------------------------");
                }
            }
            // Contact names are looked up by the number as stored in the log, not the normalized
            // one, and only for entries with a non-empty normalized number.
            for (Base base: contacts) {
                if (base.getPhNumber().length() > 0) {
                    String displayName = getNameByPhone(base.getPhNumberDisplay());
                    if (displayName != null && displayName.length() > 0) {
                        base.setDisplayName(displayName);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logPage(getContext(), getClass(), "error", "errorReadCallLogs", e.getClass() + " " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // An empty result gets an access-error row only when READ_CALL_LOG is not granted; with
        // the permission granted and an empty log, an empty list is returned.
        if (contacts.size() == 0) {
            try {
                PhoneCodesApplication app = ((PhoneCodesApplication) getActivity().getApplication());
                if (!app.checkPermission(getActivity(), "android.permission.READ_CALL_LOG")) {
                    Base co = new ErrorAccess();
                    co.setPhNumber("");
                    co.setDate(new Date());
                    try {
                        co.setDisplayName(getString(R.string.access_error_title));
                        co.setRegion(getString(R.string.access_error_description));
                    } catch (IllegalStateException e) {
                        co.setDisplayName("No access");
                        co.setRegion("Perhaps you are denied access to the list of calls for this application, enable it in the settings or email to the developers, attaching a screenshot of the error");
                    }
                    // Inserted at index 0 so the error row is shown at the top.
                    contacts.add(0, co);
                    LogUtils.logPage(getContext(), getClass(), "error", "noAccessReadCallLogs", "");
                }
            } catch (Exception e) {
                LogUtils.logPage(getContext(), getClass(), "error", "errorCallLogsCheckPermission", e.getClass() + " " + e.getMessage());
            }
        }

        return contacts;
    }

    /**
     * Falls back to 10 rows when the application value cannot be read, for example when
     * getActivity returns null after detaching.
     */
    private int countOfLines() {
        try {
            return ((PhoneCodesApplication)getActivity().getApplication()).countOfLines();
        } catch (Exception e) {
        }
        return 10;
    }

    protected List<Sms> loadSms() {
        List<Sms> lstSms = new ArrayList<>();
        Cursor c = null;
        try {
            Uri message = Uri.parse("content://sms/");
            ContentResolver cr = getActivity().getContentResolver();

            // No sort order is given, so rows come in the provider's default order.
            c = cr.query(message, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    Sms sms = new Sms();
                    String address = c.getString(c.getColumnIndex("address"));
                    // Addresses that are not phone numbers get the empty key, so all such senders
                    // collapse into one entry, the first one read.
                    sms.setPhNumber(address != null
                            && PhoneUtils.isPhoneNumber(PhoneUtils.validPhoneNumber(address))
                            ? PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(address), getActivity()) : "");
                    sms.setPhNumberDisplay(address);
                    // java.sql.Date extends java.util.Date, so these dates sort together with call
                    // dates in doInBackground.
                    sms.setDate(new java.sql.Date(c.getLong(c.getColumnIndex("date"))));

                    // Each row's address, date, status and type are written to the log as it is
                    // read.
                    String lst = " " + c.getString(c.getColumnIndex("address"));
                    lst += " date:" + c.getString(c.getColumnIndex("date"));
                    lst += " status:" + c.getString(c.getColumnIndex("status"));
                    lst += " type:" + c.getString(c.getColumnIndex("type"));
                    Log.i("phone_codes", lst + "");

                    boolean contains = false;
                    for (Sms ph: lstSms) {
                        if (sms.getPhNumber().equals(ph.getPhNumber())) {
                            contains = true;
                            break;
                        }
                    }

                    if (!contains) {
                        lstSms.add(sms);
                    }

                    // The loop ends at the last row or once countOfLines distinct entries are
                    // collected; the limit is checked only after a row has been added.
                    if (!c.moveToNext()){
                        break;
                    }

                    if (lstSms.size() >= countOfLines()) {
                        break;
                    }
                } while (true);

                for (Sms base: lstSms) {
                    if (base.getPhNumber().length() > 0) {
                        String displayName = getNameByPhone(base.getPhNumberDisplay());
                        if (displayName != null && displayName.length() > 0) {
                            base.setDisplayName(displayName);
                        }
                    }
                }
                // An empty cursor skips this block and returns the empty list below; an exception
                // returns whatever was collected before it.
                return lstSms;
            }

        } catch (Exception e) {
            Log.e("phone_codes", "" + e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }

        return lstSms;
    }


    class RefreshAsyncTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Cleared by the fragment's onStop; while false, onProgressUpdate leaves the adapter
         * untouched.
         */
        boolean isPublic = true;

        /**
         * Each task owns its own list, and the same list object is published on every progress
         * update.
         */
        List<Base> bases = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (isPhone()) {
                List<Base> contacts = readCallLogs();
                bases.addAll(contacts);
            }
            if (isSms()) {
                List<Sms> contacts = loadSms();
                bases.addAll(contacts);

                // Negating compareTo sorts newest first: an SMS at 11:00 comes before a call at
                // 10:00. The sort only runs when SMS are included, since call-log rows already
                // arrive newest first.
                Collections.sort(bases, new Comparator<Base>() {
                    public int compare(Base base, Base t1) {
                        return base.getDate().compareTo(t1.getDate()) * (-1);
                    }
                });
            }

            if (bases.size() > 0) {
                // Added after sorting, so the "more" row is always last; its current date does not
                // affect the order.
                MoreItem base = new MoreItem();
                base.setPhNumber("");
                base.setDate(new Date());
                try {
                    base.setDisplayName(getString(R.string.menu_more));
                } catch (IllegalStateException e) {
                    base.setDisplayName("More..");
                }
                bases.add(base);
            }

            // Reached only when both sources gave nothing; if readCallLogs already added its own
            // error row, the list is not empty and gets a "more" row instead.
            if (bases.size() == 0) {
                Base co = new ErrorAccess();
                co.setPhNumber("");
                co.setDate(new Date());
                try {
                    co.setDisplayName(getString(R.string.access_error_title));
                    co.setRegion(getAccessErrorDescription());
                } catch (IllegalStateException e) {
                    co.setDisplayName("No access");
                    co.setRegion("Perhaps you are denied access to the list of calls for this application, enable it in the settings or email to the developers, attaching a screenshot of the error");
                }
                bases.add(0, co);
                LogUtils.logPage(getContext(), getClass(), "error", "noAccessBothReadCallLogs", "");
            }
            // The first publish shows the raw list at once, before the slower region lookups; the
            // value 0 is ignored.
            publishProgress(0);

            if (bases != null && bases.size() > 0) {
                BaseActivity activity = (BaseActivity) getActivity();
                for (Base base: bases) {
                    // Call numbers shorter than 8 characters are labelled as local data; SMS
                    // numbers that short get an empty region. Either way the region is no longer
                    // null, so these numbers stay out of the file lookup below. For example, "900"
                    // as a call gets the local-data label, and as an SMS it gets "".
                    if (null != base.getPhNumber() && base.getPhNumber().length() > 0 && base.getPhNumber().length() < 8 && base instanceof Call) {
                        try {
                            base.setRegion(getResources().getString(R.string.local_data));
                        } catch (IllegalStateException e) {
                            LogUtils.logPage(getContext(), getClass(), "error", "IllegalStateException", "local_data " + e.getMessage());
                        }
                    }
                    if (null != base.getPhNumber() && base.getPhNumber().length() > 0 && base.getPhNumber().length() < 8 && base instanceof Sms) {
                        base.setRegion("");
                    }
                }

                // A detached fragment has no activity, so the spam, cache and length lookups and
                // the second publish are skipped.
                if (activity != null) {
                    activity.readPhonesFromSpam(bases);
                    activity.readPhonesFromCache(bases);
                    activity.readPhonesFromLength(bases);
                    publishProgress(0);
                }

                // phones holds only numbers with no region yet, which still need a lookup.
                // phonesMnp holds every non-empty number for the MNP check.
                List<String> phones = new ArrayList<>();
                List<String> phonesMnp = new ArrayList<>();
                for (Base base: bases) {
                    if (base != null && base.getRegion() == null && base.getPhNumber() != null && base.getPhNumber().length() > 0) {
                        phones.add(base.getPhNumber());
                    }
                    if (base != null && base.getPhNumber() != null && base.getPhNumber().length() > 0) {
                        phonesMnp.add(base.getPhNumber());
                    }
                }
                if (activity != null) {
                    Intent i = new Intent(activity, ReadPhonesFromFileService.class);
                    i.putExtra("phones", phones.toArray(new String[0]));
                    // для определения mnp
                    i.putExtra("phones_mnp", phonesMnp.toArray(new String[0]));
                    activity.startService(i);
                }
                // Runs in the background thread and only while the fragment still has a context.
                if (getContext() != null) {
                    calcDefaultCountry(bases, getContext());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (isPublic) {
                if (null != bases && bases.size() > 0) {
                    setCalls(bases);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread for every finished task, public or not, so a swipe made during
            // a running refresh stops spinning here.
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Автоматическое определение страны из списка звонков
     */
    void calcDefaultCountry(List<Base> bases, Context context) {
        // определить то, какая страна встречается чаще всего из списка вызовов
        if (context != null &&
                context.getSharedPreferences("phone_codes", Context.MODE_PRIVATE) != null &&
                context.getSharedPreferences("phone_codes", Context.MODE_PRIVATE).getString("SETTINGS_COUNTRY_NAME", "").length() == 0 &&
                bases != null && bases.size() > 0) {
            List<Country> countries = PhoneUtils.getCountries(context);
            Map<Country, Integer> counts = new HashMap<>();
            for (Base base: bases) {
                String phone = base.getPhNumber();
                // Only numbers in international form starting with "+" are counted.
                if (phone != null && phone.length() > 0 && phone.substring(0, 1).equals("+")) {
                    for (Country c: countries) {
                        // A number counts toward every country whose non-empty search mask is a
                        // prefix of it. A number present as both a call and an SMS counts twice.
                        if (c.getSearchMask().length() > 0 && phone.indexOf(c.getSearchMask()) == 0) {
                            // найдена та страна, по маске которой вышел номер телефона
                            if (null == counts.get(c)) {
                                counts.put(c, 0);
                            }
                            Integer counter = counts.get(c);
                            counts.put(c, ++counter);
                        }
                    }
                }
            }
            Country c = null;
            int max = 0;
            // Picks the country with the highest count; on a tie, the first one reached in HashMap
            // order wins because the comparison is strict. For example, counts of 3 and 1 save the
            // country with 3.
            for (Country t: counts.keySet()) {
                // поиск той страны, которая больше всех использовалась
                if (max < counts.get(t)) {
                    max = counts.get(t);
                    c = t;
                }
            }
            if (c != null) {
                PhoneUtils.saveCountrySettings(c, context);
            }
        }

    }

}
