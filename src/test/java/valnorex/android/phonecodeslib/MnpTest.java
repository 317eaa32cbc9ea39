/*
 * Drives the operator lookup flow under Robolectric against a local HTTP numbers server that
 * NumbersService starts from a text file before each test. The app's numbers-service setting
 * points at that server's port. Robolectric only records started services, so run() pops the next
 * recorded intent, builds that service, calls its onHandleIntent by reflection and idles the main
 * looper so broadcasts and UI posts land. Each test follows the chain MnpService, then
 * MnpProviderService. It checks the intents passed between them, the last broadcast, the result
 * TextView and the DbAdapter cache. Stopping the server partway through exercises the
 * network-error path, and tearDown stops it again.
 */
package valnorex.android.phonecodeslib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;
import java.util.List;

import numbersservice.NumbersService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import valnorex.android.phonecodeslib.dao.DbAdapter;
import valnorex.android.phonecodeslib.fragment.WebZniisFragment;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.service.*;
import valnorex.android.phonesmscodes.MainActivity;
import valnorex.android.phonesmscodes.R;

/** The operator check screen and the background re-checks, against the numbers service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MnpTest {
    /**
     * Expected region-and-operator text: the result view shows it, the cache stores it and list
     * rows receive it.
     */
    static final String MSK = "Москва и Московская обл. Мегафон";
    HttpServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DbAdapter db() {
        return ((PhoneCodesApplication) app()).getDbAdapter();
    }

    static HttpServer serve() throws Exception {
        // Port 0 lets the OS choose a free port, so the URL can only be built after start, from
        // getAddress().getPort().
        HttpServer s = NumbersService.start(0, new File("stubs/numbers-service/mnp.txt"));
        // commit rather than apply, so the URL is written before any service reads it.
        app().getSharedPreferences(Constants.tag, Context.MODE_PRIVATE).edit()
                .putString(Constants.SETTINGS_NUMBERS_SERVICE, "http://127.0.0.1:" + s.getAddress().getPort()).commit();
        return s;
    }

    /** Takes the next started service, checks its class, runs its onHandleIntent, idles the main looper. */
    static Intent run(Class<?> cls) throws Exception {
        // Removes the intent from Robolectric's queue; if nothing was started it returns null and
        // the next line throws.
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Raw Class cast, because buildService needs a typed class and cls is a wildcard.
        Object s = Robolectric.buildService((Class) cls, i).create().get();
        // getDeclaredMethod only sees methods declared on cls itself, so each service passed here
        // must declare its own onHandleIntent.
        java.lang.reflect.Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
        // Runs the broadcasts and posted UI updates the service produced, before the caller
        // asserts on them.
        ShadowLooper.idleMainLooper();
        return i;
    }

    static Intent lastBroadcast() {
        List<Intent> b = shadowOf(app()).getBroadcastIntents();
        // The newest broadcast; throws IndexOutOfBoundsException if none was sent.
        return b.get(b.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    MainActivity open() {
        // Stored drawer position 4 makes MainActivity open on the operator screen, whose content
        // fragment the second test casts to WebZniisFragment.
        app().getSharedPreferences(Constants.tag, Context.MODE_PRIVATE).edit().putInt("position", 4).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void typedNumberShowsRegionAndShortOperatorCachedForLists() throws Exception {
        MainActivity a = open();
        ((TextView) a.findViewById(R.id.phoneEditText)).setText("+7 916 123-45-67");
        shadowOf((android.view.View) a.findViewById(R.id.buttonSend)).checkedPerformClick();
        // The typed number reaches MnpService normalized, with spaces, dashes and the space after
        // +7 removed, in the UI extra.
        assertEquals("+79161234567", run(MnpService.class).getStringExtra(Constants.UI));
        // The server returns the full legal operator name; the result view below shows the region
        // plus the short form of that name.
        Intent save = run(MnpProviderService.class);
        assertEquals("ПАО \"МегаФон\"", save.getStringExtra(Constants.PROVIDER));
        assertEquals(MSK, ((TextView) a.findViewById(R.id.resulttextView)).getText().toString());
        // The chain ends after MnpProviderService: nothing further is started.
        assertNull(shadowOf(app()).getNextStartedService());

        Cache c = db().getCacheByPhone(79161234567L);
        assertEquals(MSK, c.getProvider());
        // date_mnp is stamped with the current time, so it is under a minute old here.
        assertTrue(System.currentTimeMillis() - c.getDate_mnp() < 60000);
        Base row = new Call().setPhNumber("+79161234567");
        // Fills a list row from the cache: region text and the same mnp date as the cached entry.
        a.readPhonesFromCache(Collections.singletonList(row));
        assertEquals(MSK, row.getRegion());
        assertEquals(c.getDate_mnp(), row.getMnpDate());
    }

    @Test
    public void rowNumberUnknownToServiceIsReadFromWebLookupAndNetworkErrorIsShown() throws Exception {
        MainActivity a = open();
        // This number is absent from the server's file, so the service reports not found.
        a.clickMnp("+79161234500");
        ShadowLooper.idleMainLooper();
        // A row click passes the number in PROVIDERNAME, not in UI as typing does.
        assertEquals("+79161234500", run(MnpService.class).getStringExtra(Constants.PROVIDERNAME));
        assertEquals(Constants.PHONES_MNP_NOT_FOUND, lastBroadcast().getStringExtra(Constants.PROVIDER));
        run(MnpProviderService.class); // started with mnp_not_found: caches nothing
        assertNull(db().getCacheByPhone(79161234500L));

        WebZniisFragment web = (WebZniisFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The web fragment exposes a JavaScript interface named HtmlViewer. The test calls its
        // showHTML directly with page HTML instead of loading a page.
        Object js = shadowOf((WebView) web.getView().findViewById(R.id.web)).getJavascriptInterface("HtmlViewer");
        java.lang.reflect.Method show = js.getClass().getDeclaredMethod("showHTML", String.class);
        show.setAccessible(true);
        show.invoke(js, "<html><p><b>9161234500</b><br>Оператор: ПАО \"МегаФон\"<br>Регион: Москва</p></html>");
        ShadowLooper.idleMainLooper();
        // Parsed from the page, the operator arrives already in its short form, unlike the legal
        // name the server gives in the first test.
        assertEquals("Мегафон", run(MnpProviderService.class).getStringExtra(Constants.PROVIDER));
        assertEquals(MSK, ((TextView) a.findViewById(R.id.resulttextView)).getText().toString());
        assertEquals(MSK, db().getCacheByPhone(79161234500L).getProvider());

        // With the server down, the next MnpService request fails.
        server.stop(0);
        a.clickMnp("+79031112233");
        ShadowLooper.idleMainLooper();
        run(MnpService.class);
        String shown = ((TextView) a.findViewById(R.id.resulttextView)).getText().toString();
        // The message argument puts the actual text into the failure report.
        assertTrue(shown, shown.startsWith("Ошибка сети"));
        // On a network error no MnpProviderService is started.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void backgroundDownloaderRechecksOldMobileNumbersAndCachesFoundOperator() throws Exception {
        // One day in milliseconds: 86,400,000.
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
        // Checked a day ago: fresh enough that no re-check is started for it.
        db().createOrUpdate(new Cache().setPhone(79031112233L).setProvider("x").setDate_mnp(now - day));
        // Checked 15 days ago: old, so it is re-checked.
        db().createOrUpdate(new Cache().setPhone(79161234567L).setProvider("x").setDate_mnp(now - 15 * day));
        // Fresh, old, a landline, the old number again, and an unknown number. Only the old and
        // the unknown mobile numbers lead to MnpService runs, and the duplicate adds none.
        Intent list = new Intent(app(), ReadPhonesFromFileService.class).putExtra(Constants.PHONES_MNP,
                new String[]{"+79031112233", "+79161234567", "+74951234567", "+79161234567", "+79161234500"});
        android.content.SharedPreferences p = app().getSharedPreferences(Constants.tag, Context.MODE_PRIVATE);
        // With background downloading off, reading the list starts nothing.
        p.edit().putBoolean(Constants.SETTINGS_BACKGROUND_DOWNLOADER, false).commit();
        app().startService(list);
        run(ReadPhonesFromFileService.class);
        assertNull(shadowOf(app()).getNextStartedService());

        p.edit().putBoolean(Constants.SETTINGS_BACKGROUND_DOWNLOADER, true).commit();
        app().startService(list);
        run(ReadPhonesFromFileService.class);
        // Re-checks start in list order: the old number first, then the unknown one.
        Intent old = run(MnpService.class);
        Intent unknown = run(MnpService.class);
        assertEquals("+79161234567", old.getStringExtra(Constants.PROVIDERNAME));
        // A background check carries no UI extra, unlike a typed lookup.
        assertFalse(old.hasExtra(Constants.UI));
        assertEquals("+79161234500", unknown.getStringExtra(Constants.PROVIDERNAME));
        assertEquals(Constants.PHONES_MNP_NOT_FOUND, lastBroadcast().getStringExtra(Constants.PROVIDER));

        run(MnpProviderService.class); // only the found operator is handed on
        assertNull(shadowOf(app()).getNextStartedService());
        Cache c = db().getCacheByPhone(79161234567L);
        assertEquals(MSK, c.getProvider());
        // The re-check replaced the 15-day-old date with a current one.
        assertTrue(c.getDate_mnp() > now - day);
        // After caching, MnpProviderService broadcasts the region-and-operator text.
        assertEquals(MSK, lastBroadcast().getStringExtra(Constants.PROVIDER));

        server.stop(0);
        // Restarting the same intent with the server down makes MnpService broadcast an ERROR
        // extra and start nothing.
        app().startService(old);
        run(MnpService.class);
        assertTrue(lastBroadcast().hasExtra(Constants.ERROR));
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
