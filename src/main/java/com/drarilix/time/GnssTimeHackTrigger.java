/*
 * Starts GPS location updates once and keeps the time of the latest fix, so callers can poll
 * whether satellite time has arrived and then read it. triggerGnssTimeHack is meant to be called
 * repeatedly, but it registers the listener only while the status is 0 and fine location
 * permission is held. The listener callbacks write the shared status and time fields, and
 * isGnssArrived and getGnssTime read them.
 */
package com.drarilix.time;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class GnssTimeHackTrigger {

    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String TAG = "OemTimeService";

    Context mContext;
    LocationManager mLocationMgr;

    // 0 : NONE
    // 1 : WAITING_GNSS
    // 2 : GNSS_ARRIVED
    private int mGnssTriggerStatus = 0;
    /**
     * UTC milliseconds of the most recent GPS fix. It is 0 until the first fix and keeps its value
     * when later provider events reset the status.
     */
    private long mGnssTime = 0;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Any fix marks time as arrived. The provider events below set the status back to 1,
            // so isGnssArrived turns false again until the next fix.
            mGnssTriggerStatus = 2;

            mGnssTime = location.getTime();
        }

        @Override
        public void onProviderEnabled(String provider) {
            mGnssTriggerStatus = 1;
        }

        @Override
        public void onProviderDisabled(String provider) {
            mGnssTriggerStatus = 1;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mGnssTriggerStatus = 1;
        }
    };


    public GnssTimeHackTrigger(Context context) {
        mContext = context;
        mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True only while the last listener event was a location fix.
     */
    public boolean isGnssArrived() {
        if (mGnssTriggerStatus == 2) {
            return true;
        }
        return false;
    }

    public long getGnssTime() {
        return mGnssTime;
    }

    public void triggerGnssTimeHack() {

        // Throws SecurityException unless the caller holds fine location permission, or this
        // process holds it when no binder call is in progress.
        mContext.enforceCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, TAG);

        // Registration happens only from status 0. Once startGnssListening or any callback sets 1
        // or 2, later calls do nothing.
        if (mGnssTriggerStatus == 0) {
            if (mContext.checkSelfPermission(REQUIRED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                startGnssListening();
            }
        }
    }

    private void startGnssListening() {
        Log.d(TAG, "startGnssListening()");

        if (mLocationMgr != null) {
            Log.d(TAG, "requestLocationUpdates");
            // Uses the GPS provider only, with zero minimum time and zero minimum distance, so
            // every fix is delivered.
            mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            mGnssTriggerStatus =1;
        }
        else
        {
            Log.d(TAG, "mLocationMgr nulll");
        }
    }

    private void stopGnssListening() {
        if (mLocationMgr != null) {
            mLocationMgr.removeUpdates(mLocationListener);
        }
    }

}
