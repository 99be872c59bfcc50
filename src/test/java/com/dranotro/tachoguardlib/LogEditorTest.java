/*
 * Drives the app's log editor screen end to end through its UI in Robolectric. start() presses
 * Drive and Rest on a service whose clock AppHost advances, so the log holds Resting, Driving and
 * Resting rows before the editor opens from the drawer. Every test relies on the controller,
 * activity and service fields that start() sets. Helpers read the rendered list rows, tap a row
 * and pick from its dialog, fire options-menu items, answer the document picker with a
 * FileProvider URI, and read the share chooser's attachment. The tests then check the list, the
 * exported SQLite file and the sent data.
 */
package com.dranotro.tachoguardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The lite app's log editor: its list, row edits, clearing, export and import, and sending. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class LogEditorTest {

    /**
     * Kept so pick() can pause and stop the activity, then start and resume it again, around a
     * picker result.
     */
    private ActivityController<ABActivity> controller;
    private ABActivity activity;
    private EUTimerService service;

    /** The log gets Resting, Driving for 2 minutes and Resting by the buttons; then it is opened. */
    @Before
    public void start() throws Exception {
        // FileProvider keeps its folders in a static cache, which would hold an earlier test's.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        controller = AppHost.startApp(1);
        activity = controller.get();
        service = AppHost.clockedService(activity);
        // Runs before the editor is opened, so the editor's list is built from a log that already
        // holds the three rows the tests expect.
        driveAndRest();
        AppHost.openFromDrawer(activity, R.string.Log_Editor);
    }

    /** Drive for 2 minutes, then Rest (its options dialog answered OK) for a minute, by the buttons. */
    private void driveAndRest() {
        activity.findViewById(R.id.llDrive).performClick();
        AppHost.passMinutes(service, 2);
        activity.findViewById(R.id.llRest).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogRestOptionsOK).performClick();
        AppHost.passMinutes(service, 1);
    }

    private ListView log() {
        return activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    /**
     * The shown rows' activity texts. The first and newest rows' durations follow the real clock
     * (the app's start and now), so only their activity is kept.
     */
    private List<String> rows() {
        // Lets 100 ms of posted main-thread work run, so the list reflects the latest data before
        // its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        // The child count covers only rows laid out on screen, not every item the adapter holds.
        int n = log().getChildCount();
        for (int i = 0; i < n; i++) {
            String text = ((TextView) log().getChildAt(i).findViewById(R.id.tvLogRowItemActivity)).getText().toString();
            // Example: a first row reading "Resting for 00h 03m" becomes "Resting". These two rows
            // must contain " for ", or indexOf gives -1 and substring throws.
            rows.add(i == 0 || i == n - 1 ? text.substring(0, text.indexOf(" for ")) : text);
        }
        return rows;
    }

    private List<String> startTimes() {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < log().getChildCount(); i++)
            times.add(((TextView) log().getChildAt(i).findViewById(R.id.tvLogRowItemStartTime)).getText().toString());
        return times;
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Taps a row (the list asks its adapter for the row's id, as a touch does) and picks Edit (0),
     * Delete (1), Insert before (2) or Insert after (3).
     */
    private void tap(int row, int choice) {
        // row serves as both the child index and the adapter position, and the two agree only
        // while the list's first visible position is 0.
        log().performItemClick(log().getChildAt(row), row, log().getAdapter().getItemId(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    /** In the log entry dialog, picks an activity and presses Apply. */
    private void apply(EUDriveTime.DriverActivity activity) {
        // The spinner position is taken from the enum's value field, so this relies on the spinner
        // entries being ordered by those values.
        ShadowDialog.getLatestDialog().<Spinner>findViewById(R.id.sptvDialogLogEntryActivity).setSelection(activity.value);
        ShadowDialog.getLatestDialog().findViewById(R.id.btDialogLogEntryApply).performClick();
    }

    private void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns false when no item with this id performed an action, and
        // that fails the test.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
    }

    private void clearLog() {
        menu(R.id.menu_clear_log);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String name) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Answers the started document picker with a file; the activity is stopped meanwhile, as on Android. */
    private String pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri uri = FileProvider.getUriForFile(activity, "com.dranotro.tachoguardlib.provider", file);
        // The result is delivered while the activity is stopped; start and resume then run, as
        // they would around a real picker.
        controller.pause().stop();
        // Passing the original intent lets Robolectric match the result to its request code when
        // it calls onActivityResult.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.start().resume();
        return request.intent.getAction();
    }

    /** The attachment of the ACTION_SEND that the started chooser wraps. */
    private String sent(String type) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dranotro.tachoguardlib.provider", stream.getScheme() + "://" + stream.getAuthority());
        // Read as the app reads its own files: the descriptor's stream, not the descriptor, is closed.
        FileDescriptor fd = activity.getContentResolver().openFileDescriptor(stream, "r").getFileDescriptor();
        try (InputStream in = new FileInputStream(fd)) {
            // ISO-8859-1 maps each byte to exactly one char, so binary content such as a SQLite
            // header survives the conversion to text.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void listShowsTheActivitiesOfThePressedButtons() {
        // The middle row keeps its full text; its 2 minutes come from passMinutes(service, 2) in
        // driveAndRest.
        assertEquals(List.of("Resting", "Driving for 00h 02m", "Resting"), rows());
        // Choosing the log editor again keeps the open one.
        ListFragment shown = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        AppHost.openFromDrawer(activity, R.string.Log_Editor);
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void editChangesTheTappedRow() {
        // Edits row 1, the Driving row. OTHER is shown as Working, and the row keeps its 2-minute
        // length.
        tap(1, 0);
        apply(EUDriveTime.DriverActivity.OTHER);
        assertEquals(List.of("Resting", "Working for 00h 02m", "Resting"), rows());
    }

    @Test
    public void deleteRemovesTheTappedRow() {
        tap(1, 1);
        assertEquals(List.of("Resting", "Resting"), rows());
    }

    @Test
    public void deleteByKeyboardRemovesTheSelectedRow() {
        AppHost.openFromDrawer(activity, R.string.Summary);
        // Seven more Drive and Rest pairs add 14 rows to the 3, giving 17, which is enough for the
        // selection to move far down the list.
        for (int i = 0; i < 7; i++)
            driveAndRest();
        AppHost.openFromDrawer(activity, R.string.Log_Editor);
        // The list needs focus for the D-pad keys to move its selection.
        log().requestFocus();
        for (int i = 0; i < 12; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Converts the selected adapter position into a child index, because once the list scrolls
        // the two differ.
        int selected = log().getSelectedItemPosition() - log().getFirstVisiblePosition();
        String time = startTimes().get(selected);
        // The row below the selection must also be laid out. Its start time is kept to show that
        // only the selected row goes.
        String next = startTimes().get(selected + 1);
        // Enter on the selected row opens the same action dialog that a tap does; item 1 in that
        // dialog is Delete.
        key(KeyEvent.KEYCODE_ENTER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Start times serve as row identities. Rows begin at least a minute apart, so each start
        // time is distinct.
        assertFalse(time + " still in " + startTimes(), startTimes().contains(time));
        assertTrue(next + " gone from " + startTimes(), startTimes().contains(next));
    }

    @Test
    public void insertBeforeAndAfterAddEntriesAMinuteFromTheTappedRow() {
        // Worked: Driving starts at minute d. Insert before adds Working at d-1. Insert after, on
        // the Driving row (now index 2), adds POA at d+1. So Working, Driving and POA each last
        // one minute, up to the last Resting at d+2.
        tap(1, 2);
        apply(EUDriveTime.DriverActivity.OTHER);
        tap(2, 3);
        apply(EUDriveTime.DriverActivity.POA_OTHER);
        assertEquals(List.of("Resting", "Working for 00h 01m", "Driving for 00h 01m", "POA for 00h 01m", "Resting"), rows());
    }

    @Test
    public void clearLogEmptiesTheList() {
        clearLog();
        // The adapter count covers all the data, not only the rows on screen, so zero means the
        // log itself is empty.
        assertEquals(0, log().getAdapter().getCount());
    }

    @Test
    public void exportWritesTheDatabaseAndImportRestoresIt() throws Exception {
        List<String> before = rows();
        // With the permission granted, export and import skip the permission request that the
        // denied-permission test covers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File backup = file("backup.db");
        menu(R.id.menu_export);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(backup));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // The exported database's driverlog table holds the three rows made in start().
            assertEquals(3, db.rawQuery("select * from driverlog", null).getCount());
        }
        clearLog();
        assertEquals(0, log().getAdapter().getCount());
        menu(R.id.menu_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(backup));
        assertEquals(before, rows());
    }

    @Test
    public void sendLogAttachesTheRowsAsText() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String driving = ((TextView) log().getChildAt(1).findViewById(R.id.tvLogRowItemStartTime)).getText().toString();
        menu(R.id.menu_send_log);
        String text = sent("text/plain");
        // The text must be one header line, then one line per row: digits, a space, the activity
        // name in capitals and a tab, each line ending in a newline.
        assertTrue(text, text.matches("(?s)[^\n]*\n\\d+ RESTING\t[^\n]*\n\\d+ DRIVING\t[^\n]*\n\\d+ RESTING\t[^\n]*\n"));
        assertTrue(text, text.contains(" " + driving));
    }

    @Test
    public void sendDatabaseAttachesTheDatabase() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.menu_send_database);
        // A SQLite database file begins with the header "SQLite format 3", so this shows the
        // attachment is the database file itself.
        assertTrue(sent("application/vnd.sqlite3").startsWith("SQLite format 3"));
    }

    @Test
    public void deniedStoragePermissionShowsAccessDeniedAndDoesNotExport() {
        menu(R.id.menu_export);
        // Without the permission, Robolectric records the request as a started activity with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.Error_Access_denied), ShadowToast.getTextOfLatestToast());
        // The permission request was already taken above, so null means no picker was started
        // after the denial.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void importingANonDatabaseFileIsRefusedAndKeepsTheLog() throws Exception {
        List<String> before = rows();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File text = file("notes.txt");
        Files.write(text.toPath(), "Notes: this is not a database.".getBytes());
        menu(R.id.menu_import);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(text));
        // Opened afresh, the log is read from the database file itself.
        AppHost.openFromDrawer(activity, R.string.Summary);
        AppHost.openFromDrawer(activity, R.string.Log_Editor);
        // The rows equal those read before the import, so the refused import left the stored log
        // unchanged.
        assertEquals(before, rows());
    }
}
