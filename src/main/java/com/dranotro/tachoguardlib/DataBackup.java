package com.dranotro.tachoguardlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Database management
 * <p>
 *     Driver activity is recorded to the driverlog table.
 */
public class DataBackup extends SQLiteOpenHelper {

    /**
     * The database file name; the backup and restore methods build the file path from this same
     * name.
     */
    private static final String DATABASE_NAME = "TachoGuard";
    /**
     * Raising this from 1 to 2 is what makes onUpgrade run its version 1 rounding step on existing
     * installs.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * rowId is the first column, and getLastRowId reads column 0 on that basis.
     */
    private static final String TABLE_CREATE = "CREATE TABLE driverlog (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Activity INTEGER, Flags INTEGER, StartDate INTEGER, Notes TEXT);";
    private static final String TABLE_NAME = "driverlog";

    public static final String KEY_ACTIVITY = "Activity";
    public static final String KEY_FLAGS = "Flags";
    private static final String KEY_NOTES = "Notes";
    public static final String KEY_START_DATE = "StartDate";
    public static final String KEY_ROWID = "rowId";

    private final Context context;
    private SQLiteDatabase db;

    /**
     * Driver activity and its start date
     */
    public static class ActivityInfo {
        /**
         * RESTING with startDate 0 is the default, and it also means no entry was found.
         */
        EUDriveTime.DriverActivity activity;
        long startDate;
        ActivityInfo() {
            activity = EUDriveTime.DriverActivity.RESTING;
            startDate = 0;
        }
    }

    /**
     * Constructor
     * @param context App Context
     */
    DataBackup(Context context)
    {
        // A version 1 database opened here is upgraded through onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Check whether the activity already exists in the database
     * @param da DriverActivity to check for
     * @param date Start date of the activity to check for
     * @return True if the activity already exists in the database for the given date
     */
    private boolean alreadyPresent(EUDriveTime.DriverActivity da, long date)
    {
        Cursor c=null;
        boolean bExists = false;

        // Matches the exact StartDate value passed in and the activity's value field.
        c = db.rawQuery("select * from driverlog where StartDate = " + date + " and Activity = " + da.value + " order by StartDate asc" ,null);

        try {
            // An empty result leaves bExists false; cursor errors are swallowed and also give
            // false.
            c.moveToFirst();

            if (c.getCount() > 0)
                bExists = true;

        } catch (Exception e) {
        }

        if (c != null)
            c.close();

        return(bExists);
    }

    /**
     * Check whether a file is a valid SQLite database
     * @param uri URI to the file to check
     * @return True if the file is a valid SQLite database
     */
    private boolean fileIsSQLite(Uri uri)
    {
        // The SQLite file header starts with these 15 ASCII characters, followed by a NUL byte
        // that is not read here.
        byte sqlheader[] = new byte[15];
        boolean bIsSQLite = false;

        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream ins = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
            // A short read, or a provider that cannot be opened, counts as not SQLite.
            if (ins.read(sqlheader,0,15) == 15)
                if (new String(sqlheader, StandardCharsets.UTF_8).equals("SQLite format 3"))
                    bIsSQLite = true;
        } catch (Exception e) {
        }

        return(bIsSQLite);
    }

    /**
     * Backup complete database to a local file
     * @return True if database was successfully backed up to TachoGuard.db in the app's external Downloads files directory
     */
    public boolean backupDB()
    {
        File dbFile;
        File backupFile;
        boolean bSuccess = false;
        FileChannel dst=null;
        FileChannel src=null;

        try {
            // java.io.File collapses the doubled separators, giving
            // <data>/data/<package>/databases/TachoGuard.
            dbFile = new File(Environment.getDataDirectory(), "//data//" + context.getPackageName() + "//databases//" + DATABASE_NAME);
            // Goes to the app-specific external Downloads directory, and any earlier TachoGuard.db
            // there is truncated and replaced.
            backupFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TachoGuard.db");

            if (dbFile.exists())
            {
                src = new FileInputStream(dbFile).getChannel();

                dst = new FileOutputStream(backupFile).getChannel();

                // Copies from position 0 for the source's size at this moment, so the backup is a
                // byte copy of the live file.
                dst.transferFrom(src, 0, src.size());

                bSuccess = true;
            }
        } catch (Exception e) {
        }

        // If the database file was missing or opening failed, the channels are still null and this
        // close throws; the exception is printed, and the result stays false.
        try {
            src.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dst.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return(bSuccess);
    }

    /**
     * Backup complete database to a URI
     * @param uri URI to the file where the database should be saved to
     * @return True if database was successfully backed up
     */
    public boolean backupDBToURI(Uri uri)
    {
        File dbFile;
        boolean bSuccess = false;
        FileChannel dst=null;
        FileChannel src=null;

        try {
            dbFile = new File(Environment.getDataDirectory(), "//data//" + context.getPackageName() + "//databases//" + DATABASE_NAME);

            if (dbFile.exists())
            {
                src = new FileInputStream(dbFile).getChannel();
                // Opened in "w" mode; any truncation of earlier content depends on the content
                // provider.
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                dst = new FileOutputStream(pfd.getFileDescriptor()).getChannel();

                dst.transferFrom(src, 0, src.size());
                bSuccess = true;
            }
        } catch (Exception e) {
        }

        try {
            src.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dst.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return(bSuccess);
    }

    /**
     * Closes database
     */
    public void closeDB()
    {
        try {
            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Delete all entries in the driver activity table
     */
    public void deleteAllRows()
    {
        // Every row is removed, but the table itself stays.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Delete driver activity at a set time
     * @param rowTime time stamp of the activity to be deleted
     * @return True if activity was deleted successfully
     */
    public boolean deleteEntry(long rowTime)
    {
        // Removes every row with exactly this StartDate, which can be more than one; true if at
        // least one went.
        return db.delete(TABLE_NAME, KEY_START_DATE + " = " + rowTime, null) > 0;
    }

    /**
     * Delete driver activity on a given row
     * @param rowId SQL record to delete
     * @return True if the activity was deleted successfully
     */
    public boolean deleteRow(int rowId)
    {
        return db.delete(TABLE_NAME, KEY_ROWID + " = " + rowId, null) > 0;
    }

    /**
     * Delete all driver activity before a given time stamp
     * @param rowTime time stamp of the oldest activity to keep
     */
    public void deleteRowsBefore(long rowTime)
    {
        // Strictly less than, so a row starting exactly at rowTime is kept.
        db.delete(TABLE_NAME, KEY_START_DATE + " < " + rowTime, null);
    }

    /**
     * Get driver activity immediately after a given time stamp
     * @param rowTime time stamp to check from
     * @return ActivityInfo - driver activity including the time stamp (start date is 0 if no more activity found).
     */
    public ActivityInfo getActivityInfoAfter(long rowTime) {
        Cursor c=null;

        ActivityInfo ai = new ActivityInfo();

        // With no later row, min() is NULL and nothing matches. moveToFirst then fails, getLong
        // throws, and startDate is set to 0. If several rows share the next time, the first one
        // the cursor returns is used.
        c = db.rawQuery("select * from driverlog where StartDate = (select min(StartDate) from driverlog where StartDate > " + rowTime + " )" ,null);

        try {
            c.moveToFirst();

            ai.startDate = c.getLong(c.getColumnIndexOrThrow(KEY_START_DATE));
            ai.activity = EUDriveTime.DriverActivity.fromInteger(c.getInt(c.getColumnIndexOrThrow(KEY_ACTIVITY)));
        } catch (Exception e) {
            ai.startDate = 0;
        }

        if (c != null)
            c.close();

        return(ai);
    }

    /**
     * Get driver activity immediately before a given time stamp
     * @param rowTime time stamp to check from
     * @return ActivityInfo - driver activity including the time stamp (start date is 0 if no more activity found).
     */
    public ActivityInfo getActivityInfoBefore(long rowTime) {
        Cursor c=null;

        ActivityInfo ai = new ActivityInfo();

        // Mirror of getActivityInfoAfter, using the latest StartDate strictly before rowTime.
        c = db.rawQuery("select * from driverlog where StartDate = (select max(StartDate) from driverlog where StartDate < " + rowTime + " )" ,null);

        try {
            c.moveToFirst();

            ai.startDate = c.getLong(c.getColumnIndexOrThrow(KEY_START_DATE));
            ai.activity = EUDriveTime.DriverActivity.fromInteger(c.getInt(c.getColumnIndexOrThrow(KEY_ACTIVITY)));
        } catch (Exception e) {
            ai.startDate = 0;
        }

        if (c != null)
            c.close();

        return(ai);
    }

    /**
     * Get the complete table of driver activity, time ordered.
     */
    public Cursor getAllRows()
    {
        // The rowId is aliased as _id because Android CursorAdapter needs that column. The caller
        // owns the cursor and must close it.
        return db.rawQuery("select " + KEY_ROWID + " as _id, * from " + TABLE_NAME + " order by " + KEY_START_DATE + " asc", null);
    }

    /**
     * Get the time stamp for the driver activity immediately after a given time stamp
     * @param rowTime time stamp to check from
     * @return Time stamp of next driver activity (0 if no more activity found).
     */
    public long getDateAfter(long rowTime) {
        Cursor c=null;
        long date = 0L;

        // Gives 0 when no later row exists, since the empty cursor makes getLong throw.
        c = db.rawQuery("select * from driverlog where StartDate = (select min(StartDate) from driverlog where StartDate > " + rowTime + " )" ,null);

        try {
            c.moveToFirst();

            date = c.getLong(c.getColumnIndexOrThrow(KEY_START_DATE));
        } catch (Exception e) {
        }

        if (c != null)
            c.close();

        return(date);
    }

    /**
     * Get the time stamp for the driver activity on a given row
     * @param rowId SQL record
     * @return Time stamp of driver activity on the given row (0 if no activity found).
     */
    public long getDateAtRow(int rowId) {
        Cursor c=null;
        long date = 0L;

        c = db.rawQuery("select * from driverlog where rowId = " + rowId,null);

        try {
            c.moveToFirst();

            date = c.getLong(c.getColumnIndexOrThrow(KEY_START_DATE));
        } catch (Exception e) {
        }

        if (c != null)
            c.close();

        return(date);
    }

    /**
     * Get the time stamp for the driver activity immediately before a given time stamp
     * @param rowTime time stamp to check from
     * @return Time stamp of previous driver activity (0 if no more activity found).
     */
    public long getDateBefore(long rowTime) {
        Cursor c=null;
        long date = 0L;

        c = db.rawQuery("select * from driverlog where StartDate = (select max(StartDate) from driverlog where StartDate < " + rowTime + " )" ,null);

        try {
            c.moveToFirst();

            date = c.getLong(c.getColumnIndexOrThrow(KEY_START_DATE));
        } catch (Exception e) {
        }

        if (c != null)
            c.close();

        return(date);
    }

    /**
     * Get the row id of the last (most recent) driver activity
     * @return Row id of the last driver activity (0 if no activity found).
     */
    public int getLastRowId() {
        Cursor c=null;
        int iRowId = 0;

        // "Last" means the latest StartDate, not the highest rowId. An empty table gives 0.
        c = db.rawQuery("select * from driverlog where StartDate = (select max(StartDate) from driverlog)" ,null);

        try {
            c.moveToFirst();

            // Column 0 is rowId because of the column order in TABLE_CREATE.
            iRowId = c.getInt(0);
        } catch (Exception e) {
        }

        if (c != null)
            c.close();

        return(iRowId);
    }

    /**
     * Get the driver activity entry at a given time stamp
     * @param date time stamp
     * @return driver activity Cursor at given time (empty if no activity found).
     */
    public Cursor getRowAtDate(long date) {
        // The caller must close the returned cursor; it may be empty.
        return db.rawQuery("select * from driverlog where StartDate = " + date,null);
    }

    /**
     * Get the driver activity entry on a given row
     * @param rowId SQL record
     * @return driver activity Cursor at given row (empty if no activity found).
     */
    public Cursor getRowAtRowId(int rowId) {
        return db.rawQuery("select * from driverlog where rowId = " + rowId,null);
    }

    /**
     * Get a Cursor with driver activity for a given date range
     * @param startDate start of time period
     * @param endDate end of time period
     * @return Cursor of driver activity in the date range
     */
    public Cursor getRows(long startDate, long endDate) {
        // BETWEEN is inclusive at both ends.
        return db.rawQuery("select * from driverlog where StartDate between " + startDate + " and " + endDate + " order by StartDate asc",null);
    }

    public Cursor getRowsAfter(long startDate) {
        // Includes a row starting exactly at startDate; the caller closes the cursor.
        return db.rawQuery("select * from driverlog where StartDate >= " + startDate + " order by StartDate asc",null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version 1 stored StartDate with milliseconds. This brings old rows in line with the
        // whole-second values that storeAtTime and updateRow write.
        if (oldVersion == 1) {
            // Round start dates down to whole seconds

            Cursor cursor = db.rawQuery("update driverlog set StartDate = ( StartDate / 1000 ) * 1000", null);

            try {
                // rawQuery does not run the statement until the cursor is stepped, so this move is
                // what actually applies the UPDATE.
                cursor.moveToFirst();
            } catch (Exception e) {
            }

            if (cursor != null)
                cursor.close();
        }
    }

    public void openDB()
    {
        // Must be called before any query or update method here, since db stays null until then.
        db = getWritableDatabase();
    }

    /**
     * Restore complete database from a file
     * @param uri URI to file to be restored
     * @return True if database was successfully restored
     */
    public boolean restoreDBFromURI(Uri uri)
    {
        File dbFile;
        boolean bSuccess = false;
        FileChannel dst=null;
        FileChannel src=null;

        try {
            // Restore only runs when a local database file already exists and the chosen file has
            // the SQLite header.
            dbFile = new File(Environment.getDataDirectory(), "//data//" + context.getPackageName() + "//databases//" + DATABASE_NAME);

            if (dbFile.exists())
            {
                if (fileIsSQLite(uri)) {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                    src = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                    // Overwrites the database file in place, truncating it first.
                    dst = new FileOutputStream(dbFile).getChannel();

                    dst.transferFrom(src, 0, src.size());
                    bSuccess = true;
                }
            }
        } catch (Exception e) {
        }

        try {
            src.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dst.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return(bSuccess);
    }

    /**
     * Store driver activity at a given time
     * @param da Driver activity
     * @param rowTime Start date for activity
     * @param flags Bit-mask of activity flags
     */
    public void storeAtTime(EUDriveTime.DriverActivity da, long rowTime, int flags)
    {
        // The activity is skipped if the same activity already starts at rowTime's whole second.
        if (!alreadyPresent(da, rowTime / 1000 * 1000))
        {
            ContentValues cv = new ContentValues();
            cv.put(KEY_ACTIVITY, da.ordinal());
            cv.put(KEY_FLAGS, flags);

            // Start date is stored rounded down to whole seconds
            cv.put(KEY_START_DATE, rowTime / 1000 * 1000);

            cv.put(KEY_NOTES, "");

            db.insert(TABLE_NAME, null, cv);
        }
    }

    /**
     * Update the bit-mask `flags` for the driver activity on a given row.
     * @param rowId SQL record to be updated.
     * @param flags {@link #KEY_FLAGS} bit-mask
     */
    public void updateFlags(int rowId, int flags)
    {
        String where = KEY_ROWID + "=" + rowId;
        ContentValues cv = new ContentValues();
        cv.put(KEY_FLAGS, flags);
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update the bit-mask `flags` for the most recently added driver activity.
     * @param flags {@link #KEY_FLAGS} bit-mask
     */
    public void updateLastRowFlags(int flags)
    {
        int iLastRow = getLastRowId();

        // 0 means the table is empty, so nothing is updated.
        if (iLastRow > 0)
            updateFlags(iLastRow, flags);
    }

    /**
     * Update, or add, user notes for driver activity on a given row.
     * @param rowId SQL record to be updated.
     * @param da Driver activity being updated.
     * @param notes User notes string.
     */
    public void updateNotes(int rowId, EUDriveTime.DriverActivity da, String notes)
    {
        String where = KEY_ROWID + "=" + rowId;
        ContentValues cv = new ContentValues();
        // Only the Notes column of that row changes.
        cv.put(KEY_NOTES, notes);
        db.update(TABLE_NAME, cv, where, null);
    }

    /**
     * Update a driver activity entry on a given row.
     * @param rowId SQL record to be updated.
     * @param da Driver activity (to be updated).
     * @param startTime Start time for the driver activity (to be updated).
     * @param flags Bit-mask of activity flags (to be updated).
     */
    public void updateRow(int rowId, EUDriveTime.DriverActivity da, long startTime, int flags)
    {
        String where = KEY_ROWID + "=" + rowId;
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACTIVITY, da.ordinal());
        cv.put(KEY_FLAGS, flags);

        // Start date is stored rounded down to whole seconds
        cv.put(KEY_START_DATE, startTime / 1000 * 1000);

        // Any existing notes on the row are cleared to an empty string.
        cv.put(KEY_NOTES, "");
        db.update(TABLE_NAME, cv, where, null);
    }
}
