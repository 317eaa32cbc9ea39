/*
 * Robolectric tests of the main list and its adapters. They cover the merged calls and SMS with
 * names, complaints, cached regions and a More row, the access-error row, a refresh interrupted by
 * stop and start, and the two simple adapters. start() fills MainActivityTest's fake provider data
 * and routes AsyncTask work onto the single daemon thread BG. This lets settle() wait for a
 * refresh by idling the main looper, running an empty task on BG and idling again. settle() also
 * drains started services, keeping the last ReadPhonesFromFileService intent in lookup for
 * inspection.
 */
package valnorex.android.phonecodeslib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;

import valnorex.android.phonecodeslib.adapter.*;
import valnorex.android.phonecodeslib.fragment.BothFragment;
import valnorex.android.phonecodeslib.model.*;
import valnorex.android.phonesmscodes.MainActivity;
import valnorex.android.phonesmscodes.MainActivityTest;
import valnorex.android.phonesmscodes.R;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * One daemon thread, so it never keeps the test JVM alive. Being single, any task submitted to
     * it runs only after all earlier background work.
     */
    static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    /** The list's last ReadPhonesFromFileService start. */
    static Intent lookup;
    /**
     * Controller of the latest built activity, kept so a test can drive its lifecycle.
     */
    static ActivityController<MainActivity> ctl;

    /** MainActivity on the combined list, the providers holding these rows, names as number, name pairs. */
    static MainActivity start(boolean granted, Object[][] calls, Object[][] sms, String... names) throws Exception {
        // D maps a content URI to a table whose first row holds the column names; it is cleared so
        // earlier tests' data cannot leak in.
        Map<String, String[][]> d = MainActivityTest.D;
        d.clear();
        d.put(CallLog.Calls.CONTENT_URI.toString(), table(new String[]{"number", "type", "date", "duration"}, calls));
        d.put("content://sms/", table(new String[]{"address", "date", "status", "type"}, sms));
        for (int i = 0; i < names.length; i += 2) {
            // Each number's contact lookup answers with one display_name row.
            d.put(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(names[i])).toString(), new String[][]{{"display_name"}, {names[i + 1]}});
        }
        new MainActivityTest().providers();
        // Without the grant, the list shows the access-error row, which the permission test relies
        // on.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.permissionsAll);
        ShadowPausedAsyncTask.overrideExecutor(BG);
        // C collects the cursors handed out, so the merge test can check each was closed.
        MainActivityTest.C.clear();
        MainActivity a = (ctl = Robolectric.buildActivity(MainActivity.class)).setup().get();
        settle();
        return a;
    }

    /**
     * Builds the string table D expects: the columns first, then each value through
     * String.valueOf, so 2 becomes "2".
     */
    static String[][] table(String[] columns, Object[][] rows) {
        String[][] t = new String[rows.length + 1][];
        t[0] = columns;
        for (int i = 0; i < rows.length; i++) t[i + 1] = Arrays.stream(rows[i]).map(String::valueOf).toArray(String[]::new);
        return t;
    }

    /** Runs pending fragment changes and the list's refresh to its end. */
    static void settle() throws Exception {
        // The first idle runs pending fragment work, the empty BG task waits out the background
        // refresh, and the second idle delivers its results.
        ShadowLooper.idleMainLooper();
        BG.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        // Drains every started service, keeping only the last lookup start.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().endsWith("ReadPhonesFromFileService")) lookup = i;
    }

    static RecyclerView list(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f.getView().findViewById(R.id.recyclerview);
    }

    /**
     * The adapter's backing rows, including More and error rows.
     */
    static Base[] rows(MainActivity a) {
        return ((CallListRecycleAdapter) list(a).getAdapter()).getmDataSet();
    }

    /** Row pos as the list binds it. */
    public static View row(MainActivity a, int pos) {
        RecyclerView rv = list(a);
        // Creates and binds a holder outside the RecyclerView's layout, so any position can be
        // read without scrolling.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        ((CallListRecycleAdapter) rv.getAdapter()).bindViewHolder((CallListRecycleAdapter.ViewHolder) h, pos);
        return h.itemView;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void combinedListMergesCallsAndSmsWithNamesMarksRegionsLengthAndMore() throws Exception {
        long t = System.currentTimeMillis();
        List<Object[]> calls = new ArrayList<>();
        // Twelve outgoing calls (type 2) to +79161234510 through +79161234521, one minute apart,
        // newest first; the first lasts 125 seconds.
        for (int i = 0; i < 12; i++) calls.add(new Object[]{"+791612345" + (10 + i), 2, t - 60000L * (i + 1), i == 0 ? "125" : "30"});
        // An extra incoming call to the first number, 70 s ago, which must merge into that
        // number's row.
        calls.add(1, new Object[]{"+79161234510", 1, t - 70000, "5"});
        // Two SMS from one number, 90 s and 2 h ago, merging into one row placed between the first
        // and second calls.
        Object[][] sms = {{"+79267770001", t - 90000, 0, 1}, {"+79267770001", t - 7200000, 0, 1}};
        PhoneCodesApplication app = (PhoneCodesApplication) RuntimeEnvironment.getApplication();
        // A type-2 complaint on +79161234512 labels row 3.
        app.getDbAdapter().createSpam("+79161234512", 2, "");
        // A cached text for the SMS number, so it is kept out of the background lookup.
        app.getDbAdapter().createOrUpdate(new Cache().setPhone(79267770001L).setProvider("Кэш"));
        MainActivity a = start(true, calls.toArray(new Object[0][]), sms, "+79161234511", "Иван");

        // one row per number, newest first, the first 10 calls, then "More"
        Base[] rows = rows(a);
        // Eleven numbered rows: +79161234510 (1 min ago), the SMS number (1.5 min), then
        // +79161234511 to +79161234519. That is the first 10 call numbers plus the SMS row, with
        // More at index 11.
        StringBuilder expected = new StringBuilder("+79161234510 +79267770001 "), got = new StringBuilder();
        for (int i = 11; i < 20; i++) expected.append("+791612345").append(i).append(' ');
        for (int i = 0; i < rows.length - 1; i++) got.append(rows[i].getPhNumber()).append(' ');
        assertEquals(expected.toString(), got.toString());
        assertTrue(rows[1] instanceof Sms && rows[11] instanceof MoreItem);

        // 125 seconds shows as 2 minutes.
        assertTrue(text(row(a, 0), R.id.textViewTime).startsWith("(2m) "));
        assertEquals("Кэш", text(row(a, 1), R.id.textView2));
        assertEquals("Иван", text(row(a, 2), R.id.textView1));
        assertEquals("+79161234511", text(row(a, 2), R.id.textView4));
        assertEquals("#Мошенники\n", text(row(a, 3), R.id.textView1));
        // Every cursor opened for the refresh must be closed by its end.
        for (android.database.Cursor c : MainActivityTest.C) assertTrue(c.isClosed());
        // numbers without a region go to the background lookup, the cached one does not
        List<String> lookedUp = Arrays.asList(lookup.getStringArrayExtra(Constants.PHONES));
        assertTrue(lookedUp.contains("+79161234510") && !lookedUp.contains("+79267770001"));

        View more = row(a, 11);
        assertEquals(a.getString(R.string.menu_more), text(more, R.id.textView1));
        more.findViewById(R.id.imageViewMore).performClick();
        settle();
        // After More the line limit is 20 and the list grows to 14 rows: 12 call numbers, the SMS
        // row and More, with +79161234521 at index 12.
        assertEquals(20, app.countOfLines());
        rows = rows(a);
        assertEquals(14, rows.length);
        assertEquals("+79161234521", rows[12].getPhNumber());
    }

    @Test
    public void withoutCallLogAccessTheErrorRowReasksPermissionsAndOpensAppSettings() throws Exception {
        MainActivity a = start(false, new Object[0][], new Object[0][]);
        Base[] rows = rows(a);
        // Exactly one error row, and it comes first.
        assertTrue(rows[0] instanceof ErrorAccess);
        for (int i = 1; i < rows.length; i++) assertFalse(rows[i] instanceof ErrorAccess);
        View v = row(a, 0);
        assertEquals(a.getString(R.string.access_error_title), text(v, R.id.textView1));
        View check = v.findViewById(R.id.buttonCheckAccess), settings = v.findViewById(R.id.buttonPermSettings);
        assertTrue(check.getVisibility() == View.VISIBLE && settings.getVisibility() == View.VISIBLE);
        // its holder, recycled for the next row, hides them
        CallListRecycleAdapter ad = (CallListRecycleAdapter) list(a).getAdapter();
        // Binding the error row and then a normal row to the same holder shows the buttons are
        // hidden again on reuse.
        CallListRecycleAdapter.ViewHolder h = ad.createViewHolder(list(a), 0);
        ad.bindViewHolder(h, 0);
        ad.bindViewHolder(h, 1);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.buttonCheckAccess).getVisibility());
        assertEquals(View.GONE, h.itemView.findViewById(R.id.buttonPermSettings).getVisibility());

        ShadowActivity sa = shadowOf(a);
        Object asked = sa.getLastRequestedPermission();
        Fragment list = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        check.performClick();
        settle();
        // Check access asks for all permissions again and replaces the list fragment.
        assertNotSame(asked, sa.getLastRequestedPermission());
        assertArrayEquals(BaseActivity.permissionsAll, sa.getLastRequestedPermission().requestedPermissions);
        assertNotSame(list, a.getSupportFragmentManager().findFragmentById(R.id.content_frame));

        while (sa.getNextStartedActivity() != null) ;
        settings.performClick();
        Intent i = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The system details page of this app is opened through a package: URI.
        assertEquals("package:" + a.getPackageName(), i.getDataString());
    }

    @Test
    public void aListStoppedAndStartedDuringItsRefreshShowsItsRows() throws Exception {
        long t = System.currentTimeMillis();
        String[] columns = {"number", "type", "date", "duration"};
        MainActivity a = start(true, new Object[][]{{"+79161234510", 2, t, "5"}}, new Object[0][]);
        // The provider data is swapped after the first refresh, so only a refresh that really
        // completes can show +79161234511.
        MainActivityTest.D.put(CallLog.Calls.CONTENT_URI.toString(), table(columns, new Object[][]{{"+79161234511", 2, t, "5"}}));
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks BG on the latch, so the swipe's refresh cannot run until the activity has gone
        // through pause, stop, restart, start and resume.
        BG.submit(() -> { hold.await(); return null; });
        ((BothFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh(); // a swipe
        ctl.pause().stop().restart().start().resume();
        hold.countDown();
        settle();
        // The refresh finishing after the restart must still reach the visible list.
        assertEquals("+79161234511", rows(a)[0].getPhNumber());
    }

    @Test
    public void callsListAdapterAndSmsAdapterRenderCallAndSmsRows() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Call call = (Call) new Call().setPhNumber("+79161234567").setDisplayName("Иван").setRegion("Москва");
        call.setDate(new Date());
        call.setDirection(2);
        Sms sms = new Sms();
        sms.setPhNumber("+79031112233");
        sms.setRegion("Тверь");
        sms.setDate(new GregorianCalendar(2020, 0, 15, 10, 30).getTime());

        View v = new CallsListAdapter(a, new Base[]{call, sms}).getView(0, null, null);
        // A call row shows the name, number, region and an HH:mm time for a date of today.
        assertEquals("Иван|+79161234567|Москва|" + new java.text.SimpleDateFormat("HH:mm").format(call.getDate()), texts(v));
        // a reused row shows the SMS, without the previous number
        v = new CallsListAdapter(a, new Base[]{call, sms}).getView(1, v, null);
        assertEquals("+79031112233||Тверь|15.01.2020", texts(v));
        assertEquals("+79031112233||Тверь|15.01.2020", texts(new SmsAdapter(a, new Base[]{sms}).getView(0, null, null)));
    }

    /**
     * Joins the four text fields with | so a whole row can be compared in one assertion.
     */
    static String texts(View v) {
        return text(v, R.id.textView1) + "|" + text(v, R.id.textView4) + "|" + text(v, R.id.textView2) + "|" + text(v, R.id.textView3);
    }
}
