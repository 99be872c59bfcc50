/*
 * Shows the driver activity log from the database as a list: one row per entry with an icon, its
 * GMT start time, how long it lasted (the last entry is measured to now) and day and shift
 * separators. Tapping a row, while the service is bound, offers edit, delete, insert before and
 * insert after; EditLogEntry is given this fragment, and insertRow and updateRow are the public
 * methods that write a change, reload the list and set bEdited. The bound service is paused while
 * the log is open. onPause unpauses it and, after edits, calls setReset(true) on its euDriveTime.
 * The menu clears the log, exports or imports the database through the document picker, or emails
 * the log or database.
 */
package com.dranotro.tachoguardlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuProvider;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LogEditorFragment extends ListFragment {

    /**
     * Taken from the host activity in onCreateView; its isBound flag gates pausing, the row
     * dialog, clearing the log and emailing the database.
     */
    private EUTimerServiceHelper euTimerServiceHelper;
    /**
     * Default shared preferences; bindView reads show_local_time_on_log from it.
     */
    private SharedPreferences prefs;
    /**
     * Set by every change to the log (delete, insert, update, clear) and consumed in onPause,
     * which calls setReset(true) once and clears it.
     */
    private boolean bEdited = false;
    /**
     * Request codes for the storage permission prompt; onRequestPermissionsResult uses them to
     * resume whichever menu action asked: export, import, email log or email database.
     */
    final private int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT = 123;
    final private int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_IMPORT = 124;
    final private int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_LOG = 125;
    final private int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_DB = 126;

    /**
     * Request codes for the document picker; onActivityResult restores from an OPEN_FILE result
     * and backs up to a CREATE_FILE result.
     */
    private static final int OPEN_FILE = 200;
    private static final int CREATE_FILE = 201;

    /**
     * The cursor on screen; updateData closes the old one before replacing it and hands the same
     * object to the adapter, so this field and mAdapter.getCursor() refer to one cursor.
     */
    private Cursor cursor;
    private DataBackup dataBackup;
    private CustomCursorAdapter mAdapter;
    private MenuProvider menuProvider;
    /**
     * The host activity's buttons view, hidden while this fragment's view exists and shown again
     * in onDestroyView.
     */
    private View buttonsView;

    /**
     * Binds each log row to log_row_item; bindView moves the shared cursor to neighbouring rows to
     * work out the duration and separators, then moves it back to the bound row.
     */
    private class CustomCursorAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        CustomCursorAdapter(Context localContext, Cursor cursor) {
            super(localContext, cursor, 0);
            mInflater = LayoutInflater.from(localContext);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DriverActivity driverActivity, driverActivityPrev;
            TextView ivLogRowSeparatorNewDay = view.findViewById(R.id.ivLogRowSeparatorNewDay);
            TextView ivLogRowSeparatorNewShift = view.findViewById(R.id.ivLogRowSeparatorNewShift);
            ImageView ivLogRowItemMM = view.findViewById(R.id.ivLogRowItemMM);

            ImageView ivLogRowItemImage = view.findViewById(R.id.ivLogRowItemImage);
            TextView tvLogRowItemActivity = view.findViewById(R.id.tvLogRowItemActivity);
            TextView tvLogRowItemStartTime = view.findViewById(R.id.tvLogRowItemStartTime);
            ImageView ivLogRowItemHolidayPeriod = view.findViewById(R.id.ivLogRowItemHolidayPeriod);
            ImageView ivLogRowItemComp1 = view.findViewById(R.id.ivLogRowItemComp1);
            ImageView ivLogRowItemComp2 = view.findViewById(R.id.ivLogRowItemComp2);

            try {
                int nRow = cursor.getPosition();
                // Activity, StartDate and Flags are looked up by name; a missing column throws,
                // and the catch at the end leaves the row as far as it was bound.
                driverActivity = EUDriveTime.DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
                long startMilli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
                // The day key uses GMT, so day separators follow GMT dates: entries at 23:30 and
                // 00:30 GMT fall on different days even where the local date is the same.
                String curDate = getDate(startMilli, "dd/MM/yyyy", true);
                String prevDate = "";
                int flags = cursor.getInt(cursor.getColumnIndexOrThrow("Flags"));

                // With show_local_time_on_log on, the GMT time is followed by the device-local
                // time, both as HH:mm:ss.
                if (prefs.getBoolean("show_local_time_on_log", false))
                    tvLogRowItemStartTime.setText(getDate(startMilli, "HH:mm:ss", true) + " (GMT) " + getDate(startMilli, "HH:mm:ss", false) + " (L)");
                else
                    tvLogRowItemStartTime.setText(getDate(startMilli, "HH:mm:ss", true) + " (GMT)");

                String activityText = "";
                switch (driverActivity) {
                    case DRIVING:
                        ivLogRowItemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eu_drive));
                        ivLogRowItemImage.setBackgroundColor(ContextCompat.getColor(context, R.color.drive));
                        activityText = getResources().getString(R.string.Driving);
                        break;
                    case POA_OTHER:
                        ivLogRowItemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eu_poa));
                        ivLogRowItemImage.setBackgroundColor(ContextCompat.getColor(context, R.color.poa));
                        activityText = getResources().getString(R.string.POA);
                        break;
                    case OTHER:
                        ivLogRowItemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eu_other_work));
                        ivLogRowItemImage.setBackgroundColor(ContextCompat.getColor(context, R.color.other));
                        activityText = getResources().getString(R.string.Working);
                        break;
                    case RESTING:
                        ivLogRowItemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eu_rest));
                        ivLogRowItemImage.setBackgroundColor(ContextCompat.getColor(context, R.color.rest));
                        activityText = getResources().getString(R.string.Resting);
                        break;
                    case POA_REST:
                        ivLogRowItemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.eu_poa));
                        ivLogRowItemImage.setBackgroundColor(ContextCompat.getColor(context, R.color.poa));
                        activityText = getResources().getString(R.string.POA_as_rest);
                        break;
                }

                // The icon is capped at 2.5 times the activity text size in both directions; a 40
                // px text size gives a 100 px limit.
                ivLogRowItemImage.setMaxHeight((int) (tvLogRowItemActivity.getTextSize() * 2.5f));
                ivLogRowItemImage.setMaxWidth((int) (tvLogRowItemActivity.getTextSize() * 2.5f));

                // An entry lasts until the next one starts. The last entry is still running, so it
                // is measured to the current time. Example: a start of 10:00 and a next start of
                // 12:30 give 9000 seconds, which formatTime shows as 02 hours 30 minutes.
                long duration;
                if (cursor.isLast())
                    duration = System.currentTimeMillis() - startMilli;
                else {
                    // Peeks at the next row, then returns to nRow so the later reads stay on the
                    // bound row.
                    cursor.moveToPosition(nRow + 1);
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate")) - startMilli;
                    cursor.moveToPosition(nRow);
                }
                tvLogRowItemActivity.setText(activityText + " for " + formatTime((int) (duration / 1000)));

                // These flag bits are shown only for rest entries. Bit 3 shows the holiday-period
                // icon. Bit 0 reveals the two compensation icons, and bits 1 and 2 pick on or off
                // for each. Example: flags 0x0B (bits 0, 1 and 3) shows the holiday icon, Comp1 on
                // and Comp2 off.
                if (driverActivity == EUDriveTime.DriverActivity.RESTING) {
                    if ((flags & (1 << 3)) != 0)
                        ivLogRowItemHolidayPeriod.setVisibility(View.VISIBLE);
                    else
                        ivLogRowItemHolidayPeriod.setVisibility(View.INVISIBLE);

                    if ((flags & 1) != 0) {
                        ivLogRowItemComp1.setVisibility(View.VISIBLE);
                        ivLogRowItemComp2.setVisibility(View.VISIBLE);
                        ivLogRowItemComp1.setImageDrawable(ContextCompat.getDrawable(context, (flags & (1 << 1)) != 0 ? R.drawable.comp_owed_on_lc : R.drawable.comp_owed_off));
                        ivLogRowItemComp2.setImageDrawable(ContextCompat.getDrawable(context, (flags & (1 << 2)) != 0 ? R.drawable.comp_owed_on_lc : R.drawable.comp_owed_off));
                    } else {
                        ivLogRowItemComp1.setVisibility(View.INVISIBLE);
                        ivLogRowItemComp2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ivLogRowItemComp1.setVisibility(View.INVISIBLE);
                    ivLogRowItemComp2.setVisibility(View.INVISIBLE);
                    ivLogRowItemHolidayPeriod.setVisibility(View.INVISIBLE);
                }

                // The first row always gets a day separator. A later row gets one only when its
                // GMT date differs from the previous row's.
                boolean bAddSeparatorNewDay = false, bAddSeparatorShift = true;
                if (nRow == 0) {
                    bAddSeparatorNewDay = true;
                    bAddSeparatorShift = true;
                } else {
                    cursor.moveToPosition(nRow - 1);
                    long prevStartMilli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
                    prevDate = getDate(prevStartMilli, "dd/MM/yyyy", true);
                    if (curDate.contentEquals(prevDate))
                        bAddSeparatorNewDay = false;
                    else
                        bAddSeparatorNewDay = true;
                    cursor.moveToPosition(nRow);
                }
                if (bAddSeparatorNewDay) {
                    ivLogRowSeparatorNewDay.setText(curDate);
                    ivLogRowSeparatorNewDay.setVisibility(View.VISIBLE);
                } else
                    ivLogRowSeparatorNewDay.setVisibility(View.GONE);

                // A shift separator goes before a non-RESTING entry unless the rest preceding it was shorter than 9 hours
                if (driverActivity != EUDriveTime.DriverActivity.RESTING) {
                    // Walks back over the unbroken run of RESTING and POA_REST entries just before
                    // this one. prev_break_start ends at the start of the earliest of them, or
                    // stays at startMilli when the previous entry is not a rest. k stops at the
                    // first non-rest entry, or reaches -1 when every earlier row is a rest.
                    if (nRow != 0) {
                        long prev_break_start = startMilli;
                        int k;
                        for (k = nRow - 1; k >= 0; k--) {
                            cursor.moveToPosition(k);
                            driverActivityPrev = EUDriveTime.DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
                            if ((driverActivityPrev == EUDriveTime.DriverActivity.RESTING) || (driverActivityPrev == EUDriveTime.DriverActivity.POA_REST))
                                prev_break_start = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
                            else
                                break;
                        }
                        cursor.moveToPosition(nRow);
                        // Example: DRIVING 08:00, RESTING 10:00, POA_REST 12:00, DRIVING 20:00.
                        // The walk stops at row 0 with prev_break_start 10:00; 10 h is not under 9
                        // h, so the separator shows. If the rest began at 14:00, the gap is 6 h
                        // and the separator is hidden. With k at -1 the separator stays.
                        if ((startMilli - prev_break_start) < (9 * 3600000) && (k >= 0))
                            bAddSeparatorShift = false;
                    }
                } else
                    bAddSeparatorShift = false;
                // Flag bit 0x10 shows ivLogRowItemMM only on rows with a shift separator; on other
                // rows the icon is removed from the layout.
                if (bAddSeparatorShift) {
                    ivLogRowSeparatorNewShift.setText(getResources().getString(R.string.Shift));
                    ivLogRowSeparatorNewShift.setVisibility(View.VISIBLE);
                    if ((flags & 0x0010) != 0)
                        ivLogRowItemMM.setVisibility(View.VISIBLE);
                    else
                        ivLogRowItemMM.setVisibility(View.INVISIBLE);
                }
                else {
                    ivLogRowSeparatorNewShift.setVisibility(View.GONE);
                    ivLogRowItemMM.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Only inflates the layout; bindView sets every field, so recycled rows are fully rebound.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.log_row_item, parent, false);
        }

    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public LogEditorFragment() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_log, container, false);
        // The provider is added to the activity here and removed in onDestroyView, so the log menu
        // exists only while this view does.
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.activity_log_editor_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return onItemSelected(menuItem);
            }
        };
        getActivity().addMenuProvider(menuProvider);

        // The host must be an ABActivity; the cast throws otherwise.
        euTimerServiceHelper = ((ABActivity) getActivity()).getEUTimerServiceHelper();

        // Pause the service while the log is open for editing
        if (euTimerServiceHelper.isBound)
            euTimerServiceHelper.boundService.setPaused(true);

        // The database stays open for the life of the view and is closed in onDestroyView.
        dataBackup = new DataBackup(getActivity());
        dataBackup.openDB();

        // Reset so that the first updateData, run from onResume, builds a new adapter instead of
        // swapping into an earlier one.
        mAdapter = null;
        cursor = null;
        buttonsView = getActivity().findViewById(R.id.buttons);
        buttonsView.setVisibility(View.GONE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        return v;

    }

    @Override
    public void onDestroyView() {
        // Undoes onCreateView: closes the cursor and the database, removes the menu and shows the
        // hidden buttons again.
        super.onDestroyView();
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        dataBackup.closeDB();
        getActivity().removeMenuProvider(menuProvider);
        buttonsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Editing is offered only while the service is bound; otherwise the tap is ignored.
        if (euTimerServiceHelper.isBound) {
            // The visibility of the tapped row's shift separator is captured now and passed to the
            // edit dialog as is_MM.
            TextView ivLogRowSeparatorNewShift = v.findViewById(R.id.ivLogRowSeparatorNewShift);
            String[] itemNames = {getResources().getString(R.string.Edit), getResources().getString(R.string.Delete), getResources().getString(R.string.Insert_Before), getResources().getString(R.string.Insert_After)};

            AlertDialog.Builder logEditorBuilder = new AlertDialog.Builder(getActivity());

            logEditorBuilder.setTitle(getResources().getString(R.string.Log_Editor));
            logEditorBuilder.setSingleChoiceItems(itemNames, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The cursor is moved to the tapped row first because each action below reads
                    // the current row. Choice indexes 0 to 3 follow the order of itemNames.
                    mAdapter.getCursor().moveToPosition(position);
                    switch (item) {
                        case 0:
                            editSelectedEntry(ivLogRowSeparatorNewShift.getVisibility() != View.GONE);
                            break;
                        case 1:
                            deleteSelectedEntry();
                            break;
                        case 2:
                            insertBeforeSelectedEntry();
                            break;
                        case 3:
                            insertAfterSelectedEntry();
                            break;
                    }
                    dialog.dismiss();
                }
            });
            logEditorBuilder.show();
        }
    }

    @Override
    public void onResume() {
        // The list is reloaded on every resume, and this also pauses the service again.
        super.onResume();
        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After edits, setReset(true) is called on euDriveTime before the service is unpaused;
        // clearing bEdited stops the next pause from repeating it.
        if (euTimerServiceHelper.isBound) {
            if (bEdited) {
                euTimerServiceHelper.boundService.euDriveTime.setReset(true);
                bEdited = false;
            }
            euTimerServiceHelper.boundService.setPaused(false);
        }
    }

    /**
     * Reloads all rows: it closes the old cursor and fetches a new one, then either builds the
     * adapter on first use or swaps the cursor in and refreshes the list.
     */
    private void updateData() {
        if (euTimerServiceHelper.isBound)
            euTimerServiceHelper.boundService.setPaused(true);
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        cursor = dataBackup.getAllRows();
        if (mAdapter == null) {
            mAdapter = new CustomCursorAdapter(getActivity(), cursor);
            setListAdapter(mAdapter);
        } else {
            mAdapter.swapCursor(cursor);
            mAdapter.notifyDataSetChanged();
        }
    }

    private String formatTime(int seconds) {
        // Whole hours and leftover minutes, with seconds dropped, each padded to two digits and
        // followed by the localized unit strings; 3725 seconds gives 01 and 02.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        return String.format("%02d" + getResources().getString(R.string.h) + " %02d" + getResources().getString(R.string.m), hours, minutes);
    }

    // Parse and gather data for the Edit Log entry dialog
    private void editSelectedEntry(boolean is_MM) {
        // Limits the new time to at least one minute after the previous entry and one minute
        // before the next. For the last entry the upper limit is one minute before now, cut to
        // whole seconds. A zero from getDateBefore is left at zero. Example: neighbours at 10:00
        // and 12:00 give 10:01 to 11:59.
        try {
            Cursor cursor = mAdapter.getCursor();
            int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("rowId"));
            DriverActivity activity = DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
            long milli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
            // Flags are read through the field cursor, the same object the adapter holds after
            // updateData.
            int flags = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("Flags"));
            long before_milli = dataBackup.getDateBefore(milli);
            if (before_milli != 0)
                before_milli += 60000;
            long after_milli = dataBackup.getDateAfter(milli);
            if (after_milli != 0)
                after_milli -= 60000;
            else
                after_milli = (System.currentTimeMillis() / 1000) * 1000 - 60000;
            new EditLogEntry(this, rowId, activity, milli, before_milli, after_milli, flags, is_MM,true).askForEdit();
        } catch (Exception ignored) {
        }
    }

    private void deleteSelectedEntry() {
        try {
            // The list is reloaded and bEdited set only when deleteRow reports success.
            int rowId = mAdapter.getCursor().getInt(cursor.getColumnIndexOrThrow("rowId"));
            if (dataBackup.deleteRow(rowId)) {
                updateData();
                bEdited = true;
            }
        } catch (Exception ignored) {
        }
    }

    private void insertBeforeSelectedEntry() {
        // Proposes one minute before the selected entry, in a range from one minute after the
        // previous entry up to that time. Example: previous 09:00 and selected 10:00 give 09:01 to
        // 09:59, with 09:59 proposed. A zero StartDate is replaced by now, cut to whole seconds.
        // Flags start at zero.
        try {
            Cursor cursor = mAdapter.getCursor();
            int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("rowId"));
            DriverActivity activity = DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
            long milli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
            long before_milli = dataBackup.getDateBefore(milli);
            if (before_milli != 0)
                before_milli += 60000;
            if (milli == 0)
                milli = (System.currentTimeMillis() / 1000) * 1000;
            new EditLogEntry(this, rowId, activity, milli - 60000, before_milli, milli - 60000, 0, false,false).askForEdit();
        } catch (Exception ignored) {
        }
    }

    private void insertAfterSelectedEntry() {
        // Proposes one minute after the selected entry, bounded by one minute before the next
        // entry or, for the last entry, one minute before now. Example: selected 10:00 and next
        // 12:00 give 10:01 to 11:59. A zero StartDate is left at zero.
        try {
            Cursor cursor = mAdapter.getCursor();
            int rowId = cursor.getInt(cursor.getColumnIndexOrThrow("rowId"));
            DriverActivity activity = DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
            long milli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
            long after_milli = dataBackup.getDateAfter(milli);
            if (milli != 0)
                milli += 60000;
            if (after_milli != 0)
                after_milli -= 60000;
            else
                after_milli = (System.currentTimeMillis() / 1000) * 1000 - 60000;
            new EditLogEntry(this, rowId, activity, milli, milli, after_milli, 0, false,false).askForEdit();
        } catch (Exception ignored) {
        }
    }

    // Insert an entry into the log
    public void insertRow(DriverActivity activity, long exactTime, int flags) {
        // After the write, the list is reloaded, which pauses the service again, and bEdited makes
        // onPause call setReset(true).
        dataBackup.storeAtTime(activity, exactTime, flags);
        updateData();
        bEdited = true;
    }

    // Update the modified entry into the log
    public void updateRow(int rowId, DriverActivity activity, long exactTime, int flags) {
        // Same follow-up as insertRow: reload, then mark the log edited.
        dataBackup.updateRow(rowId, activity, exactTime, flags);
        updateData();
        bEdited = true;
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe and
     * setTimeZone changes it. When convertToUTC is false, the device's default zone is used.
     */
    private static String getDate(long milliSeconds, String dateFormat, boolean convertToUTC) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        if (convertToUTC)
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    private boolean onItemSelected(MenuItem item) {
        // Returns true for the five handled ids, even when clearing is skipped because the service
        // is unbound, and false for any other id so the host can handle it.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_clear_log) {
            if (euTimerServiceHelper.isBound) {
                // Clearing asks for confirmation; only Yes deletes every row, reloads and marks
                // the log edited.
                AlertDialog.Builder logEditorBuilder = new AlertDialog.Builder(getActivity());
                logEditorBuilder.setTitle(getResources().getString(R.string.Confirm));
                logEditorBuilder.setMessage(getResources().getString(R.string.Are_you_sure));
                logEditorBuilder.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dataBackup.deleteAllRows();
                        updateData();
                        bEdited = true;
                        dialog.dismiss();
                    }
                });
                logEditorBuilder.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                logEditorBuilder.create().show();
            }

        } else if (itemId == R.id.menu_export) {
            try {
                // Each file action first checks WRITE_EXTERNAL_STORAGE. When it is not granted,
                // the request code tells onRequestPermissionsResult which action to run once the
                // user answers. If the check or request throws, the action runs directly.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT);
                else
                    createFile();
            } catch (Exception e) {
                createFile();
            }
        } else if (itemId == R.id.menu_import) {
            try {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_IMPORT);
                else
                    openFile();
            } catch (Exception e) {
                openFile();
            }
        } else if (itemId == R.id.menu_send_log) {
            try {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_LOG);
                else
                    emailLog();
            } catch (Exception e) {
                emailLog();
            }
        } else if (itemId == R.id.menu_send_database) {
            try {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_DB);
                else
                    emailDB();
            } catch (Exception e) {
                emailDB();
            }
        } else
            return false;
        return true;
    }

    private void writeToFile(String data, boolean overwrite) {
        try {
            // FileWriter's second argument means append, so overwrite true truncates
            // TachoGuard.txt and false adds to its end. Each call writes data plus a line break,
            // and IO errors are ignored.
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TachoGuard.txt"), !overwrite));
            writer.append(data);
            writer.newLine();
            writer.close();
        } catch (IOException ignored) {
        }
    }

    // Email the whole database pulled from log editor
    private void emailDB() {
        try {
            // TachoGuard.db is shared from the app's external Downloads folder, through
            // FileProvider with authority packageName + ".provider", only when the service is
            // bound and backupDB returns true; all exceptions are ignored.
            if (euTimerServiceHelper.isBound) {
                if (euTimerServiceHelper.boundService.backupDB()) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/vnd.sqlite3");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.Database));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.Please_find_attached_my_driving_database));
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TachoGuard.db")));
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Choose_preferred_app)));
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Email the log in text form
    private void emailLog() {
        try {
            // Rewrites TachoGuard.txt from scratch with a header and one tab-separated line per
            // entry, then offers it through a chooser.
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TachoGuard.txt"), false));
            writer.append(getResources().getString(R.string.Activity) + "\t" + getResources().getString(R.string.Start_Time) + "\t\t\t\t" + getResources().getString(R.string.Notes));
            writer.newLine();
            // only the last 50000 entries go into the attachment
            int nStart = (cursor.getCount() > 50000) ? cursor.getCount() - 50000 : 0;
            // Example: 60000 rows start at position 10000. An empty log makes moveToPosition fail,
            // so the file keeps only its header and nothing is sent.
            if (!cursor.moveToPosition(nStart)) {
                writer.close();
                return;
            }
            DriverActivity driverActivity;
            while ((!cursor.isAfterLast())) {
                try {
                    // Column 0 is taken as the row id. Each line holds the id, the activity name
                    // and the GMT date-time; when bit 0 is set, notes for bits 1 and 2 follow. A
                    // row that fails to read is skipped.
                    int rowId = cursor.getInt(0);
                    driverActivity = DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
                    long milli = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate"));
                    int flags = cursor.getInt(cursor.getColumnIndexOrThrow("Flags"));
                    String line = rowId + " " + driverActivity + "\t" + getDate(milli, "dd/MM/yyyy HH:mm:ss", true) + " (GMT)\t";

                    if ((flags & 0x01) != 0) {
                        line += "\t" + getResources().getString(R.string.Reduced_weekly_rest_enabled) + "\t";
                        if ((flags & 0x02) != 0)
                            line += getResources().getString(R.string.Comp_1_claimed) + "\t";
                        if ((flags & 0x04) != 0)
                            line += getResources().getString(R.string.Comp_2_claimed) + "\t";

                    }
                    writer.append(line);
                    writer.newLine();
                } catch (Exception ignored) {
                }
                // The loop ends past the last row, leaving the shared cursor there.
                cursor.moveToNext();
            }
            writer.close();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.Log));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.Please_find_attached_my_driving_log));
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TachoGuard.txt")));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Choose_preferred_app)));
        } catch (IOException e) {
            // Only IOException is reported, as a toast with its message.
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Resumes the pending action when the first result is granted. An empty result, as when
        // the prompt is cancelled, or a denial shows the access-denied toast.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EXPORT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    createFile();
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.Error_Access_denied), Toast.LENGTH_LONG).show();
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_IMPORT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openFile();
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.Error_Access_denied), Toast.LENGTH_LONG).show();
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_LOG: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    emailLog();
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.Error_Access_denied), Toast.LENGTH_LONG).show();
                break;
            }
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_EMAIL_DB: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    emailDB();
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.Error_Access_denied), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    private void openFile() {
        // Any file type can be picked; the chosen URI arrives in onActivityResult under OPEN_FILE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, OPEN_FILE);
    }

    private void createFile() {
        // The picker suggests the name TachoGuard.db with the SQLite MIME type; the new document's
        // URI arrives under CREATE_FILE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.sqlite3");
        intent.putExtra(Intent.EXTRA_TITLE, "TachoGuard.db");
        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled pickers and null results do nothing; otherwise the service restores the
        // database from, or backs it up to, the chosen URI.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == OPEN_FILE) {
                if (resultData != null)
                    euTimerServiceHelper.boundService.restoreDBFromURI(resultData.getData());
            } else if (requestCode == CREATE_FILE) {
                if (resultData != null)
                    euTimerServiceHelper.boundService.backupDBToURI(resultData.getData());
            }
        }
    }
}
