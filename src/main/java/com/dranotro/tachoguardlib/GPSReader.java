/*
 * Listens to GPS locations and keeps a running speed in metres per second, exposed in km/h or mph,
 * where -1 means no speed yet. startUsingGPS registers this object for one-second updates, but
 * only when the GPS provider is on and fine location permission is granted. stopUsingGPS
 * unregisters and clears all state. onLocationChanged prefers a location's own speed; otherwise it
 * derives one from the distance and time between consecutive locations and smooths it with the
 * previous value.
 */
package com.dranotro.tachoguardlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

class GPSReader implements LocationListener
{
	private static final long MIN_TIME_BW_UPDATES = 1000;

    private final Context context;
    private LocationManager locationManager;
    private boolean bGPSEnabled;
	private Location lastLocation;
	private float calculatedSpeed;
	private final float newWeight = 0.55f;
	private final float oldWeight = 0.45f; // = 1
	/**
	 * Counts speedless locations before a derived speed is used. A location carrying its own speed
	 * sets this to 10, so the next speedless one is used at once.
	 */
	private int    fixCount;
	private float lastCalculatedSpeed;

    public GPSReader(Context c)
    {
        this.context = c;
        locationManager = null;
		lastLocation = null;
		calculatedSpeed = -1;
		lastCalculatedSpeed = 0;
		fixCount = 0;
		bGPSEnabled = false;
    }

	public boolean enabled()
	{
		return bGPSEnabled;
	}

	public float getSpeedKPH()
	{
		// For example, 10 m/s gives 36 km/h here and about 22.37 in getSpeedMPH.
		if(calculatedSpeed >= 0) return (calculatedSpeed * 3600) / 1000;
		else return -1;
	}
	
	public float getSpeedMPH()
	{
		if(calculatedSpeed >= 0) return (calculatedSpeed * 3600) / 1609.344f;
		else return -1;
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		if(location != null) 
		{
			if(location.hasSpeed() && location.getSpeed() > 0)
			{
				calculatedSpeed = location.getSpeed();
				fixCount  = 10;
			}
			else 
			{
				// fixCount++ runs only once lastLocation exists, so starting from 0 the first ten
				// such locations only count and the eleventh computes a speed. distanceTo gives
				// metres and getTime gives milliseconds, so multiplying by 1000 yields m/s. Below
				// 1 m/s counts as stopped. Otherwise, with a new 10 m/s and a previous 20, the
				// result is 0.55 × 10 + 0.45 × 20 = 14.5.
				if(lastLocation != null && ((fixCount++) >= 10))
				{
					float time_diff = (location.getTime() - lastLocation.getTime());
					float speed = (lastLocation.distanceTo(location) * 1000) / time_diff;
					if(speed < 1) calculatedSpeed = 0;
					else calculatedSpeed = (newWeight * speed) +  (oldWeight * lastCalculatedSpeed); 
				}		
			}
			// Locations that compute nothing still copy calculatedSpeed here, so smoothing always
			// starts from the last reported value.
			lastCalculatedSpeed = calculatedSpeed;	
			lastLocation = location;
		}		
	}

	@Override
	public void onProviderDisabled(String provider)
	{		
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	
	public void startUsingGPS()
    {
        try
        {
            if(locationManager == null) locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    		// Nothing happens when updates are already running or the provider is off. A missing
    		// permission resets state and leaves enabled false.
    		if(!bGPSEnabled) 
    		{
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        // A minimum distance of 0 means updates are driven by time alone.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, 0, this);
                        bGPSEnabled = true;
                    }
                    else
                    {
                        locationManager = null;
						lastLocation = null;
						calculatedSpeed = -1;
						lastCalculatedSpeed = 0;
						fixCount = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            locationManager = null;
			lastLocation = null;
			calculatedSpeed = -1;
			lastCalculatedSpeed = 0;
			bGPSEnabled = false;
			fixCount = 0;
        }
    }

    public void stopUsingGPS()
    {
        try
        {
            // If no manager was ever obtained, this call on null throws; the exception is ignored
            // and state is reset anyway.
            locationManager.removeUpdates(this);
        }
        catch (Exception e)
        {
        }
    	locationManager = null;
		lastLocation = null;
		calculatedSpeed = -1;
		lastCalculatedSpeed = 0;
		bGPSEnabled = false;
		fixCount = 0;
    }
}
