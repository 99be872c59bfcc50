/*
 * Shows how much time was spent driving, on other work, resting and in periods of availability
 * (POA) within a time window, using records read from DataBackup. In shift mode (timeJump 0) the
 * window is a shift: records are walked until a rest of at least 9 hours. In the other modes the
 * spinner picks a fixed day or week span. The spinner, the prev/next buttons, the shift finders
 * and the per-minute runnable all set the shared startTime and duration fields, and updateViews
 * then reads them to fill the labels. dataBackup is opened in onCreateView and closed in
 * onDestroyView.
 */
package com.dranotro.tachoguardlib;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranotro.tachoguardlib.EUDriveTime.DriverActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SummaryActivity extends Fragment implements AdapterView.OnItemSelectedListener
{
	private TextView tvSummaryStart;
	private TextView tvSummaryDrive;
	private TextView tvSummaryOther;
	private TextView tvSummaryPOAOther;
	private TextView tvSummaryPOARest;
	private TextView tvSummaryRest;
	private Handler timeHandler;
	private Runnable runnable;
	/**
	 * Wall-clock millis of the next refresh. It starts at second 2 of the minute in which the view
	 * was created and advances by 60000 per refresh.
	 */
	private long updateTime;
	private long startTime;	//This is the current shift start time
	private long duration;	//This is the current shift duration
	private int timeJump;	//Milliseconds to move per step, 0 to move shift by shift
	private DataBackup dataBackup;

	/**
	 * Converts seconds to whole hours and minutes, dropping any remaining seconds, e.g. 3725 gives
	 * h=1, m=2, printed with the unit strings from resources. Hours above 99 still print in full.
	 */
	private String formatTime(int time)
	{
		final int h = time / 3600;
		final int m = time % 3600 / 60;

		return String.format("%02d" + getResources().getString(R.string.h) + " %02d" + getResources().getString(R.string.m), h, m);
	}

	/**
	 * Measures how long the activity at current lasts. It scans forward until a record whose
	 * activity differs from the starting one. Consecutive RESTING and POA_REST records are treated
	 * as one rest, because the check at the inner if is skipped when both sides are rest types.
	 * Example: REST at 0h, POA_REST at 1h, DRIVING at 3h gives 3h.
	 */
	private long getActivityDuration(DataBackup.ActivityInfo current)
	{
		long duration = 0;
		DataBackup.ActivityInfo prev = new DataBackup.ActivityInfo();

		// A copy is needed because the parameter current is reassigned by each lookup; prev keeps
		// the starting record for every comparison.
		prev.startDate = current.startDate;
		prev.activity = current.activity;

		long time = prev.startDate;

		do
		{
			current = dataBackup.getActivityInfoAfter(time);

			if(null != current && 0 != current.startDate)
			{
				if((prev.activity != DriverActivity.RESTING && prev.activity != DriverActivity.POA_REST) || (current.activity != DriverActivity.RESTING && current.activity != DriverActivity.POA_REST))
				{
					if(prev.activity != current.activity)
					{
						duration = current.startDate - prev.startDate;
						break;
					}
				}

				time = current.startDate;
			}
			else
			{
				break;
			}
		} while(true);

		if(0 == duration)
		{
			// No later differing record exists, so the activity is still open and lasts until now,
			// truncated to whole seconds.
			duration = (System.currentTimeMillis() / 1000) * 1000 - prev.startDate;
		}

		return duration;
	}

	/**
	 * Walks forward from startTime. The shift starts at the first record found and ends where the
	 * first rest of at least 9 hours ends. startTime and duration change only if driving, other or
	 * POA_OTHER work was seen. If the first record is already a long rest, nothing changes.
	 */
	private void getCurrentShift()
	{
		boolean bWorked = false;
		DataBackup.ActivityInfo current = new DataBackup.ActivityInfo();
		long idxStart = startTime;
		long idxEnd = 0;
		long shiftStart = 0;
		
		if(0 == idxStart)
		{
			idxStart = 0;
		}
		else
		{
			// Steps back one second so that a record starting exactly at startTime can still be
			// found by the forward lookup. A zero start is left at zero rather than made negative.
			idxStart -= 1000;
		}

		while(true)
		{
			current = dataBackup.getActivityInfoAfter(idxStart);

			if(null != current && 0 != current.startDate)
			{
				long activityDuration = getActivityDuration(current);

				if(0 == shiftStart)
				{
					shiftStart = current.startDate;
				}

				switch(current.activity)
				{
					case DRIVING:
					case OTHER:
					case POA_OTHER:
					bWorked = true;
					break;

					default:
					break;
				}

				// 32400000 ms is 9 hours.
				if((current.activity == DriverActivity.RESTING || current.activity == DriverActivity.POA_REST) && activityDuration >= 32400000)
				{
					idxEnd = current.startDate + activityDuration;
					break;
				}
			}
			else
			{
				break;
			}

			// The next lookup starts from this record's start, moving the walk forward one record
			// at a time.
			idxStart = current.startDate;
		}

		if(bWorked)
		{
			this.startTime = shiftStart;

			if(idxEnd > 0)
			{
				this.duration = idxEnd - shiftStart;
			}
			else
			{
				// No long rest closes the shift yet, so it runs until now.
				this.duration = (System.currentTimeMillis() / 1000) * 1000 - shiftStart;
			}
		}
	}
	
	/**
	 * Formats epoch millis with the given pattern, in GMT when bGMT is set and otherwise in the
	 * device's default zone.
	 */
	private static String getDate(long time, String format, boolean bGMT)
	{
		DateFormat formatter = new SimpleDateFormat(format);
		
		if(bGMT)
		{
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
		
		return formatter.format(calendar.getTime());
	}

	/**
	 * Works like getCurrentShift, but begins searching at the end of the current window (startTime
	 * + duration).
	 */
	private void getNextShift()
	{
		boolean bWorked = false;
		DataBackup.ActivityInfo current = new DataBackup.ActivityInfo();
		long idxStart = startTime + duration;
		long idxEnd = 0;
		long shiftStart = 0;
		
		if(0 == idxStart)
		{
			idxStart = 0;
		}
		else
		{
			idxStart -= 1000;
		}

		while(true)
		{
			current = dataBackup.getActivityInfoAfter(idxStart);

			if(null != current && 0 != current.startDate)
			{
				long activityDuration = getActivityDuration(current);
				
				if(0 == shiftStart)
				{
					shiftStart = current.startDate;
				}
					
				switch(current.activity)
				{
					case DRIVING:
					case OTHER:
					case POA_OTHER:
					bWorked = true;
					break;

					default:
					break;
				}

				if((current.activity == DriverActivity.RESTING || current.activity == DriverActivity.POA_REST) && activityDuration >= 32400000)
				{
					idxEnd = current.startDate + activityDuration;
					break;
				}
			}
			else
			{
				break;
			}

			idxStart = current.startDate;
		}

		if(bWorked)
		{
			this.startTime = shiftStart;
			
			if(idxEnd > 0)
			{
				this.duration = idxEnd - shiftStart;
			}
			else
			{
				this.duration = (System.currentTimeMillis() / 1000) * 1000 - shiftStart;
			}
		}
	}

	/**
	 * Walks backward from startTime. Long rests met before any work move idxEnd to where that rest
	 * ends. The first long rest met after work has been seen marks the shift start at the end of
	 * that rest. If the records run out first, the shift starts at the earliest record reached. If
	 * no long rest precedes the work, the shift ends at the old startTime.
	 */
	private void getPreviousShift()
	{
		boolean bWorked = false;

		DataBackup.ActivityInfo current = null;
		long idxStart = startTime;
		long idxEnd = startTime;

		while(true)
		{
			current = dataBackup.getActivityInfoBefore(idxStart);

			if(null != current && 0 != current.startDate)
			{
				long activityDuration = getActivityDuration(current);

				if((current.activity == DriverActivity.RESTING || current.activity == DriverActivity.POA_REST) && activityDuration >= 32400000)
				{
					if(bWorked)
					{
						idxStart = current.startDate + activityDuration;
						break;
					}
					else
					{
						idxEnd = current.startDate + activityDuration;
					}
				}

				idxStart = current.startDate;

				switch(current.activity)
				{
					case DRIVING:
					case OTHER:
					case POA_OTHER:
					bWorked = true;
					break;

					default:
					break;
				}
			}
			else
			{
				break;
			}
		}

		if(bWorked)
		{
			this.startTime = idxStart;
			duration = idxEnd - idxStart;
		}
	}
	
	/**
	 * Sums seconds per activity inside [startTime, startTime + duration]. The gap between two
	 * consecutive rows is charged to the earlier row's activity, with both ends clipped to the
	 * window. Rows are fetched from the record in effect at the window start, so the activity
	 * already running when the window opens is counted from startTime.
	 */
	private void updateViews()
	{
		tvSummaryStart.setText(getDate(startTime, "dd/MM/yy HH:mm", true));
		
		long dateStart = dataBackup.getDateBefore(startTime);
		long dateEnd = dataBackup.getDateBefore(startTime + duration);
		
		int customTimes[] = new int[5]; // Drive, Other, Rest, POAOther, POARest
		
		Cursor cursor = dataBackup.getRows(dateStart, dateEnd);
		
		if(cursor.moveToFirst())
		{
			DriverActivity prev = null;
			long prevTime = 0;
			
			while(!cursor.isAfterLast())
			{
				try
				{
					DriverActivity current = DriverActivity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow("Activity")));
					// Truncated to whole seconds, to match startTime and the current-time values
					// used elsewhere.
					long currentTime = cursor.getLong(cursor.getColumnIndexOrThrow("StartDate")) / 1000 * 1000;
					
					if(null == prev)
					{
						// The first row's time is counted from the window start, not from the
						// row's own start.
						prevTime = startTime;
						
						if(currentTime < prevTime)
						{
							currentTime = prevTime;
						}
					}
					else
					{
						if(currentTime < startTime)
						{
							currentTime = startTime;
						}
						
						if(currentTime > startTime + duration)
						{
							currentTime = startTime + duration;
						}
						
						// Seconds fit an int for any window used here: two weeks is 1209600.
						int time = (int)((currentTime - prevTime) / 1000);
						
						switch(prev)
						{
							case RESTING:
							customTimes[2] += time;
							break;
							
							case DRIVING:
							customTimes[0] += time;
							break;
							
							case OTHER:
							customTimes[1] += time;
							break;
							
							case POA_REST:
							customTimes[4] += time;
							break;
							
							case POA_OTHER:
							customTimes[3] += time;
							break;
						}
					}
					
					prev = current;
					prevTime = currentTime;
				}
				catch(Exception excep){}
				
				cursor.moveToNext();
			}
			
			// The last activity runs until now or until the window end, whichever is earlier. A
			// negative span, with prevTime past that point, is not added.
			long currentTime = System.currentTimeMillis() / 1000 * 1000;
			int time;
			
			if(currentTime < startTime + duration)
			{
				time = (int)((currentTime - prevTime) / 1000);
			}
			else
			{
				time = (int)((startTime + duration - prevTime) / 1000);
			}
			
			if(time >= 0)
			{
				switch(prev)
				{
					case RESTING:
					customTimes[2] += time;
					break;
					
					case DRIVING:
					customTimes[0] += time;
					break;
					
					case OTHER:
					customTimes[1] += time;
					break;
					
					case POA_REST:
					customTimes[4] += time;
					break;
					
					case POA_OTHER:
					customTimes[3] += time;
					break;
				}
			}
		}
		
		cursor.close();
		
		tvSummaryDrive.setText(formatTime(customTimes[0]));
		tvSummaryOther.setText(formatTime(customTimes[1]));
		tvSummaryRest.setText(formatTime(customTimes[2]));
		tvSummaryPOAOther.setText(formatTime(customTimes[3]));
		// POA rest is shown with the Rest label appended, e.g. "02h 15m (Rest)".
		tvSummaryPOARest.setText(formatTime(customTimes[4]) + " (" + getResources().getString(R.string.Rest) + ")");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Wires the spinner and buttons and opens the database. The initial window is the shift
		// found backwards from now.
		View rootView = inflater.inflate(R.layout.activity_summary, container, false);

		Spinner spSummary = rootView.findViewById(R.id.spSummary);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.summary_spin, R.layout.spinner_list);
		spSummary.setAdapter(adapter);
		spSummary.setSelection(0);
		spSummary.setOnItemSelectedListener(this);

		tvSummaryStart = rootView.findViewById(R.id.tvSummaryStart);
		tvSummaryDrive = rootView.findViewById(R.id.tvSummaryDrive);
		tvSummaryOther = rootView.findViewById(R.id.tvSummaryOther);
		tvSummaryPOAOther = rootView.findViewById(R.id.tvSummaryPOAOther);
		tvSummaryPOARest = rootView.findViewById(R.id.tvSummaryPOARest);
		tvSummaryRest = rootView.findViewById(R.id.tvSummaryRest);

		ImageButton ibSummaryPrev = rootView.findViewById(R.id.ibSummaryPrev);
		ibSummaryPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// timeJump 0 means shift mode. Otherwise the window slides by a fixed step and
				// keeps its duration.
				if(timeJump == 0)
				{
					getPreviousShift();
				}
				else
				{
					startTime -= timeJump;
				}

				updateViews();
			}
		});

		ImageButton ibSummaryNext = rootView.findViewById(R.id.ibSummaryNext);
		ibSummaryNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves forward only while the window ends before now, so the view never goes into
				// the future.
				if(startTime + duration < (System.currentTimeMillis() / 1000) * 1000)
				{
					if(timeJump == 0)
					{
						getNextShift();
					}
					else
					{
						startTime += timeJump;
					}
	
					updateViews();
				}
			}
		});

		dataBackup = new DataBackup(getActivity());
		dataBackup.openDB();
		
		Calendar calendar = Calendar.getInstance();
		// Keeps the current minute but sets second 2. If that moment has already passed, the first
		// tick refreshes at once.
		calendar.set(Calendar.SECOND, 2);
		updateTime = calendar.getTimeInMillis();
		
		startTime = (System.currentTimeMillis() / 1000) * 1000;
		duration = 0;
		timeJump = 0;
		
		getPreviousShift();
		
		timeHandler = new Handler();
		
		// Ticks every second but refreshes only once updateTime is reached, that is once a minute.
		// In shift mode it rescans from startTime so that an open shift keeps growing.
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(updateTime <= System.currentTimeMillis())
				{
					updateTime += 60000;
					
					if(timeJump == 0)
					{
						getCurrentShift();
					}

					updateViews();
				}
				
				// Reposts itself. The chain is stopped in onPause and restarted in onResume.
				timeHandler.postDelayed(this, 1000);
			}
		};

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Opened in onCreateView, so closed with each view.
		if(null != dataBackup)
		{
			dataBackup.closeDB();
		}

		super.onDestroyView();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Today's midnight in GMT, the same zone used for the start label. Weeks begin on Monday,
		// so setting DAY_OF_WEEK to MONDAY gives this week's Monday.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.SECOND, 0);	
		calendar.set(Calendar.MINUTE, 0);							
		calendar.set(Calendar.MILLISECOND, 0);	
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		
		switch(position)
		{
			case 0:
			duration = 0;
			timeJump = 0;
			startTime = (System.currentTimeMillis() / 1000) * 1000;
			// Position 0: the shift found backwards from now.
			getPreviousShift();
			break;
			
			case 1:
			duration = 86400000;
			timeJump = 86400000;
			startTime = calendar.getTimeInMillis();
			break;
			
			case 2:
			duration = 604800000;
			timeJump = 604800000;
			// The last 7 days including today: midnight minus 7 days plus 1 day is 6 days before
			// today.
			startTime = calendar.getTimeInMillis() - timeJump + 86400000;
			break;
			
			case 3:
			// 604800000 * 2 = 1209600000 fits in int arithmetic. Combined with the startTime
			// below, this covers 14 days ending with today.
			duration = 604800000 * 2;
			timeJump = 604800000;
			startTime = calendar.getTimeInMillis() - duration + 86400000;
			break;
			
			case 4:
			duration = 604800000;
			timeJump = 604800000;
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			startTime = calendar.getTimeInMillis();
			break;
			
			case 5:
			duration = 604800000 * 2;
			timeJump = 604800000;
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			// Last week and this week, starting from last Monday.
			startTime = calendar.getTimeInMillis() - timeJump;
			break;
		}

		updateViews();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onPause()
	{
		// Stops the refresh ticks while the fragment is not visible.
		timeHandler.removeCallbacks(runnable);

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		timeHandler.postDelayed(runnable, 1000);
	}
}
