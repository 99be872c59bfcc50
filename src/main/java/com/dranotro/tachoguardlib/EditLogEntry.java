/*
 * Shows a dialog for creating or editing one driver log row: its activity, a GMT date and time,
 * and a set of option flags. The constructor decodes rowOptions into checkboxes and wires a
 * spinner whose selection decides which checkboxes are visible. It also hooks the date and time
 * labels to picker dialogs that write into one shared GMT Calendar. On Apply, the chosen activity,
 * the calendar's millisecond time and flags rebuilt from the relevant checkboxes go back to the
 * LogEditorFragment through updateRow or insertRow; Cancel or the back key only dismiss. Callers
 * construct the object and then call askForEdit to display it.
 */
package com.dranotro.tachoguardlib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

class EditLogEntry
{
	private final LogEditorFragment logEditor;
	/**
	 * Holds the entry's time for the whole dialog. Both picker listeners and the Apply handler
	 * read and write it, and its GMT zone means every field read or set here is a GMT field.
	 */
	private final Calendar curCalendar;
	private final Dialog dialog;
    private final Spinner spActivity;
    private final TextView tvDate;
    private final TextView tvTime;
    private final CheckBox cbReducedWeeklyRestAllowed;
    private final CheckBox cbHolidayPeriod;
    private final CheckBox cbTakeComp1ThisRestPeriod;
    private final CheckBox cbTakeComp2ThisRestPeriod;
    private final CheckBox cbMultiManning;

    /**
     * Only hour and minute change here. Seconds and milliseconds carried over from the original
     * timestamp stay in curCalendar, even though the label always prints 00 seconds.
     */
    private final TimePickerDialog.OnTimeSetListener onTimeSetListener =
        new TimePickerDialog.OnTimeSetListener()
        {
			public void onTimeSet(TimePicker view, int hour, int min)
			{
				curCalendar.set(Calendar.HOUR_OF_DAY, hour);
				curCalendar.set(Calendar.MINUTE, min);
				tvTime.setText(logEditor.getResources().getString(R.string.Time) +
                    String.format(" %02d:%02d:%02d",
                        curCalendar.get(Calendar.HOUR_OF_DAY),
                        curCalendar.get(Calendar.MINUTE),
                        0));
			}
		};

    private final DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                // The month arrives zero-based, as Calendar uses it, so it is stored unchanged and
                // printed plus one: picker month 2 is stored as 2 and shown as 03.
                public void onDateSet(DatePicker view, int year, int month, int day)
                {
                    curCalendar.set(Calendar.YEAR, year);
                    curCalendar.set(Calendar.MONTH, month);
                    curCalendar.set(Calendar.DAY_OF_MONTH, day);
                    tvDate.setText(logEditor.getResources().getString(R.string.Date) +
                        String.format(" %02d-%02d-%04d",
                            curCalendar.get(Calendar.DAY_OF_MONTH),
                            curCalendar.get(Calendar.MONTH) + 1,
                            curCalendar.get(Calendar.YEAR)));
                    // The time label is rebuilt from the same calendar so that both labels agree
                    // with it after a date change.
                    tvTime.setText(logEditor.getResources().getString(R.string.Time) +
                        String.format(" %02d:%02d:%02d",
                            curCalendar.get(Calendar.HOUR_OF_DAY),
                            curCalendar.get(Calendar.MINUTE),
                            0));
                }
            };

    /**
     * rowId is used only on the edit path, and bIsShiftStart decides whether the multi-manning box
     * may appear for non-rest activities. Every view is built and wired here, but nothing is shown
     * until askForEdit.
     */
    EditLogEntry(final LogEditorFragment logEditor, final int rowId, EUDriveTime.DriverActivity driverActivity,
       long timestamp, long created, long entered, int rowOptions, final boolean bIsShiftStart, final boolean bEdit)
    {
        this.logEditor = logEditor;
        curCalendar = Calendar.getInstance();
		// The zone is set before the time so that every later field read (labels, picker defaults)
		// gives GMT values of the timestamp.
		curCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        curCalendar.setTimeInMillis(timestamp);

        dialog = new Dialog(logEditor.getActivity());
        dialog.setContentView(R.layout.dialog_log_entry);
		dialog.setTitle(logEditor.getResources().getString(bEdit ? R.string.Edit_Log_Entry_GMT : R.string.Create_Log_Entry_GMT));
        cbHolidayPeriod = dialog.findViewById(R.id.cbDialogLogEntryHolidayPeriod);
        cbReducedWeeklyRestAllowed = dialog.findViewById(R.id.cbDialogLogEntryAllowRedRest);
        cbTakeComp1ThisRestPeriod = dialog.findViewById(R.id.cbDialogLogEntryComp1);
        cbTakeComp2ThisRestPeriod = dialog.findViewById(R.id.cbDialogLogEntryComp2);
        cbMultiManning = dialog.findViewById(R.id.cbMultiManning);

        // Flags are decoded only for the group that fits the initial activity. A RESTING row seeds
        // the four rest boxes and leaves multi-manning unchecked, and any other row seeds only
        // multi-manning. For example, rowOptions holding only CLAIM_COMP1 checks just the Comp1
        // box.
        if(driverActivity == EUDriveTime.DriverActivity.RESTING)
        {
            cbHolidayPeriod.setChecked((rowOptions & EUDriveTime.ActivityFlags.REST_HOLIDAY_PERIOD) != 0);
            cbReducedWeeklyRestAllowed.setChecked((rowOptions & EUDriveTime.ActivityFlags.REST_WEEKLY_REDUCED_ENABLED) != 0);
            cbTakeComp1ThisRestPeriod.setChecked((rowOptions & EUDriveTime.ActivityFlags.CLAIM_COMP1) != 0);
            cbTakeComp2ThisRestPeriod.setChecked((rowOptions & EUDriveTime.ActivityFlags.CLAIM_COMP2) != 0);
        }
        else cbMultiManning.setChecked((rowOptions & EUDriveTime.ActivityFlags.MULTI_MANNING_ENABLED) != 0);

        spActivity = dialog.findViewById(R.id.sptvDialogLogEntryActivity);
        // Spinner positions are treated as DriverActivity values, through fromInteger(position) on
        // selection and setSelection(driverActivity.value) below, so the array resource's order
        // must match the enum values.
        ArrayAdapter<CharSequence> adapter =
            ArrayAdapter.createFromResource(logEditor.getActivity(), R.array.dialog_log_entry_spin, R.layout.spinner_list);
        spActivity.setAdapter(adapter);
    	spActivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					EUDriveTime.DriverActivity selectedActivity = EUDriveTime.DriverActivity.fromInteger(position);
					// This only toggles visibility: hidden boxes keep their checked state, and
					// Apply decides which ones it reads. Activities not listed fall to default and
					// leave visibility as it was.
					switch(selectedActivity)
					{
						case RESTING:
                            cbReducedWeeklyRestAllowed.setVisibility(View.VISIBLE);
                            cbHolidayPeriod.setVisibility(View.VISIBLE);
                            cbTakeComp1ThisRestPeriod.setVisibility(View.VISIBLE);
                            cbTakeComp2ThisRestPeriod.setVisibility(View.VISIBLE);
                            cbMultiManning.setVisibility(View.GONE);
							break;
						
						case DRIVING:
						case OTHER:
                        case POA_OTHER:
                        case POA_REST:
                            cbReducedWeeklyRestAllowed.setVisibility(View.GONE);
                            cbHolidayPeriod.setVisibility(View.GONE);
                            cbTakeComp1ThisRestPeriod.setVisibility(View.GONE);
                            cbTakeComp2ThisRestPeriod.setVisibility(View.GONE);
                            // Multi-manning is offered for these activities only when the entry
                            // starts a shift.
                            cbMultiManning.setVisibility(bIsShiftStart ? View.VISIBLE : View.GONE);
							break;
						
						default:
							break;
					}
				}

    			@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
    		}
    	);
    	// Setting the selection fires onItemSelected, so the initial checkbox visibility follows
    	// the entry's activity.
    	spActivity.setSelection(driverActivity.value);
        tvDate = dialog.findViewById(R.id.tvDialogLogEntryDate);
        tvDate.setText(logEditor.getResources().getString(R.string.Date) +
            " " + String.format("%02d-%02d-%04d",
            curCalendar.get(Calendar.DAY_OF_MONTH),
            curCalendar.get(Calendar.MONTH) + 1,
            curCalendar.get(Calendar.YEAR)));
        tvDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                new DatePickerDialog(logEditor.getActivity(), 0, onDateSetListener,
                    curCalendar.get(Calendar.YEAR),
                    curCalendar.get(Calendar.MONTH),
                    curCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    	tvTime = dialog.findViewById(R.id.tvDialogLogEntryTime);
        tvTime.setText(logEditor.getResources().getString(R.string.Time) +
            " " + String.format("%02d:%02d:%02d",
            curCalendar.get(Calendar.HOUR_OF_DAY),
            curCalendar.get(Calendar.MINUTE),
            0));
        tvTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This is a 24-hour picker (last argument true), seeded with the calendar's GMT
                // hour and minute.
                TimePickerDialog timeDlg = new TimePickerDialog(logEditor.getActivity(),
                    onTimeSetListener,
                    curCalendar.get(Calendar.HOUR_OF_DAY),
                    curCalendar.get(Calendar.MINUTE),
					true
                );

				timeDlg.setTitle("GMT");
				timeDlg.show();
            }
        });

        Button btCancel = dialog.findViewById(R.id.btDialogLogEntryCancel);
        btCancel.setOnClickListener(new View.OnClickListener()
            {
    			@Override
				public void onClick(View v)
    			{
					dialog.dismiss();
    			}
    		}
    	);
    	
        Button btApply = dialog.findViewById(R.id.btDialogLogEntryApply);
        btApply.setOnClickListener(new View.OnClickListener()
            {
    			@Override
				public void onClick(View v)
    			{
    				// Flags are rebuilt from zero so that only options relevant to the chosen
    				// activity survive. RESTING reads the four rest boxes and POA_REST stores no
    				// flags. Every other activity reads multi-manning even when it is hidden, so a
    				// row that does not start a shift keeps the multi-manning flag it was seeded
    				// with. For example, DRIVING with multi-manning checked gives
    				// MULTI_MANNING_ENABLED alone.
    				EUDriveTime.DriverActivity activity = EUDriveTime.DriverActivity.fromInteger(spActivity.getSelectedItemPosition());
                    int rowOptions = 0;
                    if(activity == EUDriveTime.DriverActivity.RESTING)
                    {
                        if(cbHolidayPeriod.isChecked()) rowOptions |= EUDriveTime.ActivityFlags.REST_HOLIDAY_PERIOD;
                        if(cbReducedWeeklyRestAllowed.isChecked()) rowOptions |= EUDriveTime.ActivityFlags.REST_WEEKLY_REDUCED_ENABLED;
                        if(cbTakeComp1ThisRestPeriod.isChecked()) rowOptions |= EUDriveTime.ActivityFlags.CLAIM_COMP1;
                        if(cbTakeComp2ThisRestPeriod.isChecked()) rowOptions |= EUDriveTime.ActivityFlags.CLAIM_COMP2;
                    }
                    else if(activity != EUDriveTime.DriverActivity.POA_REST)
                    {
                        if(cbMultiManning.isChecked()) rowOptions |= EUDriveTime.ActivityFlags.MULTI_MANNING_ENABLED;
                    }
                    // The dialog is dismissed only after the fragment call returns, so it stays
                    // open if that call throws.
                    if(bEdit) logEditor.updateRow(rowId, activity, curCalendar.getTimeInMillis(), rowOptions);
                    else logEditor.insertRow(activity, curCalendar.getTimeInMillis(), rowOptions);
                    dialog.dismiss();
    			}
    		}
    	);
        // The back key closes the dialog without saving, just as Cancel does.
        dialog.setCancelable(true);
    }

	/**
	 * Shows the dialog built in the constructor. Calling it again after a dismissal reshows the
	 * same views and calendar state.
	 */
	void askForEdit()
	{
		dialog.show();
	}
}
