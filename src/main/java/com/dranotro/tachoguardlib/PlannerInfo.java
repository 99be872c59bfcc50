package com.dranotro.tachoguardlib;

import java.util.ArrayList;

/**
 * Driver hours planner information
 */
public class PlannerInfo {
    public ArrayList<NextActivity> arNextActivity; /* array of next driver activity */
    public int timeCurrentMode; /* time current mode is valid for */


    /**
     * Constructor
     */
    PlannerInfo() {
        // Null until the first planner update creates the list.
        arNextActivity = null;
        timeCurrentMode = 0;
    }
}
