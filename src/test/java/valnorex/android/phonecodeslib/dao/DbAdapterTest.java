/*
 * Rebuilds the app database file as a fresh install and then as each older schema, opens DbAdapter
 * on it, and checks that the cache, spam and history calls behave the same every time. It then
 * checks that the file reaches version 5 and still has the mnp table. A second test checks that
 * LogUtils.logPage writes an event line under the analytics log tag.
 */
package valnorex.android.phonecodeslib.dao;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.History;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.utils.LogUtils;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
    /** The schema of versions 1..5, as DbAdapter creates it. */
    static final String[] CREATE = {
            "create table mnp (_id integer primary key autoincrement, phone text not null, provider  text not null, date_create NUMERIC not null);",
            "create table spam (_id integer primary key autoincrement, phone text not null, type  integer not null,sent  integer not null, date_create NUMERIC not null);",
            "create table cache (_id integer primary key autoincrement, phone integer not null, provider  text,date_cache  NUMERIC, date_mnp NUMERIC, complaint  text,date_complaint  NUMERIC);",
            "ALTER TABLE spam ADD COLUMN name TEXT default '' ",
            "create table history (_id integer primary key autoincrement, phone text not null, length  NUMERIC not null, date_create NUMERIC not null);"};

    @Test
    public void freshInstallAndUpgradeFromEachVersionKeepCacheSpamAndHistoryWorking() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ((PhoneCodesApplication) c).getDbAdapter().close();
        // k = 0 is a fresh install; k = 1..4 start from a version-k file, which opening must bring
        // up to version 5.
        for (int k = 0; k < 5; k++) {
            String v = "from version " + k;
            c.deleteDatabase("phone_codes");
            if (k > 0) {
                SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("phone_codes"), null);
                for (int i = 0; i < k; i++) old.execSQL(CREATE[i]);
                // Stores k as the file's user_version, the number the adapter's open compares with
                // 5.
                old.setVersion(k);
                old.close();
            }
            DbAdapter db = new DbAdapter(c).open();

            // Inserting returns the new row id; an update returns the number of rows changed, 1 on
            // the next line.
            long id = db.createOrUpdate(new Cache().setPhone(79161234567L).setProvider("A").setDate_cache(100));
            assertEquals(v, "A", db.getCacheByPhone(79161234567L).getProvider());
            assertEquals(1, db.createOrUpdate(db.getCacheByPhone(79161234567L).setProvider("B").setDate_mnp(7).setComplaint("1:2")));
            Cache cache = db.getCacheByPhone(79161234567L);
            assertEquals(id, cache.getId());
            assertEquals("B 7 1:2", cache.getProvider() + " " + cache.getDate_mnp() + " " + cache.getComplaint());
            assertNull(db.getCacheByPhone(79031112233L));
            db.createOrUpdate(new Cache().setPhone(79031112233L).setDate_cache(200));
            // The comparison is strict: a date of 200 is not earlier than 200 but is earlier than
            // 201.
            assertEquals(1, db.findCacheEarlyThan(200).size());
            assertEquals(2, db.findCacheEarlyThan(201).size());

            assertTrue(v, db.createSpam("+79161234567", 2, "Иван") > 0);
            Spam spam = db.getSpamByPhone("+79161234567");
            assertEquals("2 Иван 0", spam.getType() + " " + spam.getName() + " " + spam.getSent());
            assertEquals(1, db.findSpamNotSent().size());
            // Returns the number of rows changed.
            assertEquals(1, db.updateSpam("+79161234567", 5, "Пётр", 1));
            spam = db.getSpamByPhone("+79161234567");
            assertEquals("5 Пётр 1", spam.getType() + " " + spam.getName() + " " + spam.getSent());
            assertTrue(db.findSpamNotSent().isEmpty());

            assertTrue(v, db.createHistory("+79161234567", 30) > 0);
            // Makes the second history row's date later, so findHistory lists it first.
            Thread.sleep(5);
            db.createHistory("+79031112233", 60);
            List<History> history = db.findHistory();
            assertEquals("+79031112233 60", history.get(0).getPhone() + " " + history.get(0).getLength());
            // Strictly earlier than the newest row's date, so only the first row is returned.
            List<History> early = db.findHistoryEarlyThan(history.get(0).getDate());
            assertEquals(1, early.size());
            assertEquals("+79161234567", early.get(0).getPhone());
            db.close();

            SQLiteDatabase file = SQLiteDatabase.openDatabase(c.getDatabasePath("phone_codes").getPath(), null, 0);
            assertEquals(5, file.getVersion());
            // Fails if the mnp table or one of these columns is missing.
            file.rawQuery("select phone, provider, date_create from mnp", null).close();
            file.close();
        }
    }

    @Test
    public void logPageReachesTheAnalyticsStandIn() {
        // The log line must name the event, then hold the category and the value among its
        // parameters.
        LogUtils.logPage(RuntimeEnvironment.getApplication(), getClass(), LogUtils.CATEGORY_CLICK, "click_more", "row 3");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event, event.startsWith("event click_more {"));
        assertTrue(event, event.contains("item_category2=click") && event.contains("value=row 3"));
    }
}
