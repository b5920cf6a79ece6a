/*
 * Creates and migrates the local SQLite database telepath.db, which holds customer records,
 * feedback with reply counters, the salesperson profile, an area code table and feedback replies.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. onCreate writes the full current schema, while onUpgrade adds the
 * pieces each older version lacks. Tables and DataColumns supply the names used by both paths. The
 * INDEX_ constants give cursor positions matching the column order written in onCreate, for
 * cursors that return columns in table order.
 */
package com.obtatec.telepath;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TelepathDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "telepath.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so onUpgrade has
     * to bring every older schema up to what onCreate builds for this number.
     */
    static final int DATABASE_VERSION = 7;

    private static final String TAG = "TelepathDatabaseHelper";

    private final Context mContext;

    /**
     * Package-private, so only classes in com.obtatec.telepath can open the database through this
     * constructor.
     */
    TelepathDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Bootstrapping database version: " + DATABASE_VERSION);
        // The column order here fixes the positions in the INDEX_CUSTOMER_INFO_ constants: _id is
        // 0, phone_id is 3, and so on up to buy_reasons_else at 17.
        db.execSQL("CREATE TABLE customer_info" + " ("
                + DataColumns.ID + " INTEGER PRIMARY KEY, "
                + DataColumns.GLOBAL_ID + " INTEGER, "
                + DataColumns.ACCOUNT_ID + " TEXT, "
                + DataColumns.PHONE_ID + " INTEGER, "
                + DataColumns.PHONE_NAME + " TEXT, "
                + DataColumns.PHONE_COLOR + " TEXT, "
                + DataColumns.IMEI + " TEXT, "
                + DataColumns.NAME + " TEXT, "
                + DataColumns.SEX + " INTEGER, "
                + DataColumns.AGE_TYPE + " INTEGER, "
                + DataColumns.CUSTOMER_TYPE + " INTEGER, "
                + DataColumns.STORE_NAME + " TEXT, "
                + DataColumns.BUY_REASONS + " TEXT, "
                + DataColumns.SUGGESTIONS + " TEXT, "
                + DataColumns.CONTACT + " TEXT, "
                + DataColumns.SEND_STATE + " INTEGER, "
                + DataColumns.SEND_TIME + " DATETIME, "
                + DataColumns.BUY_REASONS_ELSE + " TEXT"
                + ");");
        // The reply bookkeeping columns send_log, reply_version, reply_count, have_read and
        // new_reply_version all default to 0 and sit at positions 14 to 18. phone_id is TEXT here
        // but INTEGER in customer_info.
        db.execSQL("CREATE TABLE feedback_info" + " ("
                + DataColumns.ID + " INTEGER PRIMARY KEY, "
                + DataColumns.GLOBAL_ID + " INTEGER, "
                + DataColumns.ACCOUNT_ID + " TEXT, "
                + DataColumns.INFO_TYPE + " INTEGER, "
                + DataColumns.PHONE_ID + " TEXT, "
                + DataColumns.PHONE_NAME + " TEXT, "
                + DataColumns.VERSION + " TEXT, "
                + DataColumns.CONTACT + " TEXT, "
                + DataColumns.CONTENT + " TEXT, "
                + DataColumns.ATTAC_PATH + " TEXT, "
                + DataColumns.SEND_STATE + " INTEGER, "
                + DataColumns.SEND_TIME + " DATETIME, "
                + DataColumns.THUMB_PATH + " TEXT, "
                + DataColumns.INFO_TAG + " INTEGER,"
                + DataColumns.SEND_LOG  + " INTEGER DEFAULT 0, "
                + DataColumns.REPLY_VERSION  + " INTEGER DEFAULT 0, "
                + DataColumns.REPLY_COUNT  + " INTEGER DEFAULT 0, "
                + DataColumns.REPLY_HAVE_READ  + " INTEGER DEFAULT 0, "
                + DataColumns.NEW_REPLY_VERSION  + " INTEGER DEFAULT 0"
                + ");");
        db.execSQL("CREATE TABLE saleman_info" + " ("
                + DataColumns.ID + " INTEGER PRIMARY KEY, "
                + DataColumns.ACCOUNT_ID + " TEXT, "
                + DataColumns.NAME + " TEXT, "
                + DataColumns.SEX + " INTEGER, "
                + DataColumns.PROVINCE + " INTEGER, "
                + DataColumns.CITY + " INTEGER, "
                + DataColumns.DISTRICT + " INTEGER, "
                + DataColumns.STATUS + " INTEGER, "
                + DataColumns.STORE_NAME + " TEXT"
                + ");");
        // The areacode table has both _id, the row key, and a separate id column
        // (DataColumns.AREAID) holding the area's own code; AREA_ID_COLUMN_INDEX 2 reads the id
        // column.
        db.execSQL("CREATE TABLE areacode" + " ("
                + DataColumns.ID + " INTEGER PRIMARY KEY, "
                + DataColumns.PID + " INTEGER, "
                + DataColumns.AREAID + " INTEGER, "
                + DataColumns.NAME + " TEXT, "
                + DataColumns.LEV + " INTEGER"
                + ");");
        
        db.execSQL("CREATE TABLE reply_info" + " ("
                + DataColumns.ID + " INTEGER PRIMARY KEY, "
                + DataColumns.GLOBAL_ID + " INTEGER, "
                + DataColumns.INDEX_ID + " INTEGER, "
                + DataColumns.CONTENT + " TEXT,"
                + DataColumns.REPLY_TIME + " DATETIME"
                + ");");
        
        /***
         * 加快查询速度
         */
        db.execSQL("CREATE INDEX saleman_info_idx ON " + Tables.SALEMAN_INFO + " ("
        + DataColumns.ACCOUNT_ID + "); " );
        db.execSQL("CREATE INDEX feedback_info_idx ON " + Tables.FEEDBACK_INFO + " ("
                + DataColumns.ACCOUNT_ID + "); " );
        db.execSQL("CREATE INDEX customer_info_idx ON " + Tables.CUSTOMER_INFO + " ("
                + DataColumns.ACCOUNT_ID + "); " );
        // The areacode index is on the id column, not on _id, which is already the primary key.
        db.execSQL("CREATE INDEX areacode_idx ON " + Tables.AREACODE + " ("
                + DataColumns.AREAID + "); " );
        
        db.execSQL("CREATE INDEX reply_info_idx ON " + Tables.REPLY_INFO + " ("
                + DataColumns.GLOBAL_ID + "); " );

        loadAreaCode(db);
    }

    /**
     * 从 assets/areacode.csv (id,pid,name,lev) 载入地区表
     */
    private void loadAreaCode(SQLiteDatabase db) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    mContext.getAssets().open("areacode.csv"), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = line.split(",");
                    ContentValues values = new ContentValues();
                    values.put(DataColumns.AREAID, Integer.valueOf(fields[0]));
                    values.put(DataColumns.PID, Integer.valueOf(fields[1]));
                    values.put(DataColumns.NAME, fields[2]);
                    values.put(DataColumns.LEV, Integer.valueOf(fields[3]));
                    db.insert(Tables.AREACODE, null, values);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "area codes not loaded", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The if/else chain covers the columns added up to version 4. It picks exactly one branch
    	// from the old and new versions, so each missing column is added once; a database already
    	// at version 4 or above skips it. The later if blocks are independent, so every step above
    	// oldVersion runs. For example, an upgrade from 1 to 7 takes the oldVersion == 1 &&
    	// newVersion >= 4 branch, adding age_type, thumb_path and buy_reasons_else, and then runs
    	// all three later blocks, and then the rebuild in onCreate's order.
    	if(oldVersion < newVersion) {
    		if (oldVersion == 1 && newVersion == 2) {
    			db.execSQL("ALTER TABLE customer_info ADD "
    				+ DataColumns.AGE_TYPE + " INTEGER "
    				+ ";");
    		}else if(oldVersion == 2 && newVersion == 3){
    			db.execSQL("ALTER TABLE feedback_info ADD "
        				+ DataColumns.THUMB_PATH + " TEXT "
        				+ ";");
    		}else if(oldVersion == 1 && newVersion == 3){
    			db.execSQL("ALTER TABLE customer_info ADD "
        				+ DataColumns.AGE_TYPE + " INTEGER "
        				+ ";");
    			
    			db.execSQL("ALTER TABLE feedback_info ADD "
        				+ DataColumns.THUMB_PATH + " TEXT "
        				+ ";");
    		}else if (oldVersion == 1 && newVersion >= 4) {
    			db.execSQL("ALTER TABLE customer_info ADD "
    				+ DataColumns.AGE_TYPE + " INTEGER "
    				+ ";");
    			db.execSQL("ALTER TABLE feedback_info ADD "
        				+ DataColumns.THUMB_PATH + " TEXT "
        				+ ";");
    			db.execSQL("ALTER TABLE customer_info ADD "
        				+ DataColumns.BUY_REASONS_ELSE + " TEXT "
        				+ ";");
    		}else if(oldVersion == 2 && newVersion >= 4){
    			db.execSQL("ALTER TABLE feedback_info ADD "
        				+ DataColumns.THUMB_PATH + " TEXT "
        				+ ";");
    			db.execSQL("ALTER TABLE customer_info ADD "
        				+ DataColumns.BUY_REASONS_ELSE + " TEXT "
        				+ ";");
    		}else if(oldVersion == 3 && newVersion >= 4){
    			db.execSQL("ALTER TABLE customer_info ADD "
        				+ DataColumns.BUY_REASONS_ELSE + " TEXT "
        				+ ";");
    		}
    		
    		// Creates reply_info with four columns only. reply_time is added by the version 7
    		// step, so once the upgrade reaches 7 reply_info has the same columns in the same
    		// order as onCreate builds.
    		if(oldVersion < 5 && newVersion >= 5) {
    			db.execSQL("CREATE TABLE reply_info" + " ("
                        + DataColumns.ID + " INTEGER PRIMARY KEY, "
                        + DataColumns.GLOBAL_ID + " INTEGER, "
                        + DataColumns.INDEX_ID + " INTEGER, "
                        + DataColumns.CONTENT + " TEXT "
                        + ");");
                
                
                db.execSQL("CREATE INDEX reply_info_idx ON " + Tables.REPLY_INFO + " ("
                        + DataColumns.GLOBAL_ID + "); " );
                // SQLite's ALTER TABLE ADD appends the column after all existing ones, and DEFAULT
                // 0 fills it for rows already present.
                db.execSQL("ALTER TABLE feedback_info ADD "
                        + DataColumns.SEND_LOG + " INTEGER "
                        + " DEFAULT 0 "
                        + ";");
            }
    		
    		// Version 6 adds only reply_version to feedback_info.
    		if(oldVersion < 6 && newVersion >= 6) {
    		    db.execSQL("ALTER TABLE feedback_info ADD "
    		            + DataColumns.REPLY_VERSION + " INTEGER "
    		            + " DEFAULT 0 "
    		            + ";");
    		}
    		
    		// Version 7 adds three columns to feedback_info, all defaulting to 0: the reply count,
    		// the read flag and the newest reply version. It also adds reply_time to reply_info,
    		// where existing rows get NULL.
    		if(oldVersion < 7 && newVersion >= 7) {
    		    db.execSQL("ALTER TABLE feedback_info ADD "
    		                + DataColumns.REPLY_COUNT + " INTEGER "
    		                + " DEFAULT 0 "
    		                + ";");
    		    
    		    db.execSQL("ALTER TABLE feedback_info ADD "
    		            + DataColumns.REPLY_HAVE_READ + " INTEGER "
    		            + " DEFAULT 0 "
    		            + ";");
    		    
    		    db.execSQL("ALTER TABLE feedback_info ADD "
                        + DataColumns.NEW_REPLY_VERSION + " INTEGER "
                        + " DEFAULT 0 "
                        + ";");
    		    
    		    db.execSQL("ALTER TABLE reply_info ADD "
        			+ DataColumns.REPLY_TIME + " DATETIME "
        			+ ";");
    		}
    		
    		// ALTER TABLE ADD puts age_type and thumb_path after all other columns, while onCreate
    		// has them in the middle, so the two tables are built again in onCreate's order and
    		// the INDEX_ constants read the same columns as on a new database.
    		if (oldVersion < 3) {
    		    rebuildInCreateOrder(db, Tables.CUSTOMER_INFO, Tables.FEEDBACK_INFO);
    		}
    	}
    }

    /**
     * Builds the tables again as onCreate writes them, rows kept: onCreate runs on an empty
     * in-memory database, and its statements for each table and its index are run here.
     */
    private void rebuildInCreateOrder(SQLiteDatabase db, String... tables) {
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        onCreate(fresh);
        String sql = "SELECT sql FROM sqlite_master WHERE name=?";
        for (String table : tables) {
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_old");
            db.execSQL("DROP INDEX IF EXISTS " + table + "_idx");
            db.execSQL(DatabaseUtils.stringForQuery(fresh, sql, new String[] { table }));
            db.execSQL(DatabaseUtils.stringForQuery(fresh, sql, new String[] { table + "_idx" }));
            String columns = "";
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                columns += (columns.isEmpty() ? "" : ", ") + c.getString(1);
            }
            c.close();
            db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM "
                    + table + "_old");
            db.execSQL("DROP TABLE " + table + "_old");
        }
        fresh.close();
    }

    /**
     * These names match the literal table names in the CREATE TABLE statements; the index
     * statements and other callers use the constants.
     */
    public interface Tables {
        public static final String CUSTOMER_INFO = "customer_info";

        public static final String FEEDBACK_INFO = "feedback_info";

        public static final String SALEMAN_INFO = "saleman_info";

        public static final String AREACODE = "areacode";
        
        public static final String REPLY_INFO = "reply_info";
    }

    /**
     * Column names shared by all tables: ID, ACCOUNT_ID, NAME, CONTENT and others are used in
     * several tables under the same name.
     */
    public interface DataColumns {
        public static final String ID = "_id";

        public static final String GLOBAL_ID = "global_id";

        public static final String ACCOUNT_ID = "account_id";

        public static final String SEND_TIME = "send_time";
    	
        public static final String SEND_STATE = "send_state";
    	//customer
        public static final String PHONE_ID = "phone_id";

        public static final String PHONE_NAME = "phone_name";
        
        public static final String PHONE_COLOR = "phone_color";

        public static final String IMEI = "imei";

        public static final String NAME = "name";

        public static final String SEX = "sex";
        
        public static final String AGE_TYPE = "age_type";

        public static final String CUSTOMER_TYPE = "customer_type";
        
        public static final String STORE_NAME = "store_name";
        
        public static final String BUY_REASONS = "buy_reasons";
        
        public static final String BUY_REASONS_ELSE = "buy_reasons_else";
        
        public static final String SUGGESTIONS = "suggestions";

        public static final String CONTACT = "contact";

        public static final String CONTENT = "content";

        //saleman
        public static final String PROVINCE = "province";

        public static final String CITY = "city";

        public static final String DISTRICT = "district";

        public static final String STATUS = "status";

        //feedback
        public static final String INFO_TYPE = "info_type";

        public static final String ATTAC_PATH = "attac_path";

        public static final String THUMB_PATH = "thumb_path";

        public static final String VERSION = "version";

        //areacode
        public static final String PID = "pid";

        /**
         * Maps to the column named id, which is separate from ID, the _id key.
         */
        public static final String AREAID = "id";

        public static final String LEV = "lev";
        
        public static final String INFO_TAG = "info_tag";
        
        public static final String SEND_LOG = "send_log";
        
        public static final String INDEX_ID = "index_id";
        
        public static final String REPLY_VERSION = "reply_version";
        
        public static final String REPLY_COUNT = "reply_count";
        
        /**
         * The constant name and the column name differ: REPLY_HAVE_READ is stored as have_read.
         */
        public static final String REPLY_HAVE_READ = "have_read";
        
        public static final String NEW_REPLY_VERSION = "new_reply_version";
        
        public static final String REPLY_TIME = "reply_time";
    }

    /**
     * Cursor positions into customer_info in onCreate's column order; positions 1 and 2 (global_id
     * and account_id) have no constant.
     */
    public static final int INDEX_CUSTOMER_INFO_ID = 0;

    public static final int INDEX_CUSTOMER_INFO_PHONE_ID = 3;

    public static final int INDEX_CUSTOMER_INFO_PHONE_NAME = 4;
    
    public static final int INDEX_CUSTOMER_INFO_PHONE_COLOR = 5;

    public static final int INDEX_CUSTOMER_INFO_IMEI = 6;

    public static final int INDEX_CUSTOMER_INFO_NAME = 7;

    public static final int INDEX_CUSTOMER_INFO_SEX = 8;
    
    public static final int INDEX_CUSTOMER_INFO_AGE_TYPE = 9;

    public static final int INDEX_CUSTOMER_INFO_CUSTOMER_TYPE = 10;
    
    public static final int INDEX_CUSTOMER_INFO_STORE_NAME = 11;
    
    public static final int INDEX_CUSTOMER_INFO_BUY_REASONS = 12;
    
    public static final int INDEX_CUSTOMER_INFO_SUGGESTIONS = 13;

    public static final int INDEX_CUSTOMER_INFO_CONTACT = 14;
    
    public static final int INDEX_CUSTOMER_INFO_SEND_STATE = 15;
    
    public static final int INDEX_CUSTOMER_INFO_SEND_TIME = 16;
    
    public static final int INDEX_CUSTOMER_INFO_BUY_REASON_ELSE = 17;
    
    /**
     * Feedback positions are not listed in order: TYPE is 3 and PHONE_ID is 4, and positions 2 and
     * 5 (account_id and phone_name) have no constant.
     */
    public static final int INDEX_FEEDBACK_INFO_ID = 0;
    
    public static final int INDEX_FEEDBACK_INFO_GLOBAL_ID = 1;
    
    public static final int INDEX_FEEDBACK_INFO_PHONE_ID = 4;

    public static final int INDEX_FEEDBACK_INFO_TYPE = 3;
    
    public static final int INDEX_FEEDBACK_INFO_VERSION = 6;
    
    public static final int INDEX_FEEDBACK_INFO_CONTACT = 7;

    public static final int INDEX_FEEDBACK_INFO_CONTENT = 8;
    
    public static final int INDEX_FEEDBACK_INFO_ATTAC_PATH = 9;

    public static final int INDEX_FEEDBACK_INFO_SEND_STATE = 10;
    
    public static final int INDEX_FEEDBACK_INFO_SEND_TIME = 11;
    
    public static final int INDEX_FEEDBACK_INFO_THUMBNAIL = 12;

    public static final int INDEX_FEEDBACK_INFO_TAG = 13;
    
    public static final int INDEX_FEEDBACK_SEND_LOG = 14;
    
    public static final int INDEX_FEEDBACK_INFO_REPLY_VERSION = 15;
    
    public static final int INDEX_FEEDBACK_INFO_REPLY_COUNT = 16;
    
    public static final int INDEX_FEEDBACK_INFO_HAVE_READ = 17;
    
    public static final int INDEX_FEEDBACK_INFO_NEW_REPLY_VERSION = 18;
    
    /**
     * saleman_info positions count _id as 0 and account_id as 1, giving name 2, sex 3, district 6
     * and store_name 8.
     */
    public static final int INDEX_SALEMAN_INFO_NAME = 2;

    public static final int INDEX_SALEMAN_INFO_SEX = 3;
    
    public static final int INDEX_SALEMAN_INFO_DISTRICT = 6;
    
    public static final int INDEX_SALEMAN_INFO_STORE_NAME = 8;
    
    /**
     * In areacode, position 2 is the area's own id column and position 3 is its name.
     */
    public static final int AREA_ID_COLUMN_INDEX = 2;

    public static final int AREA_NAME_COLUMN_INDEX = 3;
    
    /**
     * reply_info positions follow onCreate's order, with reply_time last at 4, the same order an
     * upgrade to version 7 produces.
     */
    public static final int INDEX_REPLY_INFO_ID = 0;
    
    public static final int INDEX_REPLY_INFO_GLOBAL_ID = 1;
    
    public static final int INDEX_REPLY_INFO_INDEX_ID = 2;
    
    public static final int INDEX_REPLY_INFO_CONTENT = 3;
    
    public static final int INDEX_REPLY_INFO_TIME = 4;
    
}
