/*
 * Searches contacts, and lookups supplied by the activity, as the user types, and shows the
 * matches with the shared call-list adapter. Each text change goes to onSearchTextChanged, which
 * starts a TextChangedAsyncTask or appends the text to the running one's queue. A background pass
 * searches only the newest queued text, and onPostExecute publishes the results on the main
 * thread, then starts a follow-up task for text queued after the last pass. On creation, plain
 * clipboard text that normalizes to a phone number is put into the search field, and setting that
 * text starts a search through the same watcher.
 */
package valnorex.android.phonecodeslib.fragment;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.BaseFragment;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.adapter.CallListRecycleAdapter;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

public class SearchFragment extends BaseFragment {

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Only the initial empty list given to the adapter; later results go in through
     * mAdapter.update.
     */
    protected Base[] mDataset = new Base[0];
    protected CallListRecycleAdapter mAdapter;
    /**
     * At most one task runs at a time. This field is replaced here when none is running and in
     * onPostExecute for follow-up queries.
     */
    private TextChangedAsyncTask textChangedAsyncTask = null;
    private EditText searchText;
    ClipboardManager clipboard;
    /**
     * Holds the text only while onSearchTextChanged runs and is reset to null once the text is
     * queued in a new task.
     */
    private String searchString = null;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The last text handled. Starting at "" means an empty field never triggers a search until
     * something else was searched first.
     */
    private String prevS = "";

    public SearchFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_search, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mLayoutManager = llm;
        mRecyclerView.setLayoutManager(llm);

        mDataset = new Base[0];
        mAdapter = new CallListRecycleAdapter(mDataset,
                ((PhoneCodesApplication) getActivity().getApplication()).getShowWhats(),
                ((PhoneCodesApplication) getActivity().getApplication()).getShowViber(),
                (CallListRecycleAdapter.ClickOnMnpInterface) getActivity());
        mRecyclerView.setAdapter(mAdapter);

        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed span, so every edit searches the
                // full current text.
                onSearchTextChanged(searchText.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchText.requestFocus();
        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same path, so pressing the button with unchanged text does nothing
                // because of the prevS check.
                onSearchTextChanged(searchText.getText().toString());
            }
        });
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ImageButton pasteButton = (ImageButton) rootView.findViewById(R.id.pasteButton);
        pasteButton.setEnabled(true);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getPrimaryClip returns null when the clipboard is empty, and any such failure is
                // ignored, so the button then does nothing.
                try {
                    CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                    if (text != null) {
                        // setText fires the TextWatcher, so pasting starts a search.
                        searchText.setText(text);
                    }
                } catch (Exception ex) {

                }
            }
        });

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });
        // The text must pass validPhoneNumber, normalizePhone, addPlus and then isPhoneNumber
        // before it replaces the field, so non-number clipboard text is left out.
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (text != null) {
                String phone = PhoneUtils.addPlus(PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(text.toString()), getContext()));
                if (PhoneUtils.isPhoneNumber(phone)) {
                    searchText.setText(phone);
                }
            }
        }

        return rootView;
    }

    /**
     * For example, typing "1", "12" and "123" quickly starts a task for "1" and queues "12" and
     * "123" behind it. The next pass searches only "123", so intermediate text is dropped.
     */
    private void onSearchTextChanged(String s) {
        if (prevS.equals(s))
            return;
        searchString = s;
        // A task counts as busy only while RUNNING. A FINISHED task is replaced, and this check
        // and onPostExecute both run on the main thread.
        if (textChangedAsyncTask == null || !textChangedAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            textChangedAsyncTask = new TextChangedAsyncTask();
            textChangedAsyncTask.searchs.add(searchString);
            textChangedAsyncTask.execute();
            searchString = null;
        } else {
            // Locks the same monitor that doInBackground uses when it takes and swaps the queue.
            synchronized (textChangedAsyncTask) {
                textChangedAsyncTask.searchs.add(searchString);
            }
        }
        // Updated on both paths, so the same text is not queued twice in a row.
        prevS = s;
    }

    /**
     * Drains queued search strings in the background and publishes the last completed pass in
     * onPostExecute, which starts a new task for any string queued after that pass.
     */
    class TextChangedAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Rebuilt on every background pass, and onPostExecute reads whatever the last pass left.
         */
        List<Base> calls = null;
        /**
         * Pending queries. The background thread replaces the list wholesale under the lock
         * instead of clearing it.
         */
        List<String> searchs = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeContainer.setRefreshing(true); // Отображаем старый список с иконокой загрузки
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Keeps making passes until no query arrived during the previous pass.
            while (searchs.size() > 0) {
                calls = new ArrayList<Base>();
                String last;
                // Taken together with the queue's swap, so a query queued meanwhile is not lost.
                synchronized (this) {
                    last = searchs.get(searchs.size() - 1);
                    searchs = new ArrayList<String>();
                }
                // The normalized text is matched as a substring of contact display names, for
                // example "%123%".
                final String phone = PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(last), getActivity());
                try {
                    Cursor query = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, " display_name like ? ", new String[]{"%" + phone + "%"}, null);
                    // At most ten contact rows are read. Duplicates are skipped through
                    // calls.contains, which depends on Call's equals.
                    for (int i = 0; i < 10 && query.moveToNext(); i++) {
                        String name = query.getString(query.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String number = query.getString(query.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        final Call call = new Call();
                        call.setDisplayName(name);
                        call.setPhNumber(PhoneUtils.validPhoneNumber(number));
                        call.setDirection(3);
                        if (!calls.contains(call))
                            calls.add(call);
                    }
                    query.close();
                    // getActivity() is null once the fragment is detached, and then only the
                    // contact matches are kept.
                    BaseActivity mainActivity = (BaseActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.readPhonesFromSpam(calls);
                        mainActivity.readPhonesFromCache(calls);
                        mainActivity.readPhonesFromFile(calls);

                        final List<Base> regions = mainActivity.searchRegionsByPhone(phone);

                        // Region matches are added only when the lookup returns one or two of
                        // them.
                        if (regions.size() < 3 && regions.size() > 0) {
                            for (Base r : regions) {
                                if (r != null && r instanceof Call) {
                                    Call call = (Call) r;
                                    call.setPhNumber(phone);
                                    call.setDirection(3);
                                    // The region is cleared so the spam and cache readers can fill
                                    // it, and the saved value is restored if they leave it null.
                                    // Each reader gets the whole regions list.
                                    String region = call.getRegion();
                                    call.setRegion(null);
                                    mainActivity.readPhonesFromSpam(regions);
                                    mainActivity.readPhonesFromCache(regions);
                                    if (call.getRegion() == null) {
                                        call.setRegion(region);
                                    }
                                    calls.add(call);
                                }
                            }
                        }
                        // The first result is marked as selected.
                        if (calls.size() > 0) {
                            calls.get(0).setSelected(true);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in a pass is logged, and the loop goes on to the next queued
                    // query if one exists.
                    LogUtils.logPage(getActivity(), this.getClass(), "error", "errorInSearchByText", String.valueOf(ex.getClass()) + " " + ex.getMessage());
                }

            }
            return null;
        }

        protected Void doInBackgroundOld(String... params) {
            String cityId = new String();
            if (params != null && params.length > 0) {
                cityId = params[0];
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // calls stays null only if no pass ran, and then the list on screen is kept.
            if (calls != null) {
                mAdapter.update(calls.toArray(new Base[]{}));
                mAdapter.notifyDataSetChanged();
            }

            swipeContainer.setRefreshing(false); // Отключаем иконку загрузки

            // A query queued after the last pass gets a search of its own.
            if (searchs.size() > 0) {
                textChangedAsyncTask = new TextChangedAsyncTask();
                textChangedAsyncTask.searchs.addAll(searchs);
                textChangedAsyncTask.execute();
            }
        }
    }

}
