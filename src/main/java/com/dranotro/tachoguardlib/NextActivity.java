/*
 * Immutable triple of an activity, a work-allowed flag and a time. The no-argument form gives
 * RESTING, no work and time 0.
 */
package com.dranotro.tachoguardlib;

class NextActivity
{
	public final EUDriveTime.DriverActivity driverActivity;
	public final boolean workAllowed;
	public final long time;

    NextActivity()
	{
		driverActivity = EUDriveTime.DriverActivity.RESTING;
		workAllowed = false;
		time = 0;
	}

	NextActivity(EUDriveTime.DriverActivity driverActivity, boolean workAllowed, long time)
	{
		this.driverActivity = driverActivity;
		this.workAllowed = workAllowed;
		this.time = time;
	}
}
