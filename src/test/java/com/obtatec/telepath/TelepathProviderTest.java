/*
 * Exercises the app's content provider through ContentResolver. For each writable table it runs
 * insert, getType for table and item URIs, update by id and by selection, query and delete, and
 * checks that the reply table and unknown URIs refuse what they do not support. It checks the
 * shipped area table and its parent join. It also rebuilds the database file as each older schema
 * version, by dropping from today's schema the columns listed in ADDED, and confirms that
 * TelepathDatabaseHelper upgrades it to today's columns in the same order while keeping the old
 * rows.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 12: the local store through its content URIs, and upgrades of older databases.
 */
@RunWith(RobolectricTestRunner.class)
public class TelepathProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * A lambda target with no return value and no checked exception, so refused can take resolver
     * calls of any return type as plain statements.
     */
    private interface Call {
        void run();
    }

    /**
     * Passes only when the call throws IllegalArgumentException or UnsupportedOperationException.
     * A normal return fails the test with "accepted", and any other exception propagates and fails
     * it as well.
     */
    private static void refused(Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            // refused as the provider does
        }
    }

    @Test
    public void eachTableAndItemUriAnswersAndUnknownOnesAreRefused() {
        Uri[] tables = { Telepath.CUSTOMER_INFO_CONTENT_URI, Telepath.FEEDBACK_INFO_CONTENT_URI,
                Telepath.SALEMAN_INFO_CONTENT_URI };
        String[] types = { "customer_info", "feedback_info", "saleman_info" };
        // Each pass ends with the table empty, so one table's rows cannot affect the checks on the
        // next.
        for (int i = 0; i < tables.length; i++) {
            ContentValues values = new ContentValues();
            values.put("account_id", "a1");
            // The returned URI ends with the new row id; rebuilding byId from the table URI and
            // that id checks that item URIs of this form are answered.
            Uri item = mResolver.insert(tables[i], values);
            long id = ContentUris.parseId(item);
            Uri byId = ContentUris.withAppendedId(tables[i], id);
            assertEquals("vnd.android.cursor.dir/" + types[i], mResolver.getType(tables[i]));
            assertEquals("vnd.android.cursor.item/" + types[i], mResolver.getType(byId));
            assertEquals(1, Host.count(byId, null));

            values.put("account_id", "a2");
            // An update through the item URI with no selection must touch exactly the one row; the
            // following update through the table URI selects a2, so its count of 1 also proves
            // that the first update was stored.
            assertEquals(1, mResolver.update(byId, values, null, null));
            values.put("account_id", "a3");
            assertEquals(1, mResolver.update(tables[i], values, "account_id=?", new String[] { "a2" }));
            try (Cursor c = mResolver.query(tables[i], new String[] { "account_id" }, "_id=?",
                    new String[] { String.valueOf(id) }, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("a3", c.getString(0));
            }
            // The item URI still honours the extra selection: "other" matches nothing, so nothing
            // is deleted, and the next delete without a selection removes the row.
            assertEquals(0, mResolver.delete(byId, "account_id=?", new String[] { "other" }));
            assertEquals(1, mResolver.delete(byId, null, null));
            // A row is inserted again with account_id a3 so that a delete by selection through the
            // table URI can be checked; afterwards the table must be empty.
            mResolver.insert(tables[i], values);
            assertEquals(1, mResolver.delete(tables[i], "account_id=?", new String[] { "a3" }));
            assertEquals(0, Host.count(tables[i], null));
        }

        // The reply table accepts insert, table counts, getType for an item and delete by
        // selection, but item queries and every update must be refused.
        ContentValues reply = new ContentValues();
        reply.put("global_id", 9);
        reply.put("content", "回复");
        mResolver.insert(Telepath.REPLY_INFO_CONTENT_URI, reply);
        assertEquals(1, Host.count(Telepath.REPLY_INFO_CONTENT_URI, null));
        assertEquals("vnd.android.cursor.item/reply_info",
                mResolver.getType(ContentUris.withAppendedId(Telepath.REPLY_INFO_CONTENT_URI, 1)));
        refused(() -> mResolver.query(ContentUris.withAppendedId(Telepath.REPLY_INFO_CONTENT_URI, 1), null, null, null, null));
        refused(() -> mResolver.update(Telepath.REPLY_INFO_CONTENT_URI, reply, null, null));
        assertEquals(1, mResolver.delete(Telepath.REPLY_INFO_CONTENT_URI, "global_id=9", null));

        // A path the provider does not know: getType, query and delete on it must all be refused,
        // and the area table accepts no update.
        Uri unknown = Uri.parse("content://com.obtatec.telepath/nothing");
        refused(() -> mResolver.getType(unknown));
        refused(() -> mResolver.query(unknown, null, null, null, null));
        refused(() -> mResolver.delete(unknown, null, null));
        refused(() -> mResolver.update(Telepath.AREACODE_CONTENT_URI, reply, null, null));
    }

    @Test
    public void theAreaTableIsShippedAndJoinsEachAreaToItsParent() {
        assertEquals("vnd.android.cursor.dir/areacode", mResolver.getType(Telepath.AREACODE_CONTENT_URI));
        // The area rows ship with the app and are not inserted by the test; rows with pid -1 are
        // the top level, and four are expected.
        try (Cursor c = mResolver.query(Telepath.AREACODE_CONTENT_URI, null, "pid=?", new String[] { "-1" }, null)) {
            assertEquals(4, c.getCount());
        }
        // The parent URI takes an area code as its last segment and answers one joined row: the
        // parent's code and name in columns 0 and 1, the area's own code and name in 2 and 3. For
        // 440305 the expected parent is 440300.
        Uri parent = Uri.withAppendedPath(Telepath.PARENT_AREACODE_CONTENT_URI, "440305");
        assertEquals("vnd.android.cursor.item/pareacode", mResolver.getType(parent));
        try (Cursor c = mResolver.query(parent, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(440300, c.getInt(0));
            assertEquals("深圳市", c.getString(1));
            assertEquals(440305, c.getInt(2));
            assertEquals("南山区", c.getString(3));
        }
        // For 440000 the join must yield no row.
        assertEquals(0, Host.count(Uri.withAppendedPath(Telepath.PARENT_AREACODE_CONTENT_URI, "440000"), null));
    }

    /** The columns that onUpgrade adds, with the version that brought them. */
    private static final Object[][] ADDED = {
            { "customer_info", "age_type", 2 }, { "feedback_info", "thumb_path", 3 },
            { "customer_info", "buy_reasons_else", 4 }, { "feedback_info", "send_log", 5 },
            { "feedback_info", "reply_version", 6 }, { "feedback_info", "reply_count", 7 },
            { "feedback_info", "have_read", 7 }, { "feedback_info", "new_reply_version", 7 },
            { "reply_info", "reply_time", 7 } };

    /** The table's columns in table order, which the INDEX_ constants read by. */
    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void databasesOfVersionsOneToSixAreUpgradedWithTheirRowsKept() {
        // Today's schema is read from a freshly created database first and serves as the expected
        // result of every upgrade below.
        TelepathDatabaseHelper current = new TelepathDatabaseHelper(mContext);
        SQLiteDatabase db = current.getWritableDatabase();
        String[] tables = { "customer_info", "feedback_info", "saleman_info", "areacode", "reply_info" };
        List<List<String>> expected = new ArrayList<List<String>>();
        for (String table : tables) {
            expected.add(columns(db, table));
        }
        // Closed so the file can be opened directly with SQLiteDatabase and rewritten as an older
        // version.
        current.close();
        File file = mContext.getDatabasePath("telepath.db");

        // Covers versions 1 up to DATABASE_VERSION - 1. Each pass reuses the same file, which the
        // previous pass left at the current version, so the columns to drop are always counted
        // from today's schema.
        for (int version = 1; version < TelepathDatabaseHelper.DATABASE_VERSION; version++) {
            // that version's schema: today's, less what came later
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            for (Object[] added : ADDED) {
                // Drops every column added after this version. For version 3, age_type (2) and
                // thumb_path (3) stay, and buy_reasons_else (4) and everything later are dropped.
                // Below version 5 the reply_info columns are skipped, because the whole table is
                // dropped next.
                if ((Integer) added[2] > version && !(version < 5 && "reply_info".equals(added[0]))) {
                    db.execSQL("ALTER TABLE " + added[0] + " DROP COLUMN " + added[1]);
                }
            }
            // Below version 5 the schema has no reply_info table at all.
            if (version < 5) {
                db.execSQL("DROP TABLE reply_info");
            }
            // One row in each older table, so the upgrade can be checked for keeping existing
            // data.
            db.execSQL("INSERT INTO customer_info (account_id, name) VALUES (?, ?)", new Object[] { "v" + version, "old" });
            db.execSQL("INSERT INTO feedback_info (account_id, content) VALUES (?, ?)", new Object[] { "v" + version, "old" });
            // setVersion writes the user_version that SQLiteOpenHelper compares with
            // DATABASE_VERSION, so the next open runs onUpgrade with this version as the old one.
            db.setVersion(version);
            db.close();

            // Opening through the helper is what triggers the upgrade from the stored version.
            TelepathDatabaseHelper helper = new TelepathDatabaseHelper(mContext);
            db = helper.getWritableDatabase();
            for (int i = 0; i < tables.length; i++) {
                assertEquals("from version " + version, expected.get(i), columns(db, tables[i]));
            }
            // The query names two columns added at version 7, so it fails unless the upgrade added
            // them; moveToFirst shows the old feedback row survived.
            try (Cursor c = db.rawQuery("SELECT reply_count, have_read FROM feedback_info WHERE account_id=?",
                    new String[] { "v" + version })) {
                assertTrue(c.moveToFirst());
                assertEquals(0, c.getInt(0));
            }
            // The old customer row must come through the upgrade with its value unchanged.
            try (Cursor c = db.rawQuery("SELECT name FROM customer_info WHERE account_id=?",
                    new String[] { "v" + version })) {
                assertTrue(c.moveToFirst());
                assertEquals("old", c.getString(0));
            }
            // Closed so that the next pass can open the file directly again.
            helper.close();
        }
    }
}
