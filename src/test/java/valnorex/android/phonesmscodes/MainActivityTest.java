/*
 * Robolectric tests of MainActivity's drawer screens, fed by one in-memory ContentProvider. Before
 * each test, P is registered under the call log, SMS and contacts authorities and answers queries
 * from the static table map D, so a test fills D before the screen it checks reads it. list()
 * starts the activity with every permission granted and waits for the start's own service. It then
 * seeds D and a Cache record, switches the drawer and waits again for the service that the switch
 * starts. The helpers read results back through the fragment in the content frame, the
 * RecyclerView adapter's rows, the next started Intent and the saved drawer position.
 */
package valnorex.android.phonesmscodes;

import static android.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.database.*;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.*;
import android.view.View;
import android.widget.*;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import valnorex.android.phonecodeslib.*;
import valnorex.android.phonecodeslib.activity.*;
import valnorex.android.phonecodeslib.adapter.CallListRecycleAdapter;
import valnorex.android.phonecodeslib.fragment.*;
import valnorex.android.phonecodeslib.model.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static final Map<String, String[][]> D = new HashMap<>();
    /** The cursors P handed out. */
    public static final List<Cursor> C = new ArrayList<>();

    /** Call log, SMS and contacts: D's rows by uri (row 0 = columns); a selection arg filters on column 0. */
    public static class P extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The projection, selection text and sort order are ignored: columns come from row 0 and
         * rows keep D's order. Only the first selection arg counts, with every % removed, so
         * "%Ан%" keeps rows whose column 0 contains "Ан". An unknown uri gives a null cursor.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String[][] d = D.get(u.toString());
            if (d == null) return null;
            MatrixCursor c = new MatrixCursor(d[0]);
            for (int i = 1; i < d.length; i++) if (a == null || d[i][0].contains(a[0].replace("%", ""))) c.addRow(d[i]);
            C.add(c);
            return c;
        }
        /**
         * The write and type calls do nothing, so whatever the app writes never changes D.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void providers() {
        // The same class is bound to all three authorities, so call log, SMS and contacts queries
        // through the app's resolver all end in P.
        for (String s : new String[]{"call_log", "sms", "com.android.contacts"}) Robolectric.setupContentProvider(P.class, s);
    }

    static PhoneCodesApplication app() { return (PhoneCodesApplication) RuntimeEnvironment.getApplication(); }
    /**
     * -1 means no drawer position has been saved yet.
     */
    static int pos() { return app().getSharedPreferences("phone_codes", 0).getInt("position", -1); }
    /**
     * setup() drives create, start and resume, so the views and the first fragment exist on
     * return.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    static Fragment frag(MainActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.content_frame); }
    static Intent next(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }
    static Base[] rows(MainActivity a) { return ((CallListRecycleAdapter) ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter()).getmDataSet(); }
    /**
     * Each row adds its simple class name and number plus a space, so expected strings end in a
     * space, and a row with an empty number, such as BANK or MoreItem, shows only its class name.
     */
    static String str(MainActivity a) {
        String s = "";
        for (Base b : rows(a)) s += b.getClass().getSimpleName() + b.getPhNumber() + " ";
        return s;
    }
    static void waitFor(BooleanSupplier c) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about 5 s in all, idling the main looper each
        // time so that background results posted to it are delivered; the final assert fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(c.getAsBoolean());
    }

    /** Drawer pos once the start's own list is read; call log: 4 numbers, SMS: 3 senders. */
    static MainActivity list(int pos) throws Exception {
        ShadowApplication sa = shadowOf(app());
        sa.grantPermissions(BaseActivity.permissionsAll);
        MainActivity a = start();
        // The tables are still unset while the start's own service is awaited, so only the screen
        // chosen by selectItem below reads the rows that follow.
        waitFor(() -> sa.peekNextStartedService() != null);
        // Five calls with +79161234567 twice (dates 5000 and 3000). The last number has 11
        // characters.
        D.put(CallLog.Calls.CONTENT_URI.toString(), new String[][]{{"number", "type", "date", "duration"},
                {"+79161234567", "2", "5000", "90"}, {"+79031112233", "3", "4000", "0"}, {"+79161234567", "1", "3000", "5"}, {"+380441234567", "1", "2000", "0"},
                {"+7916123456", "1", "1000", "0"}});
        D.put("content://sms/", new String[][]{{"address", "date", "status", "type"}, {"+79990001122", "3000", "0", "1"},
                {"BANK", "5000", "0", "1"}, {"+79990001122", "1000", "0", "1"}, {"+79995556677", "4000", "0", "1"}});
        // An MNP date of now for 79031112233 is what hides that row's check button in rowActions.
        app().getDbAdapter().createOrUpdate(new Cache().setPhone(79031112233L).setDate_mnp(System.currentTimeMillis()));
        // Clearing makes the wait below see only a service started by selectItem, not the one from
        // the start.
        sa.clearStartedServices();
        a.selectItem(pos);
        waitFor(() -> sa.peekNextStartedService() != null);
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void startFirstRunThenSavedScreen() {
        MainActivity a = start();
        assertTrue((a.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView d = a.findViewById(R.id.left_drawer);
        // Expected icon per drawer row; row 0 has no image and counts as 0.
        int[] icons = {0, sym_action_call, sym_action_chat, ic_menu_preferences, ic_menu_rotate, ic_menu_search, ic_menu_help};
        assertEquals(7, d.getCount());
        for (int i = 0; i < 7; i++) {
            Drawable img = ((ImageView) d.getAdapter().getView(i, null, d).findViewById(R.id.image)).getDrawable();
            assertEquals(icons[i], img == null ? 0 : shadowOf(img).getCreatedFromResId());
        }
        assertArrayEquals(BaseActivity.permissionsAll, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // On a first run, the activities start in this order: the overlay permission screen for
        // this package, the permission request, then ViolationActivity.
        Intent i = next(a);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        next(a); // the permission request
        assertEquals(ViolationActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(frag(a) instanceof BothFragment);
        // question answered, all allowed, Help saved: shown on each next start
        app().getSharedPreferences("phone_codes", 0).edit().putInt("position", 6).putBoolean("SETTINGS_BACKGROUND_DOWNLOADER", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(BaseActivity.permissionsAll);
        // Two starts show that the saved Help screen holds on every start, with no intent and no
        // permission request once everything is granted.
        for (int n = 0; n < 2; n++) {
            a = start();
            assertTrue(frag(a) instanceof HelpFragment);
            assertNull(next(a));
            assertNull(shadowOf(a).getLastRequestedPermission());
        }
    }

    @Test
    public void callsOnly() throws Exception {
        MainActivity a = list(1);
        assertTrue(frag(a) instanceof PhoneFragment);
        assertEquals("Звонки", a.getTitle());
        // Newest call first, one row per number: +79161234567 takes date 5000 and its 3000 row is
        // merged in. A MoreItem row closes the list.
        assertEquals("Call+79161234567 Call+79031112233 Call+380441234567 Call+7916123456 MoreItem ", str(a));
        // Type "2" of the 5000 row, not type "1" of the 3000 row, gives direction 1.
        assertEquals(1, ((Call) rows(a)[0]).getDirection()); // the newest call of the number: outgoing
    }

    @Test
    public void smsOnly() throws Exception {
        MainActivity a = list(2);
        assertTrue(frag(a) instanceof SmsFragment);
        assertEquals("SMS", a.getTitle());
        // BANK has no phone number, so its row adds no number to str(), yet it keeps BANK as its
        // display text. Senders are ordered by their newest message: 5000, 4000, then 3000.
        assertEquals("Sms Sms+79995556677 Sms+79990001122 MoreItem ", str(a));
        assertEquals("BANK", rows(a)[0].getPhNumberDisplay());
    }

    /** Row i bound as selected. */
    static View row(MainActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        CallListRecycleAdapter ad = (CallListRecycleAdapter) rv.getAdapter();
        // A view holder of view type 1, bound after marking the data row selected, so the action
        // views are laid out as for an opened row; the selected flag stays set on the data item.
        CallListRecycleAdapter.ViewHolder h = ad.createViewHolder(rv, 1);
        ad.getmDataSet()[i].setSelected(true);
        ad.bindViewHolder(h, i);
        return h.itemView;
    }

    static Intent click(MainActivity a, View row, int id) {
        row.findViewById(id).performClick();
        return next(a);
    }

    static int vis(View row, int id) { return row.findViewById(id).getVisibility(); }

    @Test
    public void rowActions() throws Exception {
        PackageInfo p = new PackageInfo();
        // Only WhatsApp is installed, so its icon shows and Viber's stays gone.
        p.packageName = "com.whatsapp";
        shadowOf(app().getPackageManager()).installPackage(p);
        MainActivity a = list(1);
        View v = row(a, 0);
        assertEquals(View.VISIBLE, vis(v, R.id.imageWhatsApp));
        assertEquals(View.GONE, vis(v, R.id.imageViber));
        assertEquals(View.VISIBLE, vis(v, R.id.buttonCheckMnp));
        assertEquals(View.GONE, vis(row(a, 1), R.id.buttonCheckMnp)); // checked now
        assertEquals(View.GONE, vis(row(a, 2), R.id.buttonCheckMnp)); // not Russian
        assertEquals(View.GONE, vis(row(a, 3), R.id.buttonCheckMnp)); // 11 chars
        Intent i = click(a, v, R.id.imageViewCall);
        assertEquals(Intent.ACTION_DIAL + "tel:+79161234567", i.getAction() + i.getData());
        i = click(a, v, R.id.imageViewSms);
        assertEquals(Intent.ACTION_SENDTO + "smsto:+79161234567", i.getAction() + i.getData());
        // The WhatsApp link drops the plus, while the Viber link keeps it URL-encoded as %2B.
        assertEquals("https://api.whatsapp.com/send?phone=79161234567", click(a, v, R.id.imageWhatsApp).getDataString());
        assertEquals("viber://chat?number=%2B79161234567", click(a, v, R.id.imageViber).getDataString());
        i = click(a, v, R.id.imageViewSpam);
        assertEquals(SpamActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("+79161234567", i.getStringExtra("providername"));
        // The MNP button switches the content to MnpFragment with the number filled in, while the
        // saved drawer position stays at 1.
        click(a, v, R.id.buttonCheckMnp);
        ShadowLooper.idleMainLooper();
        assertTrue(frag(a) instanceof MnpFragment);
        assertEquals("+79161234567", ((EditText) a.findViewById(R.id.phoneEditText)).getText().toString());
        assertEquals(1, pos());
    }

    @Test
    public void search() throws Exception {
        // Column 0 is display_name, so P's substring filter matches contacts by name.
        D.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(),
                new String[][]{{"display_name", "data1"}, {"Анна", "+7 916 000-11-22"}, {"Борис", "+79162223344"}});
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("", "+7 (916) 123-45-67"));
        MainActivity a = start();
        a.selectItem(5);
        ShadowLooper.idleMainLooper();
        EditText t = a.findViewById(R.id.searchText);
        // The clipboard number is pasted on opening the search, with spaces, brackets and dashes
        // stripped.
        assertEquals("+79161234567", t.getText().toString());
        // Two region rows with the same number, a regional one and a country-wide one.
        waitFor(() -> rows(a).length == 2);
        assertEquals("Call+79161234567 Call+79161234567 ", str(a));
        assertEquals(" Москва и Московская обл. МТС", rows(a)[0].getRegion());
        assertEquals(" Россия МТС", rows(a)[1].getRegion());
        assertEquals("+79161234567", ListsTest.text(ListsTest.row(a, 1), R.id.textView1));
        cb.setPrimaryClip(ClipData.newPlainText("", "Ан"));
        a.findViewById(R.id.pasteButton).performClick();
        waitFor(() -> rows(a).length == 1);
        // "Ан" matches Анна but not Борис, and her number comes back as +79160001122 with spaces
        // and dashes removed.
        assertEquals("Анна|+79160001122", ListsTest.text(ListsTest.row(a, 0), R.id.textView1) + "|" + ListsTest.text(ListsTest.row(a, 0), R.id.textView4));
        t.setText("+37529"); // within 7 table ranges: no region rows
        waitFor(() -> rows(a).length == 0);
        // text typed as a search ends, before its rows are shown: the newest text is searched after it
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued here instead of being run, so the test picks when each search runs
        // relative to the text changes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        t.setText("Бор");
        tasks.remove(0).run();
        t.setText("Ан");
        ShadowLooper.idleMainLooper();
        while (!tasks.isEmpty()) { tasks.remove(0).run(); ShadowLooper.idleMainLooper(); }
        assertEquals("Анна", rows(a)[0].getDisplayName());
    }

    @Test
    public void helpFromDrawer() {
        MainActivity a = start();
        ((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        ShadowLooper.idleMainLooper();
        assertTrue(frag(a) instanceof HelpFragment);
        assertEquals(5, rows(a).length);
        assertEquals(a.getString(R.string.help_1_title), rows(a)[0].getDisplayName());
        assertEquals("Нет прав, нет доступа", rows(a)[4].getDisplayName());
        // Opening Help from the drawer saves 6, which later starts restore.
        assertEquals(6, pos());
    }
}
