/*
 * Shows a phone number passed in the launching intent, lets the user tag it with a complaint type
 * and an optional name, and displays the region and complaints known for it. onCreate normalizes
 * the number and starts a GetInformationAboutPhone task. That task gathers records for the number
 * in the background, asks SpamDownloadService to refresh stale ones, then fills the region and
 * complaint views on the UI thread. Pressing a complaint button stores the choice through the
 * application's DbAdapter, starts SpamSendService and closes the screen. While the screen is
 * started, a broadcast receiver for the update action reruns the lookup.
 */
package valnorex.android.phonecodeslib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.BaseActivity;
import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.service.SpamDownloadService;
import valnorex.android.phonecodeslib.service.SpamSendService;
import valnorex.android.phonecodeslib.utils.LogUtils;
import valnorex.android.phonecodeslib.utils.PhoneUtils;
import valnorex.android.phonesmscodes.R;

public class SpamActivity extends BaseActivity {

    private TextView textViewPhoneNumber;
    private TextView textViewRegion;
    private TextView textViewComplaint;
    private EditText spamName;
    /**
     * Normalized number from the intent's "providername" extra; it stays null when the activity
     * has no intent, and then updateSpamInfo shows and looks up nothing.
     */
    String phoneNumber = null;
    /**
     * Last lookup task started; it is kept so updateSpamInfo can skip starting a second one while
     * this one is still running.
     */
    GetInformationAboutPhone getInformationAboutPhone = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spam);
        setTitle(R.string.complaint_title);

        textViewPhoneNumber = findViewById(R.id.textViewPhoneNumber);
        textViewRegion = findViewById(R.id.textViewRegion);
        textViewComplaint = findViewById(R.id.textViewComplaint);
        spamName = findViewById(R.id.spamName);
        // complaint type codes index R.array.complaints; 0 clears the complaint
        setActionForButton(R.id.buttonSpam, 1);
        setActionForButton(R.id.buttonFraudsters, 2);
        setActionForButton(R.id.buttonRealtor, 3);
        setActionForButton(R.id.buttonCollectors, 4);
        setActionForButton(R.id.buttonCurier, 5);
        setActionForButton(R.id.buttonDriver, 6);
        setActionForButton(R.id.buttonBank, 7);
        setActionForButton(R.id.buttonNote, 8);
        setActionForButton(R.id.buttonCancel, 0);

        Intent intent = getIntent();
        if (intent != null) {
            // The same "providername" extra key is used when the lookup hands numbers on to
            // SpamDownloadService.
            phoneNumber = PhoneUtils.normalizePhone(PhoneUtils.validPhoneNumber(intent.getStringExtra("providername")), this);
        }
        updateSpamInfo();
        adView();
        spamName.requestFocus();
    }

    /**
     * Pressing the bound button saves the code with the current text of spamName before finish
     * runs, so the database write and the service start happen first.
     */
    private void setActionForButton(int id, final int code) {
        Button button = findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSpam(code, spamName.getText().toString());
                finish();
            }
        });
    }

    /**
     * A finished task is replaced rather than rerun, because an AsyncTask instance can be executed
     * only once.
     */
    private void updateSpamInfo() {
        if (phoneNumber != null) {
            textViewPhoneNumber.setText(phoneNumber);
            if (getInformationAboutPhone == null || !getInformationAboutPhone.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getInformationAboutPhone = new GetInformationAboutPhone();
                getInformationAboutPhone.execute();
            }
        }
    }

    /**
     * Creates the stored complaint for the number, or updates it while passing on the record's
     * existing sent value, then starts SpamSendService and refreshes the screen. The logged number
     * first goes through hidePhone. When getApplication returns null, nothing is saved.
     */
    private void selectSpam(int type, String nameSpam) {
        LogUtils.logPage(this, this.getClass(), "click", "click_spam_select" + type, PhoneUtils.hidePhone(phoneNumber));
        PhoneCodesApplication app = (PhoneCodesApplication) getApplication();
        if (app != null) {
            DbAdapter dbAdapter = app.getDbAdapter();
            Spam spam = dbAdapter.getSpamByPhone(phoneNumber);
            if (spam == null) {
                dbAdapter.createSpam(phoneNumber, type, nameSpam);
            } else {
                dbAdapter.updateSpam(phoneNumber, type, nameSpam, spam.getSent());
            }
            startService(new Intent(this, SpamSendService.class));
            updateSpamInfo();
        }
    }

    /**
     * The receiver is registered here and unregistered in onStop, so each start is paired with one
     * stop and updates arrive only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerBroadCastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterBroadCastReceiver();
    }

    private void registerBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("valnorex.android.phonecodeslib.updatemnp");
        // With null permission and null handler, no permission is required of the sender and
        // onReceive runs on the main thread.
        registerReceiver(broadcastReceiverUpdateMnp, filter, null, null);
    }

    private void unRegisterBroadCastReceiver() {
        if (broadcastReceiverUpdateMnp != null) {
            unregisterReceiver(broadcastReceiverUpdateMnp);
        }
    }

    private BroadcastReceiver broadcastReceiverUpdateMnp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSpamInfo();
        }
    };


    /**
     * Collects records for the number off the UI thread, then fills the views. The bases list is
     * written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    class GetInformationAboutPhone extends AsyncTask<Void, Integer, Void> {
        List<Base> bases = new ArrayList();

        @Override
        protected Void doInBackground(Void... voids) {
            // The first entry added is a Call built from the activity's number; onPostExecute
            // takes the region and the lookup number from index 0.
            Call call = new Call().setPhNumber(phoneNumber);
            bases.add(call);

            readPhonesFromSpam(bases);
            publishProgress(0);

            readPhonesFromCache(bases);
            publishProgress(0);

            // Read from files.
            readPhonesFromFile(bases);
            publishProgress(0);

            long currentDateLong = System.currentTimeMillis();
            // Records whose complaint date is before this cutoff count as stale. For example, with
            // a value of 7 days the cutoff is now minus 7*24*3600*1000 = 604,800,000 ms.
            long oldDateLong = currentDateLong - Constants.Complaint_DAY_FOR_RECALL * 24 * 3600 * 1000;

            // Each stale record that is marked for complaint checking and has a number starts its
            // own SpamDownloadService request, so several records can start several requests.
            for (Base base : bases) {
                if (base.isCheckPhoneForComplaint() && base.getComplaintDate() < oldDateLong) {
                    String phoneCheck = base.getPhNumber();
                    if (phoneCheck != null) {
                        Intent intent = new Intent(SpamActivity.this, SpamDownloadService.class);
                        intent.putExtra("providername", phoneCheck);
                        startService(intent);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (bases.size() > 0) {
                textViewRegion.setText(bases.get(0).getRegion());

                String complaint = "";
                // The user's own complaint comes first. A type above 0 picks its text from
                // R.array.complaints and restores the saved name; type 0 adds nothing.
                Spam spam = dbAdapter.getSpamByPhone(phoneNumber);
                if (spam != null && spam.getType() > 0) {
                    complaint = getResources().getTextArray(R.array.complaints)[spam.getType()] + "\n\n";
                    spamName.setText(spam.getName());
                }

                // The cache lookup needs the number as a Long; when validPhoneNumberLong yields
                // null, the shared complaints are skipped.
                Long phoneBase = PhoneUtils.validPhoneNumberLong(bases.get(0).getPhNumber());
                Cache cache = null;
                if (phoneBase != null) {
                    cache = dbAdapter.getCacheByPhone(phoneBase);
                    if (cache != null && cache.getComplaint() != null && cache.getComplaint().length() > 0) {
                        String complaintBase = cache.getComplaint();

                        try {
                            complaint += getResources().getString(R.string.complaint_all) + ":\n";
                            // The cached text holds lines of the form code:text, and only the part
                            // between the first and second colon is shown. For example, "1:5\n3:2"
                            // appends array entry 1 with ":5" and entry 3 with ":2". A line that
                            // doesn't parse, or whose code lies outside the array, throws and ends
                            // the loop. The failure is logged with the raw text, and lines added
                            // before it are kept.
                            String mainLines[] = complaintBase.split("\n");
                            for (String mainLine : mainLines) {
                                String[] complaints = mainLine.split(":");
                                int type = Integer.valueOf(complaints[0]);
                                complaint += getResources().getStringArray(R.array.complaints)[type] + ":" + complaints[1] + "\n";
                            }
                        } catch (Exception ex1) {
                            LogUtils.logPage(SpamActivity.this, getClass(), "error", "erroronshowComplaint SpamActivity", "complaint " + complaintBase + ", " + ex1.getMessage());
                        }

                    }
                }

                textViewComplaint.setText(complaint);

            }
        }
    }

    /**
     * These overrides have empty bodies, so these actions do nothing on this screen.
     */
    @Override
    public void clickMore() {

    }

    @Override
    public void selectItem(int position) {

    }

    @Override
    public void clickCheckAccess() {

    }

    @Override
    public void gotoMnpFragment() {

    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every selected item closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
