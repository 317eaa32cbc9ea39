/*
 * Stores phone-related records in a local SQLite database with four tables: number-portability
 * lookups, spam reports, a per-number cache and a call history. A caller builds the adapter with a
 * Context and must call open() before any other method, since every query and write goes through
 * the mDb handle that open() sets. Public read methods run a private fetch query, turn each cursor
 * row into a model object with the matching cursorTo helper, close the cursor, and return null
 * after logging if anything throws. The nested helper creates or migrates the schema by running
 * the version-indexed scripts in DATABASE_CREATE.
 */
package valnorex.android.phonecodeslib.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valnorex.android.phonecodeslib.model.Cache;
import valnorex.android.phonecodeslib.model.History;
import valnorex.android.phonecodeslib.model.Mnp;
import valnorex.android.phonecodeslib.model.Spam;
import valnorex.android.phonecodeslib.utils.LogUtils;

/**
 * Reads only via the getXxxByPhone and findXxx methods; writes return SQLite's own result, so
 * callers must check it themselves.
 */
public class DbAdapter {
    private static final String DATABASE_NAME = "phone_codes";
    private static final String DATABASE_TABLE_MNP = "mnp";
    private static final String DATABASE_TABLE_SPAM = "spam";
    private static final String DATABASE_TABLE_CACHE = "cache";
    private static final String DATABASE_TABLE_HISTORY = "history";
    /**
     * Must match the number of entries in DATABASE_CREATE, because onCreate runs every entry and
     * the helper then records this version. Adding a schema step means appending one script and
     * raising this by one, so the upgrade loop reaches exactly the new entry.
     */
    private static final int DATABASE_VERSION = 5;


    private static final String MNP_ROWID = "_id";
    private static final String MNP_PHONE = "phone";
    private static final String MNP_PROVIDER = "provider";
    private static final String MNP_DATE_CREATE = "date_create";

    private static final String SPAM_ROWID = "_id";
    private static final String SPAM_PHONE = "phone";
    private static final String SPAM_TYPE = "type";
    private static final String SPAM_SENT = "sent";
    private static final String SPAM_NAME = "name";
    private static final String SPAM_DATE_CREATE = "date_create";


    private static final String CACHE_ROWID = "_id";
    private static final String CACHE_PHONE = "phone";
    private static final String CACHE_PROVIDER = "provider";
    private static final String CACHE_DATE_CACHE = "date_cache";
    private static final String CACHE_DATE_MNP = "date_mnp";
    private static final String CACHE_complaint = "complaint";
    private static final String CACHE_DATE_complaint = "date_complaint";


    private static final String HISTORY_ROWID = "_id";
    private static final String HISTORY_PHONE = "phone";
    private static final String HISTORY_LENGTH = "length";
    private static final String HISTORY_DATE_CREATE = "date_create";

    /**
     * Projections passed to query(); each cursorTo helper looks columns up by name, so order here
     * does not matter, but any column it reads must be listed.
     */
    private String[] MNP_COLUMNS = {MNP_ROWID, MNP_DATE_CREATE, MNP_PHONE, MNP_PROVIDER};
    private String[] SPAM_COLUMNS = {SPAM_ROWID, SPAM_DATE_CREATE, SPAM_PHONE, SPAM_TYPE, SPAM_SENT, SPAM_NAME};
    private String[] CACHE_COLUMNS = {CACHE_ROWID, CACHE_PHONE, CACHE_PROVIDER, CACHE_DATE_CACHE, CACHE_DATE_MNP, CACHE_complaint, CACHE_DATE_complaint};
    private String[] HISTORY_COLUMNS = {HISTORY_ROWID, HISTORY_PHONE, HISTORY_LENGTH, HISTORY_DATE_CREATE};


    // Indexed by schema version: onUpgrade runs the entries from oldVersion up to newVersion
    private static final String[] DATABASE_CREATE = {
            "create table "+DATABASE_TABLE_MNP+" (" + MNP_ROWID+ " integer primary key autoincrement, "
                    + MNP_PHONE+ " text not null, " + MNP_PROVIDER+ "  text not null, " + MNP_DATE_CREATE+ " NUMERIC not null);",
            "create table "+DATABASE_TABLE_SPAM+" (" + SPAM_ROWID+ " integer primary key autoincrement, "
                    + SPAM_PHONE+ " text not null, " + SPAM_TYPE+ "  integer not null," + SPAM_SENT+ "  integer not null, " + SPAM_DATE_CREATE+ " NUMERIC not null);",
            "create table "+DATABASE_TABLE_CACHE+" (" + CACHE_ROWID+ " integer primary key autoincrement, "
                    + CACHE_PHONE+ " integer not null, " + CACHE_PROVIDER+ "  text,"+CACHE_DATE_CACHE+ "  NUMERIC, " + CACHE_DATE_MNP+ " NUMERIC, "+ CACHE_complaint+ "  text," +
                            CACHE_DATE_complaint+ "  NUMERIC);",
            "ALTER TABLE "+DATABASE_TABLE_SPAM+" ADD COLUMN " + SPAM_NAME + " TEXT default '' ",
            "create table "+DATABASE_TABLE_HISTORY+" (" + HISTORY_ROWID+ " integer primary key autoincrement, "
                    + HISTORY_PHONE+ " text not null, " + HISTORY_LENGTH+ "  NUMERIC not null, " + HISTORY_DATE_CREATE+ " NUMERIC not null);",



    };
    private static final String[] DATABASE_DROP = {
            "DROP TABLE IF EXISTS "+DATABASE_TABLE_MNP+";",
            "DROP TABLE IF EXISTS "+DATABASE_TABLE_SPAM+";",
            "DROP TABLE IF EXISTS "+DATABASE_TABLE_CACHE+";"
    };

    /**
     * Kept so open() can build the helper later and so errors can be logged against it.
     */
    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    /**
     * Null until open() runs; every query and write dereferences it.
     */
    private SQLiteDatabase mDb;


    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * getWritableDatabase() is what makes the helper run onCreate or onUpgrade, so the schema is
     * ready once this returns. Returning this allows chaining, as in new DbAdapter(ctx).open().
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }


    /**
     * Closes the database opened by open(); it needs open() to have run first, since mDbHelper is
     * set only there.
     */
    public void close() {
        mDbHelper.close();
    }





    /**
     * Keeps the last row the cursor yields if several share the phone, and returns null both when
     * nothing matches and when the query throws.
     */
    public Mnp getMnpByPhone(String phone){
        try {
            Cursor cursor = fetchMnpById(phone);

            Mnp mnp = null;

            while (cursor.moveToNext()) {
                mnp = cursorToMnp(cursor);
            }

            cursor.close();

            return mnp;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }

    /**
     * The return value means two things: for a cache with id > 0 it is the count of rows updated
     * by _id (0 if that id is gone), otherwise it is the new row id from insertOrThrow, which
     * throws SQLException instead of returning -1.
     */
    public long createOrUpdate(Cache cache) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(CACHE_PHONE, cache.getPhone());
        initialValues.put(CACHE_PROVIDER, cache.getProvider());
        initialValues.put(CACHE_DATE_CACHE, cache.getDate_cache());
        initialValues.put(CACHE_DATE_MNP, cache.getDate_mnp());
        initialValues.put(CACHE_complaint, cache.getComplaint());
        initialValues.put(CACHE_DATE_complaint, cache.getDate_complaint());

        if(cache.getId()>0){
            return this.mDb.update(DATABASE_TABLE_CACHE, initialValues, CACHE_ROWID+" = ? ", new String[]{String.valueOf(cache.getId())});
        }else {
            return this.mDb.insertOrThrow(DATABASE_TABLE_CACHE, null, initialValues);
        }
    }


    /**
     * The phone column is declared integer, so the Long is turned into a string only for binding;
     * as with the other lookups, the last matching row wins and null means none or failure.
     */
    public Cache getCacheByPhone(Long phone){
        try {
            Cursor cursor = fetchCacheById(String.valueOf(phone));

            Cache cache = null;

            while (cursor.moveToNext()) {
                cache = cursorToCache(cursor);
            }

            cursor.close();

            return cache;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetCacheByPhone", e+"");
        }
        return null;
    }


    /**
     * Strictly earlier: with date_cache_low = 1000 a row with date_cache 999 is returned and one
     * with 1000 is not. Returns an empty list when nothing matches, null on error.
     */
    public List<Cache> findCacheEarlyThan(long date_cache_low){
        List<Cache> caches = new ArrayList<>();
        try {
            Cursor cursor = fetchCacheEarlyThan(date_cache_low);

            while (cursor.moveToNext()) {
                caches.add(cursorToCache(cursor));
            }

            cursor.close();

            return caches;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }

    /**
     * Same strict bound as findCacheEarlyThan, applied to date_create; the result is in no set
     * order.
     */
    public List<History> findHistoryEarlyThan(long date_create_low){
        List<History> values = new ArrayList<>();
        try {
            Cursor cursor = fetchHistoryEarlyThan(date_create_low);

            while (cursor.moveToNext()) {
                values.add(cursorToHistory(cursor));
            }

            cursor.close();

            return values;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }

    /**
     * date_create is the current time in epoch milliseconds; insert() reports failure as -1 rather
     * than throwing.
     */
    public long createHistory(String phone, long length) {


        ContentValues initialValues = new ContentValues();
        initialValues.put(HISTORY_PHONE, phone);
        initialValues.put(HISTORY_LENGTH, length);
        initialValues.put(HISTORY_DATE_CREATE, (new Date()).getTime());

        return this.mDb.insert(DATABASE_TABLE_HISTORY, null, initialValues);

    }


    /**
     * New reports always start with sent = 0, which is what places them in findSpamNotSent until
     * updateSpam changes it.
     */
    public long createSpam(String phone, int type, String name) {


        ContentValues initialValues = new ContentValues();
        initialValues.put(SPAM_PHONE, phone);
        initialValues.put(SPAM_TYPE, type);
        initialValues.put(SPAM_SENT, 0);
        initialValues.put(SPAM_DATE_CREATE, (new Date()).getTime());
        initialValues.put(SPAM_NAME, name);

        return this.mDb.insert(DATABASE_TABLE_SPAM, null, initialValues);

    }

    /**
     * Matches by phone, so every spam row with that number is changed; the result is the number of
     * rows updated, 0 if the phone is unknown.
     */
    public long updateSpam(String phone, int type,  String name, int sent) {


        ContentValues initialValues = new ContentValues();
        initialValues.put(SPAM_TYPE, type);
        initialValues.put(SPAM_SENT, sent);
        initialValues.put(SPAM_NAME, name);

        return this.mDb.update(DATABASE_TABLE_SPAM, initialValues, SPAM_PHONE+" = ? ", new String[] {phone});

    }

    /**
     * Returns the last matching row the cursor yields, or null when none matches or the query
     * throws.
     */
    public Spam getSpamByPhone(String phone){
        try {
            Cursor cursor = fetchSpamById(phone);

            Spam spam = null;

            while (cursor.moveToNext()) {
                spam = cursorToSpam(cursor);
            }

            cursor.close();

            return spam;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }

    /**
     * Lists the rows still marked sent = 0; empty list when there are none, null on error.
     */
    public List<Spam> findSpamNotSent(){
        List<Spam> spams = new ArrayList<>();
        try {
            Cursor cursor = fetchSpamNotSent();

            while (cursor.moveToNext()) {
                spams.add(cursorToSpam(cursor));
            }

            cursor.close();

            return spams;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }




    /**
     * Newest first, as fetchHistory orders by date_create descending.
     */
    public List<History> findHistory(){
        List<History> values = new ArrayList<>();
        try {
            Cursor cursor = fetchHistory();

            while (cursor.moveToNext()) {
                values.add(cursorToHistory(cursor));
            }

            cursor.close();

            return values;
        } catch (Exception e) {
            LogUtils.logPage(mCtx, this.getClass(), "error", "errorGetMnpByPhone", e+"");
        }
        return null;
    }


    /**
     * Values are bound through ? arguments, so the phone text never becomes part of the SQL.
     */
    private Cursor fetchCacheById(String phone) {
        return this.mDb.query(DATABASE_TABLE_CACHE, CACHE_COLUMNS, CACHE_PHONE+" = ? ", new String[]{phone}, null, null, null);
    }
    private Cursor fetchMnpById(String phone) {
        return this.mDb.query(DATABASE_TABLE_MNP, MNP_COLUMNS, MNP_PHONE+" = ? ", new String[]{phone}, null, null, null);
    }
    private Cursor fetchSpamById(String phone) {
        return this.mDb.query(DATABASE_TABLE_SPAM, SPAM_COLUMNS, SPAM_PHONE+" = ? ", new String[]{phone}, null, null, null);
    }

    private Cursor fetchSpamNotSent() {
        // The filter is a literal, so no selection arguments are passed.
        return this.mDb.query(DATABASE_TABLE_SPAM, SPAM_COLUMNS, SPAM_SENT+" = 0 ", null, null, null, null);
    }

    private Cursor fetchHistory() {
        return this.mDb.query(DATABASE_TABLE_HISTORY, HISTORY_COLUMNS, null, null, null, null, HISTORY_DATE_CREATE+" desc");
    }

    private Cursor fetchCacheEarlyThan(long date_cache_low) {
        // The bound is passed as a string, but date_cache has NUMERIC affinity, so SQLite converts
        // the argument and compares numerically; rows whose date_cache is NULL never satisfy the
        // comparison.
        return this.mDb.query(DATABASE_TABLE_CACHE, CACHE_COLUMNS, CACHE_DATE_CACHE+" < ? ", new String[]{String.valueOf(date_cache_low)}, null, null, null);
    }

    private Cursor fetchHistoryEarlyThan(long date_create_low) {
        return this.mDb.query(DATABASE_TABLE_HISTORY, HISTORY_COLUMNS, HISTORY_DATE_CREATE+" < ? ", new String[]{String.valueOf(date_create_low)}, null, null, null);
    }


    @Deprecated
    public int eraseMnp() {
        // A null where clause with an empty argument array deletes every mnp row and returns how
        // many were removed.
        return mDb.delete(DATABASE_TABLE_MNP, null, new String[]{});
    }
    public int eraseCache() {
        // Deletes every cache row; the returned count is the number of rows removed.
        return mDb.delete(DATABASE_TABLE_CACHE, null, null);
    }
    /**
     * Deletes by primary key, so at most one row; returns 0 if the id does not exist.
     */
    public int eraseCache(long id) {
        return mDb.delete(DATABASE_TABLE_CACHE, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes one history row by primary key and returns 1 or 0.
     */
    public int eraseHistory(long id) {
        return mDb.delete(DATABASE_TABLE_HISTORY, "_id = ?", new String[]{String.valueOf(id)});
    }

    private Mnp cursorToMnp(Cursor cursor) {
        Mnp mnp = new Mnp();

        mnp.setId(cursor.getLong(cursor.getColumnIndex(MNP_ROWID)));
        mnp.setDate(cursor.getLong(cursor.getColumnIndex(MNP_DATE_CREATE)));
        mnp.setPhone(cursor.getString(cursor.getColumnIndex(MNP_PHONE)));
        mnp.setProvider(cursor.getString(cursor.getColumnIndex(MNP_PROVIDER)));

        return mnp;
    }
    private Cache cursorToCache(Cursor cursor) {
        Cache cache = new Cache();

        cache.setId(cursor.getLong(cursor.getColumnIndex(CACHE_ROWID)));
        cache.setPhone(cursor.getLong(cursor.getColumnIndex(CACHE_PHONE)));
        cache.setProvider(cursor.getString(cursor.getColumnIndex(CACHE_PROVIDER)));
        cache.setDate_cache(cursor.getLong(cursor.getColumnIndex(CACHE_DATE_CACHE)));
        cache.setDate_mnp(cursor.getLong(cursor.getColumnIndex(CACHE_DATE_MNP)));
        cache.setComplaint(cursor.getString(cursor.getColumnIndex(CACHE_complaint)));
        cache.setDate_complaint(cursor.getLong(cursor.getColumnIndex(CACHE_DATE_complaint)));

        return cache;
    }

    /**
     * The length column is read with getInt, so the value comes back as an int.
     */
    private History cursorToHistory(Cursor cursor) {
        History value = new History();

        value.setId(cursor.getLong(cursor.getColumnIndex(HISTORY_ROWID)));
        value.setDate(cursor.getLong(cursor.getColumnIndex(HISTORY_DATE_CREATE)));
        value.setPhone(cursor.getString(cursor.getColumnIndex(HISTORY_PHONE)));
        value.setLength(cursor.getInt(cursor.getColumnIndex(HISTORY_LENGTH)));
        return value;
    }


    /**
     * name was added by the ALTER TABLE step with default '', so rows created before that step
     * read back as an empty string.
     */
    private Spam cursorToSpam(Cursor cursor) {
        Spam spam = new Spam();

        spam.setId(cursor.getLong(cursor.getColumnIndex(SPAM_ROWID)));
        spam.setDate(cursor.getLong(cursor.getColumnIndex(SPAM_DATE_CREATE)));
        spam.setPhone(cursor.getString(cursor.getColumnIndex(SPAM_PHONE)));
        spam.setType(cursor.getInt(cursor.getColumnIndex(SPAM_TYPE)));
        spam.setSent(cursor.getInt(cursor.getColumnIndex(SPAM_SENT)));
        spam.setName(cursor.getString(cursor.getColumnIndex(SPAM_NAME)));

        return spam;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Passing DATABASE_VERSION makes the base class compare it to the version stored in the
         * file and choose onCreate or onUpgrade.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Called only when the database file does not exist yet; running every script in order
         * builds the latest schema directly, including the spam name column and the history table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(DATABASE_NAME, "Create database");
            for(String sql: DATABASE_CREATE){
                db.execSQL(sql);
            }

        }

        /**
         * Runs the scripts at indexes oldVersion to newVersion - 1, keeping existing rows. From
         * version 3 to 5, for example, it runs index 3 (add spam.name) and index 4 (create
         * history); from 4 to 5 it runs only index 4.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(DATABASE_NAME, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            for(int i = oldVersion; i<newVersion; i++){
                db.execSQL(DATABASE_CREATE[i]);
            }
        }
    }
}
