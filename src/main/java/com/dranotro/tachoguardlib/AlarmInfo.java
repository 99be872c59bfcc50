package com.dranotro.tachoguardlib;

/**
 * Planner reminder information: the period that ends next and when to remind the driver
 */
public class AlarmInfo {
    public EUDriveTime.DriverActivity driverActivity; /* activity whose period ends */
    public long alarmEndTime; /* end of the period in ms */
    public int alarmTime; /* minutes before the end to remind, 0 = no reminder */
    public String strAlarm; /* name of the period that ends */


    /**
     * Constructor
     */
    AlarmInfo() {
        // strAlarm starts empty, never null, as it is compared on every service tick.
        driverActivity = null;
        alarmEndTime = 0;
        alarmTime = 0;
        strAlarm = "";
    }
}
