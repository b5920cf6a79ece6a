/*
 * A content provider over the local SQLite database opened through TelepathDatabaseHelper, serving
 * customer, feedback, saleman, reply and area-code tables under one authority. Every entry point
 * matches the incoming URI against the shared static UriMatcher and picks a table from the match
 * code; the "/#" forms limit work to one row whose _id is the URI's second path segment. Each
 * method accepts only its own set of match codes and throws for any other. Queries attach the
 * request URI to the returned cursor for change notification, and every write calls notifyChange
 * afterwards so those cursors' observers hear about it.
 */
package com.obtatec.telepath;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class TelepathProvider extends ContentProvider {
    private final static String TAG = "TelepathProvider";

    /* matcher type constants */
    private static final int CUSTOMER_INFOS = 1;
    private static final int CUSTOMER_INFO_ID = 2;
    private static final int FEEDBACK_INFOS = 3;
    private static final int FEEDBACK_INFO_ID = 4;
    private static final int SALEMAN_INFOS = 5;
    private static final int SALEMAN_INFO_ID = 6;
    private static final int AREACODES = 7;
    private static final int PAREACODE_ID = 8;

    private static final int REPLY_INFOS = 9;
    private static final int REPLY_INFO_ID = 10;

    private static final String INFOID = "infoid/";

    /**
     * Public path prefix: a client appends a numeric area-code id to fetch that code together with
     * its parent in one row.
     */
    public static final String GETPAREACODE = "getparentareacode";

    private static final String AUTHORITY = "com.obtatec.telepath";
    private static final String ACCOUNT = "account";

    /**
     * Paths not registered below match as NO_MATCH and reach the default branches, which throw.
     * "#" accepts only a numeric segment, so customer_info/abc matches nothing.
     */
    private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URL_MATCHER.addURI(AUTHORITY, "customer_info", CUSTOMER_INFOS);
        URL_MATCHER.addURI(AUTHORITY, "customer_info/#", CUSTOMER_INFO_ID);
        URL_MATCHER.addURI(AUTHORITY, "feedback_info", FEEDBACK_INFOS);
        URL_MATCHER.addURI(AUTHORITY, "feedback_info/#", FEEDBACK_INFO_ID);
        URL_MATCHER.addURI(AUTHORITY, "saleman_info", SALEMAN_INFOS);
        URL_MATCHER.addURI(AUTHORITY, "saleman_info/#", SALEMAN_INFO_ID);
        URL_MATCHER.addURI(AUTHORITY, "areacode", AREACODES);
        URL_MATCHER.addURI(AUTHORITY, "reply_info/#", REPLY_INFO_ID);
        URL_MATCHER.addURI(AUTHORITY, "reply_info", REPLY_INFOS);
        URL_MATCHER.addURI(AUTHORITY, GETPAREACODE + "/#", PAREACODE_ID);
    }
    /**
     * Created once in onCreate; every operation asks it for a readable or writable database
     * instead of holding one open.
     */
    private TelepathDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // No database is opened here; the first getReadableDatabase or getWritableDatabase call
        // opens or creates it.
        mOpenHelper = new TelepathDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri url) {
        String type = null;
        // Collection URIs map to cursor.dir types and single-row URIs to cursor.item types of the
        // same table name.
        int match = URL_MATCHER.match(url);
        switch (match) {
        case CUSTOMER_INFOS:
            type = "vnd.android.cursor.dir/customer_info";
            break;
        case CUSTOMER_INFO_ID:
            type = "vnd.android.cursor.item/customer_info";
            break;
        case FEEDBACK_INFOS:
            type = "vnd.android.cursor.dir/feedback_info";
            break;
        case FEEDBACK_INFO_ID:
            type = "vnd.android.cursor.item/feedback_info";
            break;
        case SALEMAN_INFOS:
            type = "vnd.android.cursor.dir/saleman_info";
            break;
        case SALEMAN_INFO_ID:
            type = "vnd.android.cursor.item/saleman_info";
            break;
        case AREACODES:
            type = "vnd.android.cursor.dir/areacode";
            break;
        case PAREACODE_ID:
            type = "vnd.android.cursor.item/pareacode";
            break;
        case REPLY_INFOS:
            type = "vnd.android.cursor.dir/reply_info";
            break;
        case REPLY_INFO_ID:
            type = "vnd.android.cursor.item/reply_info";
            break;
        default:
            throw new IllegalArgumentException("Unknown URL");
        }

        return type;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
            String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Fetched before matching, so the database is opened even when the URI turns out unknown
        // and the method throws.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        int match = URL_MATCHER.match(url);
        // Generate the body of the query.
        switch (match) {
        case CUSTOMER_INFOS:
            qb.setTables("customer_info");
            break;
        case CUSTOMER_INFO_ID:
            qb.setTables("customer_info");
            qb.appendWhere("_id=");
            qb.appendWhere(url.getPathSegments().get(1));
            break;
        case FEEDBACK_INFOS:
            qb.setTables("feedback_info");
            break;
        case FEEDBACK_INFO_ID:
            qb.setTables("feedback_info");
            qb.appendWhere("_id=");
            qb.appendWhere(url.getPathSegments().get(1));
            break;
        case SALEMAN_INFOS:
            qb.setTables("saleman_info");
            break;
        case SALEMAN_INFO_ID:
            qb.setTables("saleman_info");
            qb.appendWhere("_id=");
            qb.appendWhere(url.getPathSegments().get(1));
            break;
        case AREACODES:
            qb.setTables("areacode");
            break;
        case REPLY_INFOS:
            qb.setTables("reply_info");
            break;
        case PAREACODE_ID:
            // Join the area code with its parent area code.
            String where = "a2.pid=a1.id and a2.id=" + url.getPathSegments().get(1);
            Cursor cursor = db
                    .query("areacode a1, areacode a2",
                            new String[] {
                                    "a1.id",
                                    "a1.name",
                                    "a2.id",
                                    "a2.name" }, where,
                            null, null, null, null);
            // Returns early, so this cursor gets no notification URI, unlike the builder path
            // below.
            return cursor;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Do the query.
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs,
                null /* groupBy */, null /* having */, sort);

        // A null cursor is only logged and handed back to the caller as null.
        if (ret == null) {
            Log.v(TAG, "Alarms.query: failed");
        } else {
            // Registers the request URI so a later notifyChange on it, as the write methods send,
            // reaches observers of this cursor.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = 0;

        int match = URL_MATCHER.match(url);
        long rowId;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
        case CUSTOMER_INFOS:
            count = db.update("customer_info", values, where, whereArgs);
            break;
        case FEEDBACK_INFOS:
            count = db.update("feedback_info", values, where, whereArgs);
            break;
        case SALEMAN_INFOS:
            count = db.update("saleman_info", values, where, whereArgs);
            break;
        case SALEMAN_INFO_ID: {
            String idStr = url.getPathSegments().get(1);
            // The matcher guarantees digits only, but a digit string beyond the long range makes
            // parseLong throw NumberFormatException. Single-row updates match on the id alone; the
            // caller's where and whereArgs are not passed on.
            rowId = Long.parseLong(idStr);
            count = db.update("saleman_info", values, "_id=" + rowId,
                    null);
            break;
        }
        case FEEDBACK_INFO_ID: {
            String idStr = url.getPathSegments().get(1);
            rowId = Long.parseLong(idStr);
            count = db.update("feedback_info", values, "_id=" + rowId,
                    null);
            break;
        }
        case CUSTOMER_INFO_ID: {
            String idStr = url.getPathSegments().get(1);
            rowId = Long.parseLong(idStr);
            count = db.update("customer_info", values, "_id=" + rowId,
                    null);
            break;
        }
        default:
            throw new UnsupportedOperationException("Cannot update URL: " + url);
        }
        // Sent even when count is 0, using the URI exactly as the caller gave it.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        long rowId = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (URL_MATCHER.match(url)) {
        case CUSTOMER_INFOS:
            // With a null nullColumnHack, empty ContentValues cannot form an INSERT, so db.insert
            // returns -1 and the check below throws.
            rowId = db.insert("customer_info", null, initialValues);
            break;
        case FEEDBACK_INFOS:
            rowId = db.insert("feedback_info", null, initialValues);
            break;
        case SALEMAN_INFOS:
            rowId = db.insert("saleman_info", null, initialValues);
            break;
        case REPLY_INFOS:
            rowId = db.insert("reply_info", null, initialValues);
            break;
        default:
            throw new UnsupportedOperationException("Cannot insert URL: " + url);
        }
        // SQLiteDatabase.insert returns -1 on failure, turned here into an SQLException instead of
        // a URI.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row");
        }

        // The new row's id is appended to the collection URI; observers of that row URI are
        // notified and the caller gets it back.
        Uri newUrl = Uri.withAppendedPath(url, "/" + rowId);
        Log.v(TAG, "newUrl path:  " + newUrl.getPath());
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URL_MATCHER.match(url)) {
        case CUSTOMER_INFOS:
            count = db.delete("customer_info", where, whereArgs);
            break;
        case CUSTOMER_INFO_ID:
            String segment = url.getPathSegments().get(1);
            // Single-row deletes keep the caller's filter but always add the id. For
            // customer_info/7 with where "name=?" the clause becomes "_id=7 AND (name=?)";
            // whereArgs still bind to the caller's placeholders, and the parentheses stop an OR in
            // the caller's text from widening the match past row 7.
            if (TextUtils.isEmpty(where)) {
                where = "_id=" + segment;
            } else {
                where = "_id=" + segment + " AND (" + where + ")";
            }
            count = db.delete("customer_info", where, whereArgs);
            break;
        case FEEDBACK_INFOS:
            count = db.delete("feedback_info", where, whereArgs);
            break;
        case FEEDBACK_INFO_ID:
            segment = url.getPathSegments().get(1);
            if (TextUtils.isEmpty(where)) {
                where = "_id=" + segment;
            } else {
                where = "_id=" + segment + " AND (" + where + ")";
            }
            count = db.delete("feedback_info", where, whereArgs);
            break;
        case SALEMAN_INFOS:
            count = db.delete("saleman_info", where, whereArgs);
            break;
        case SALEMAN_INFO_ID:
            segment = url.getPathSegments().get(1);
            if (TextUtils.isEmpty(where)) {
                where = "_id=" + segment;
            } else {
                where = "_id=" + segment + " AND (" + where + ")";
            }
            count = db.delete("saleman_info", where, whereArgs);
            break;

        case REPLY_INFOS:
            count = db.delete("reply_info", where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot delete from URL: " + url);
        }

        // Notifies the request URI whether or not any row was removed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

}
