/*
 * Persists a metering session in a local SQLite database: one running total distance, one on/off
 * metering state, and a table of recorded path segments with start and end coordinates,
 * displacement and device readings. Callers get the shared instance through getInstance, which
 * reopens the database if it was closed. They then insert segments as they are recorded, mark them
 * acknowledged once handled, and read them back as lists built by getCurrentPathItemsFromCursor.
 * Segments linked to a google path row through their parent id are gathered after that row, and
 * reading stops at the first segment flagged incomplete. The two delete methods clear segments
 * only when nothing unacknowledged waits or at least 800 are ready to upload.
 */
package obvalin.tookantrack.metering;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import obvalin.tookantrack.metering.datastructure.TCurrentPathItem;
import obvalin.tookantrack.utils.TLog;

/**
 * Holds one open writable connection shared by every caller through the static instance; most
 * methods catch any exception, print it and return a neutral value such as 0, -1 or an empty list
 * instead of throwing.
 */
public class TDatabaseMM {
    /**
     * The first two tables are used as single-value stores; the third holds one row per recorded
     * segment.
     */
    private static final String TABLE_TOTAL_DISTANCE = "t_table_total_distance";
    private static final String TABLE_METERING_STATE = "t_table_metering_state";
    private static final String TABLE_CURRENT_PATH = "t_table_current_path";
    // Table Columns
    private static final String TOTAL_DISTANCE = "t_total_distance";
    private static final String METERING_STATE = "t_metering_state";
    /**
     * A value of -1 marks a row that is listed directly when reading; any other value links the
     * row to the id of a google path row.
     */
    private static final String PARENT_ID = "t_parent_id";
    private static final String SLAT = "t_slat";
    private static final String SLNG = "t_slng";
    private static final String DLAT = "t_dlat";
    private static final String DLNG = "t_dlng";
    private static final String DISP = "t_disp";
    /**
     * A nonzero value marks a segment as incomplete, and reading stops at the first such row.
     */
    private static final String SECTION_INCOMPLETE = "t_section_incomplete";
    /**
     * When 1, rows whose parent id equals this row's id are gathered right after it when reading.
     */
    private static final String GOOGLE_PATH = "t_google_path";
    /**
     * Set to 0 on insert; rows still at 0 are the ones offered for upload, and their presence can
     * block deletion.
     */
    private static final String ACKNOWLEDGED = "t_acknowledged";
    private static final String ID = "t_id";
    private static final String COL_ACCURACY = "t_accuracy";
    private static final String COL_TIMESTAMP = "t_timestamp";
    private static final String COL_IS_MOCK = "t_is_mock";
    private static final String COL_IS_HIGH_ACCURACY = "t_is_high_accuracy";
    private static final String COL_SPEED = "t_speed";
    private static final String COL_ALTITUDE = "t_altitude";
    private static final String COL_INTERNET_AVAILABLE = "t_is_internet_available";
    private static final String COL_BATTERY_LEVEL = "t_battery_level";

    private static final String DATABASE_NAME = "t_metermap_database";
    /**
     * Raising this number makes an existing database go through onUpgrade on its next open.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Values stored in the metering state table; OFF is also returned when no state has been
     * stored.
     */
    public static final String ON = "t_on", OFF = "t_off";

    /**
     * Every statement uses IF NOT EXISTS, so this can run on each open and after the path table is
     * dropped without touching tables that already exist.
     */
    private static void createAllTables(SQLiteDatabase db) {
        // A single TEXT column with no key; the distance is written as a number and read back by
        // parsing the stored text.
        String CREATE_TABLE_TOTAL_DISTANCE = " CREATE TABLE IF NOT EXISTS "
                + TABLE_TOTAL_DISTANCE + " (" + TOTAL_DISTANCE + " TEXT" + ");";
        db.execSQL(CREATE_TABLE_TOTAL_DISTANCE);
        String CREATE_TABLE_METERING_STATE = " CREATE TABLE IF NOT EXISTS "
                + TABLE_METERING_STATE + " (" + METERING_STATE + " TEXT" + ");";
        db.execSQL(CREATE_TABLE_METERING_STATE);
        // The autoincrement id is the value that parent ids and the acknowledgement updates refer
        // to; the INT8 timestamp column has integer affinity, so it holds a 64-bit long.
        String CREATE_TABLE_CURRENT_PATH = " CREATE TABLE IF NOT EXISTS " + TABLE_CURRENT_PATH
                + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PARENT_ID + " INTEGER, " + SLAT + " REAL, "
                + SLNG + " REAL, " + DLAT + " REAL, " + DLNG + " REAL, " + DISP + " REAL, " + SECTION_INCOMPLETE + " INTEGER,"
                + GOOGLE_PATH + " INTEGER," + ACKNOWLEDGED + " INTEGER,"
                + COL_TIMESTAMP + " INT8," + COL_IS_MOCK + " INTEGER," + COL_ACCURACY + " REAL,"
                + COL_IS_HIGH_ACCURACY + " INTEGER," + COL_SPEED + " REAL," + COL_ALTITUDE + " REAL,"
                + COL_INTERNET_AVAILABLE + " INTEGER," + COL_BATTERY_LEVEL + " INTEGER"
                + ");";
        db.execSQL(CREATE_TABLE_CURRENT_PATH);
    }

    /**
     * Opens the named database file at the current version; onCreate and onUpgrade both delegate
     * to createAllTables.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades only re-run the IF NOT EXISTS creation, so existing tables keep their
            // columns and data as they were, and nothing is migrated.
            onCreate(db);
        }
    }

    private DbHelper dbHelper;
    private SQLiteDatabase database;
    private static TDatabaseMM dbInstance;

    private TDatabaseMM(Context context) {
        dbHelper = new DbHelper(context);
        // getWritableDatabase runs onCreate or onUpgrade when needed; the explicit createAllTables
        // afterwards also restores any table missing from an existing file.
        database = dbHelper.getWritableDatabase();
        createAllTables(database);
    }

    /**
     * Builds the instance on first use, or again when its connection was closed, for example after
     * close(); the context is used only when a new instance is built.
     */
    public static TDatabaseMM getInstance(Context context) {
        if (dbInstance == null)
            dbInstance = new TDatabaseMM(context);
        else if (!dbInstance.database.isOpen()) {
            dbInstance = null;
            dbInstance = new TDatabaseMM(context);
        }
        return dbInstance;
    }

    /**
     * After this, the next getInstance call finds the connection closed and builds a fresh
     * instance.
     */
    public void close() {
        database.close();
        dbHelper.close();
        // Only asks the runtime to collect garbage; the runtime may ignore the request.
        System.gc();
    }

    /**
     * Parses the first row's text as a double; an empty table, a null or non-numeric value, or any
     * query error all yield 0.
     */
    public double getTotalDistance() {
        double totalDistance = 0D;
        try {
            String[] columns = {
                    TOTAL_DISTANCE
            };
            Cursor cursor = database.query(TABLE_TOTAL_DISTANCE, columns, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalDistance = Double.parseDouble(cursor.getString(cursor.getColumnIndex(TOTAL_DISTANCE)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalDistance;
    }

    /**
     * Deleting first keeps the table at no more than one row, so passing 12.5 leaves a single row
     * that getTotalDistance reads back as 12.5.
     */
    public void updateTotalDistance(double currentPath) {
        try {
            deleteTotalDistance();
            ContentValues values = new ContentValues();
            values.put(TOTAL_DISTANCE, currentPath);
            database.insert(TABLE_TOTAL_DISTANCE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns how many rows were removed, or 0 if the delete throws.
     */
    public int deleteTotalDistance() {
        try {
            return database.delete(TABLE_TOTAL_DISTANCE,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike the other readers this one has no try block, so query errors reach the caller; an
     * empty table reads as OFF.
     */
    public String getMetringState() {
        String[] columns = {
                METERING_STATE
        };
        Cursor cursor = database.query(TABLE_METERING_STATE, columns, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(METERING_STATE));
        } else
            return OFF;
    }

    /**
     * Acts as an upsert without a key: the update rewrites every row, and a row is inserted only
     * when none exists, which is then reported as 1 whatever insert returned.
     */
    public int updateMetringState(String state) {
        try {
            ContentValues values = new ContentValues();
            values.put(METERING_STATE, state);
            int rowsAffected = database.update(TABLE_METERING_STATE, values, null, null);
            if (rowsAffected == 0) {
                database.insert(TABLE_METERING_STATE, null, values);
                rowsAffected = 1;
            }
            return rowsAffected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores one segment with acknowledged forced to 0 so that it becomes eligible for upload;
     * returns the new row id, or -1 when the insert fails or throws.
     */
    public long insertCurrentPathItem(final long parent_id, final double slat,
                                      final double slng, final double dlat, final double dlng,
                                      final double disp, final int sectionIncomplete, final int googlePath, final long timeStamp
            , final int isMock, final double accuracy, final int isHighAccuracy
            , final double speed, final double altitude
            , final int internetAvailable, final int batteryLevel) {
        try {
            ContentValues values = new ContentValues();
            values.put(PARENT_ID, parent_id);
            values.put(SLAT, slat);
            values.put(SLNG, slng);
            values.put(DLAT, dlat);
            values.put(DLNG, dlng);
            values.put(DISP, disp);
            values.put(SECTION_INCOMPLETE, sectionIncomplete);
            values.put(GOOGLE_PATH, googlePath);
            values.put(ACKNOWLEDGED, 0);
            values.put(COL_TIMESTAMP, timeStamp);
            values.put(COL_IS_MOCK, isMock);
            values.put(COL_ACCURACY, accuracy);
            values.put(COL_IS_HIGH_ACCURACY, isHighAccuracy);
            values.put(COL_SPEED, speed);
            values.put(COL_ALTITUDE, altitude);
            values.put(COL_INTERNET_AVAILABLE, internetAvailable);
            values.put(COL_BATTERY_LEVEL, batteryLevel);
            return database.insert(TABLE_CURRENT_PATH, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the number of rows changed, which is 0 for an unknown id or an error.
     */
    public int updateCurrentPathItemSectionIncomplete(final long id
            , final int sectionIncomplete) {
        try {
            ContentValues values = new ContentValues();
            values.put(SECTION_INCOMPLETE, sectionIncomplete);
            return database.update(TABLE_CURRENT_PATH, values, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as the method above, but also sets the google path flag in the same update.
     */
    public int updateCurrentPathItemSectionIncompleteAndGooglePath(final long id
            , final int sectionIncomplete, final int googlePath) {
        try {
            ContentValues values = new ContentValues();
            values.put(SECTION_INCOMPLETE, sectionIncomplete);
            values.put(GOOGLE_PATH, googlePath);
            return database.update(TABLE_CURRENT_PATH, values, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Setting 0 makes the row uploadable again; any other value removes it from
     * getCurrentPathItemsToUpload.
     */
    public int updateCurrentPathItemAcknowledged(final long id
            , final int acknowledged) {
        try {
            ContentValues values = new ContentValues();
            values.put(ACKNOWLEDGED, acknowledged);
            return database.update(TABLE_CURRENT_PATH, values, ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int updateCurrentPathItemAcknowledgedForArray(final ArrayList<Long> ids
            , final int acknowledged) {
        try {
            ContentValues values = new ContentValues();
            values.put(ACKNOWLEDGED, acknowledged);
            // The list's toString form is stripped of its brackets to build the IN clause, so ids
            // 3, 7 and 9 give t_id in(3, 7, 9), and one update covers all of them.
            int rowsAffected = database.update(TABLE_CURRENT_PATH, values, ID + " in(" + ids.toString().substring(1, ids.toString().length() - 1) + ")", null);
            TLog.e("rowsAffected", "=" + rowsAffected);
            return rowsAffected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns acknowledged and unacknowledged rows alike, in the query's default order, passed
     * through the same grouping and incomplete-row cutoff that uploads use.
     */
    public ArrayList<TCurrentPathItem> getCurrentPathItemsSaved() {
        ArrayList<TCurrentPathItem> tPathGoogle = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE
                    , GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, null, null, null, null, null);
            tPathGoogle.addAll(getCurrentPathItemsFromCursor(cursor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tPathGoogle;
    }

    public ArrayList<TCurrentPathItem> getCurrentPathItemsToUpload() {
        ArrayList<TCurrentPathItem> tPathGoogle = new ArrayList<>();
        try {
            String[] columns = {ID, PARENT_ID, SLAT, SLNG, DLAT, DLNG, DISP, SECTION_INCOMPLETE
                    , GOOGLE_PATH, ACKNOWLEDGED, COL_TIMESTAMP, COL_IS_MOCK, COL_ACCURACY, COL_IS_HIGH_ACCURACY, COL_SPEED, COL_ALTITUDE, COL_INTERNET_AVAILABLE, COL_BATTERY_LEVEL};
            // Only unacknowledged rows are read.
            Cursor cursor = database.query(TABLE_CURRENT_PATH, columns, ACKNOWLEDGED + "=0", null, null, null, null);
            tPathGoogle.addAll(getCurrentPathItemsFromCursor(cursor));
            // Above 900 items the cursor is converted again, and that conversion restarts from its
            // first row, so 1000 items give the same order with the last 100 dropped.
            if (tPathGoogle.size() > 900) {
                tPathGoogle.clear();
                tPathGoogle.addAll(getCurrentPathItemsFromCursor(cursor).subList(0, 900));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tPathGoogle;
    }

    /**
     * Walks the cursor from its first row and builds items in cursor order. A row is added
     * directly when its parent id is -1, and a google path row is followed by the later rows that
     * name its id as their parent.
     */
    public ArrayList<TCurrentPathItem> getCurrentPathItemsFromCursor(Cursor cursor) {
        ArrayList<TCurrentPathItem> tPathGoogle = new ArrayList<>();
        try {
            // An empty cursor gives an empty list.
            if (cursor.getCount() > 0) {
                try {
                    final int ID_INDEX = cursor.getColumnIndex(ID)
                            , PARENT_ID_INDEX = cursor.getColumnIndex(PARENT_ID)
                            , SLAT_INDEX = cursor.getColumnIndex(SLAT)
                            , SLNG_INDEX = cursor.getColumnIndex(SLNG)
                            , DLAT_INDEX = cursor.getColumnIndex(DLAT)
                            , DLNG_INDEX = cursor.getColumnIndex(DLNG)
                            , DISP_INDEX = cursor.getColumnIndex(DISP)
                            , SECTION_INCOMPLETE_INDEX = cursor.getColumnIndex(SECTION_INCOMPLETE)
                            , GOOGLE_PATH_INDEX = cursor.getColumnIndex(GOOGLE_PATH)
                            , ACKNOWLEDGED_INDEX = cursor.getColumnIndex(ACKNOWLEDGED)
                            , TIME_STAMP_INDEX = cursor.getColumnIndex(COL_TIMESTAMP)
                            , IS_MOCK_INDEX = cursor.getColumnIndex(COL_IS_MOCK)
                            , ACCURACY_INDEX = cursor.getColumnIndex(COL_ACCURACY)
                            , IS_HIGH_ACCURACY_INDEX = cursor.getColumnIndex(COL_IS_HIGH_ACCURACY)
                            , SPEED_INDEX = cursor.getColumnIndex(COL_SPEED)
                            , ALTITUDE_INDEX = cursor.getColumnIndex(COL_ALTITUDE)
                            , IS_INTERNET_AVAILABLE_INDEX = cursor.getColumnIndex(COL_INTERNET_AVAILABLE)
                            , BATTERY_LEVEL_INDEX = cursor.getColumnIndex(COL_BATTERY_LEVEL);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        try {
                            // The first incomplete row ends the whole walk, and the list built so
                            // far is returned, so complete rows after it are left out.
                            if (cursor.getInt(SECTION_INCOMPLETE_INDEX) != 0)
                                return tPathGoogle;
                            final long id = cursor.getLong(ID_INDEX)
                                    , parent_id = cursor.getLong(PARENT_ID_INDEX);
                            final double slat = cursor.getDouble(SLAT_INDEX)
                                    , slng = cursor.getDouble(SLNG_INDEX)
                                    , dlat = cursor.getDouble(DLAT_INDEX)
                                    , dlng = cursor.getDouble(DLNG_INDEX)
                                    , disp = cursor.getDouble(DISP_INDEX);
                            final int sectionIncomplete = cursor.getInt(SECTION_INCOMPLETE_INDEX)
                                    , googlePath = cursor.getInt(GOOGLE_PATH_INDEX)
                                    , acknowledged = cursor.getInt(ACKNOWLEDGED_INDEX);
                            final long timeStamp = cursor.getLong(TIME_STAMP_INDEX);
                            final int isMock = cursor.getInt(IS_MOCK_INDEX)
                                    , accuracy = cursor.getInt(ACCURACY_INDEX)
                                    , isHighAccuracy = cursor.getInt(IS_HIGH_ACCURACY_INDEX)
                                    , speed = cursor.getInt(SPEED_INDEX)
                                    , altitude = cursor.getInt(ALTITUDE_INDEX)
                                    , internetAvailable = cursor.getInt(IS_INTERNET_AVAILABLE_INDEX)
                                    , batteryLevel = cursor.getInt(BATTERY_LEVEL_INDEX);
                            final TCurrentPathItem tCurrentPathItem = new TCurrentPathItem(id,
                                    parent_id, slat, slng, dlat, dlng,
                                    disp,
                                    sectionIncomplete, googlePath, acknowledged
                                    , timeStamp
                                    , isMock, accuracy, isHighAccuracy, speed, altitude, internetAvailable, batteryLevel);
                            // Rows with any parent id other than -1 are added only by the inner
                            // scan of their google path row.
                            if (-1 == tCurrentPathItem.parentId)
                                tPathGoogle.add(tCurrentPathItem);
                            if (1 == tCurrentPathItem.googlePath) {
                                // Collect the items belonging to this google path, then return to it
                                final long parentId=tCurrentPathItem.id;
                                // The scan starts at the google path row itself and runs forward,
                                // so only that row and rows after it in cursor order can be
                                // gathered as its children.
                                int position = cursor.getPosition();
                                cursor.moveToPosition(position);
                                while (!cursor.isAfterLast()){
                                    try {
                                        // An incomplete row ends only this inner scan; the outer
                                        // loop returns when it reaches the same row.
                                        if (cursor.getInt(SECTION_INCOMPLETE_INDEX) != 0)
                                            break;
                                        final long id1 = cursor.getLong(ID_INDEX)
                                                , parent_id1 = cursor.getLong(PARENT_ID_INDEX);
                                        final double slat1 = cursor.getDouble(SLAT_INDEX)
                                                , slng1 = cursor.getDouble(SLNG_INDEX)
                                                , dlat1 = cursor.getDouble(DLAT_INDEX)
                                                , dlng1 = cursor.getDouble(DLNG_INDEX)
                                                , disp1 = cursor.getDouble(DISP_INDEX);
                                        final int sectionIncomplete1 = cursor.getInt(SECTION_INCOMPLETE_INDEX)
                                                , googlePath1 = cursor.getInt(GOOGLE_PATH_INDEX)
                                                , acknowledged1 = cursor.getInt(ACKNOWLEDGED_INDEX);
                                        final long timeStamp1 = cursor.getLong(TIME_STAMP_INDEX);
                                        final int isMock1 = cursor.getInt(IS_MOCK_INDEX)
                                                , accuracy1 = cursor.getInt(ACCURACY_INDEX)
                                                , isHighAccuracy1 = cursor.getInt(IS_HIGH_ACCURACY_INDEX)
                                                , speed1 = cursor.getInt(SPEED_INDEX)
                                                , altitude1 = cursor.getInt(ALTITUDE_INDEX)
                                                , internetAvailable1 = cursor.getInt(IS_INTERNET_AVAILABLE_INDEX)
                                                , batteryLevel1 = cursor.getInt(BATTERY_LEVEL_INDEX)
                                                ;
                                        final TCurrentPathItem tCurrentPathItem1 = new TCurrentPathItem(id1,
                                                parent_id1, slat1, slng1, dlat1, dlng1,
                                                disp1,
                                                sectionIncomplete1, googlePath1, acknowledged1, timeStamp1,
                                                isMock1, accuracy1, isHighAccuracy1, speed1, altitude1, internetAvailable1, batteryLevel1);
                                        // For a google path row with id 5, each following row
                                        // whose parent id is 5 is appended in cursor order.
                                        if(parentId==tCurrentPathItem1.parentId)
                                            tPathGoogle.add(tCurrentPathItem1);
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    cursor.moveToNext();
                                }
                                // Restoring the position lets the outer loop continue with the row
                                // after the google path row; children met again there are not
                                // added a second time, because their parent id is not -1.
                                cursor.moveToPosition(position);
                            }
                        } catch (Exception e) {
                            // A row that fails to read is skipped, and the walk continues with the
                            // next row.
                            e.printStackTrace();
                        }
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tPathGoogle;
    }

    /**
     * Leaves the table alone while unacknowledged rows remain and fewer than 800 are ready to
     * upload; otherwise clears it, drops it and recreates it empty.
     */
    public void deleteCurrentPathTable() {
        try {
            // Ready items are capped at 900, so the table is cleared when no row is unacknowledged
            // or when 800 to 900 are ready. For example, 50 ready out of 50 unacknowledged keeps
            // everything, while 850 ready clears the table even though those rows are
            // unacknowledged.
            if (getCurrentPathItemsToUpload().size() < 800 && DatabaseUtils.queryNumEntries(database, TABLE_CURRENT_PATH, ACKNOWLEDGED + "=0") > 0)
                return;
            database.delete(TABLE_CURRENT_PATH,
                    null, null);
            // After the rows are deleted, the table is dropped and createAllTables rebuilds it
            // with the current column list.
            database.execSQL("DROP TABLE " + TABLE_CURRENT_PATH);
            createAllTables(database);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guard as deleteCurrentPathTable but only deletes rows, keeping the table and
     * its definition.
     */
    public void deleteAllCurrentPathItems() {
        try {
            if (getCurrentPathItemsToUpload().size() < 800 && DatabaseUtils.queryNumEntries(database, TABLE_CURRENT_PATH, ACKNOWLEDGED + "=0") > 0)
                return;
            database.delete(TABLE_CURRENT_PATH,
                    null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
