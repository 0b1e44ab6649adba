/*
 * Keeps the latest fix from Android's location callbacks as strings and as a microdegree GeoPoint,
 * and keeps the last provider status and satellite count; a null fix clears the location fields.
 */
package com.sylara.handwx.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

public class HandWxLocationListener implements LocationListener {
	GeoPoint wxPoint;                // Google maps format lat lon
	String wxLatString, wxLonString; // location as Strings
	int wxProviderStatus, wxSatellites;
	
    public void onLocationChanged(Location location) {
        if (location != null) {
        	// android location format	
        	wxLatString = String.valueOf(location.getLatitude());
        	wxLonString = String.valueOf(location.getLongitude());       		
        	// Google maps format lat lon
        	int lat = (int) (location.getLatitude() * 1E6);
        	int lng = (int) (location.getLongitude() * 1E6);
        	wxPoint = new GeoPoint(lat, lng);
        } else {
        	// clear everything
        	wxLatString = null;
        	wxLonString = null;
        	wxPoint = null;
        }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    	wxProviderStatus   = status;
    	// Bundle.getInt returns 0 when the extras lack a satellites entry.
    	wxSatellites       = extras.getInt("satellites");
    }
	
}
