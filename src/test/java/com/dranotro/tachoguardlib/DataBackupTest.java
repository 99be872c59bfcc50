/*
 * Tests DataBackup's driver log against real SQLite under Robolectric. The tests cover stores,
 * ordering by start date, strict neighbour lookups, deletes, week-boundary trimming driven by
 * EUDriveTime, backup and restore through a file URI, and upgrading a version-1 file. Each test
 * opens its own DataBackup and starts from an empty log; rows are compared as strings relative to
 * T.
 */
package com.dranotro.tachoguardlib;

import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.DRIVING;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.OTHER;
import static com.dranotro.tachoguardlib.EUDriveTime.DriverActivity.RESTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {

    /**
     * A fixed base time in ms; every expected value is an offset from it.
     */
    private static final long T = 1_700_000_000_000L;
    private static final long MIN = 60_000L;
    /**
     * 7 × 24 × 60 minutes = 604,800,000 ms.
     */
    private static final long WEEK = 7 * 24 * 60 * MIN;

    private final Application app = RuntimeEnvironment.getApplication();
    private DataBackup db;

    @Before
    public void open() throws Exception {
        db = new DataBackup(app);
        db.openDB();
    }

    @After
    public void close() {
        db.closeDB();
    }

    /** The rows as "ACTIVITY@ms after T/flags", in the cursor's order. */
    private static String rows(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // For example, DRIVING starting at T+1000 with flags 4 renders as "DRIVING@1000/4".
            s.append(EUDriveTime.DriverActivity.fromInteger(c.getInt(c.getColumnIndexOrThrow("Activity"))))
                    .append('@').append(c.getLong(c.getColumnIndexOrThrow("StartDate")) - T)
                    .append('/').append(c.getInt(c.getColumnIndexOrThrow("Flags"))).append(' ');
        }
        c.close();
        return s.toString().trim();
    }

    @Test
    public void storeRoundsToWholeSecondsAndSkipsTheSameActivityAtTheSameTime() {
        // T+1999 is stored as T+1000, so start dates are cut to whole seconds. The next two
        // DRIVING stores land on that same second and are skipped, which keeps flags 4.
        db.storeAtTime(DRIVING, T + 1999, 4);
        db.storeAtTime(DRIVING, T + 1000, 0);
        db.storeAtTime(DRIVING, T + 1999, 0);
        assertEquals("DRIVING@1000/4", rows(db.getAllRows()));
        // A different activity at the same second is still stored, so T+1000 now has two rows.
        db.storeAtTime(OTHER, T + 1000, 0);
        Cursor c = db.getRowsAfter(T);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void rowsAreOrderedAndLastByStartDateNotByInsertion() {
        // Inserted out of start-date order, so the expected strings show sorting by StartDate.
        db.storeAtTime(RESTING, T + 2 * MIN, 0);
        db.storeAtTime(DRIVING, T, 0);
        db.storeAtTime(OTHER, T + MIN, 0);
        assertEquals("DRIVING@0/0 OTHER@60000/0 RESTING@120000/0", rows(db.getAllRows()));
        Cursor c = db.getAllRows();
        while (c.moveToNext()) {
            assertEquals(c.getInt(c.getColumnIndexOrThrow("rowId")), c.getInt(c.getColumnIndexOrThrow("_id")));
        }
        c.close();

        // The last row is the one with the latest start. That is RESTING at 2 minutes, which was
        // inserted first and so has rowId 1.
        assertEquals(1, db.getLastRowId());
        db.updateLastRowFlags(EUDriveTime.ActivityFlags.CLAIM_COMP1);
        // Row 2, DRIVING at T, is rewritten as RESTING at 3 minutes. The 500 ms are dropped, it
        // becomes the latest row, and DRIVING disappears from the log.
        db.updateRow(2, RESTING, T + 3 * MIN + 500, 8);
        assertEquals("OTHER@60000/0 RESTING@120000/2 RESTING@180000/8", rows(db.getAllRows()));
        assertEquals(2, db.getLastRowId());
    }

    @Test
    public void neighboursAreStrictAndZeroWhenNone() {
        assertEquals(0, db.getLastRowId());
        db.storeAtTime(DRIVING, T, 0);
        db.storeAtTime(OTHER, T + MIN, 0);
        db.storeAtTime(RESTING, T + 2 * MIN, 0);

        // Lookups are strict: before T+MIN gives T, and only T+MIN+1 reaches T+MIN itself. 0 means
        // there is no neighbour.
        assertEquals(T, db.getDateBefore(T + MIN));
        assertEquals(T + 2 * MIN, db.getDateAfter(T + MIN));
        assertEquals(T + MIN, db.getDateBefore(T + MIN + 1));
        assertEquals(0, db.getDateBefore(T));
        assertEquals(0, db.getDateAfter(T + 2 * MIN));

        DataBackup.ActivityInfo next = db.getActivityInfoAfter(T);
        assertEquals(OTHER, next.activity);
        assertEquals(T + MIN, next.startDate);
        DataBackup.ActivityInfo previous = db.getActivityInfoBefore(T + MIN);
        assertEquals(DRIVING, previous.activity);
        assertEquals(T, previous.startDate);
        // With no neighbour, an ActivityInfo with startDate 0 is returned rather than null.
        assertEquals(0, db.getActivityInfoAfter(T + 2 * MIN).startDate);
        assertEquals(0, db.getActivityInfoBefore(T).startDate);

        // Unlike getDateAfter, these include rows exactly at their bounds.
        assertEquals("OTHER@60000/0 RESTING@120000/0", rows(db.getRows(T + MIN, T + 2 * MIN)));
        assertEquals("OTHER@60000/0 RESTING@120000/0", rows(db.getRowsAfter(T + MIN)));
    }

    @Test
    public void deletesRemoveOnlyTheirRows() {
        db.storeAtTime(DRIVING, T, 0);
        db.storeAtTime(OTHER, T + MIN, 0);
        db.storeAtTime(RESTING, T + 2 * MIN, 0);

        assertTrue(db.deleteRow(1));
        // deleteRow reports whether a row was removed; the second call finds none.
        assertFalse(db.deleteRow(1));
        // Strict bound: the RESTING row at exactly T+2MIN survives.
        db.deleteRowsBefore(T + 2 * MIN);
        assertEquals("RESTING@120000/0", rows(db.getAllRows()));
        db.deleteAllRows();
        assertEquals("", rows(db.getAllRows()));
    }

    @Test
    public void logIsTrimmedToMaxLogSizeAtEachWeekBoundary() {
        // commit writes synchronously, so EUDriveTime reads the 13-week limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("max_log_size", "weeks_13").commit();
        long monday = 1_704_067_200_000L; // 2024-01-01 00:00 GMT
        // The two rows straddle the 13-week limit: one at 14 weeks back, one at 12.
        db.storeAtTime(DRIVING, monday - 14 * WEEK, 0);
        db.storeAtTime(OTHER, monday - 12 * WEEK, 0);
        EUDriveTime euDriveTime = new EUDriveTime(app);
        euDriveTime.openDB();

        // Anchored on the Saturday: anchored on the Sunday, en_US's Sunday-first week makes
        // EUDriveTime miss this Monday (see the report).
        euDriveTime.update(monday - 24 * 60 * MIN - MIN);
        // Still before the week boundary, so the 14-week row remains.
        euDriveTime.update(monday - MIN);
        assertEquals(monday - 14 * WEEK, db.getDateAfter(0));
        // Crossing Monday trims the log: the 12-week row becomes the oldest, with nothing before
        // it.
        euDriveTime.update(monday + MIN);
        euDriveTime.closeDB();
        assertEquals(monday - 12 * WEEK, db.getDateAfter(0));
        assertEquals(0, db.getDateBefore(monday - 12 * WEEK));
    }

    @Test
    public void backupToUriRestoresOnlyFromAnSQLiteFile() throws Exception {
        db.storeAtTime(DRIVING, T, 0);
        File backup = new File(app.getFilesDir(), "backup.db");
        // The test closes the database around each backup and restore and reopens it afterwards.
        db.closeDB();
        assertTrue(db.backupDBToURI(Uri.fromFile(backup)));
        db.openDB();
        db.deleteAllRows();
        db.storeAtTime(OTHER, T, 0);
        db.closeDB();

        File text = new File(app.getFilesDir(), "log.txt");
        // A tab-separated text log is not an SQLite file. The restore fails, and the current OTHER
        // row stays.
        Files.write(text.toPath(), "Activity\tStart Time\tNotes\nDRIVING\t2023-11-14\t\n".getBytes());
        assertFalse(db.restoreDBFromURI(Uri.fromFile(text)));
        db.openDB();
        assertEquals("OTHER@0/0", rows(db.getAllRows()));

        db.closeDB();
        // Restoring the SQLite backup replaces the log, bringing back DRIVING.
        assertTrue(db.restoreDBFromURI(Uri.fromFile(backup)));
        db.openDB();
        assertEquals("DRIVING@0/0", rows(db.getAllRows()));
    }

    @Test
    public void upgradeFromVersion1RoundsStartDatesToSeconds() {
        db.closeDB();
        File file = app.getDatabasePath("TachoGuard");
        file.delete();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds a version-1 file by hand with a start date of T+1999 ms.
        v1.execSQL("CREATE TABLE driverlog (rowId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Activity INTEGER, Flags INTEGER, StartDate INTEGER, Notes TEXT);");
        v1.execSQL("INSERT INTO driverlog (Activity, Flags, StartDate, Notes) VALUES (1, 0, " + (T + 1999) + ", '')");
        // With user version 1, DataBackup's open treats the file as the older schema and upgrades
        // it, rounding T+1999 to T+1000.
        v1.setVersion(1);
        v1.close();

        db = new DataBackup(app);
        db.openDB();
        assertEquals("DRIVING@1000/0", rows(db.getAllRows()));
    }
}
