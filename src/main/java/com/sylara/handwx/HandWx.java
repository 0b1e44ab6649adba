/*
 * Keeps app-wide location and connectivity state in public fields: the latest coordinates as
 * strings and as a microdegree GeoPoint, the provider in use, and GPS status. onCreate registers
 * one listener on the network provider and moves it to GPS when only GPS is on. When neither
 * provider is on, it marks wxProvider "none". It then fetches the connectivity service and opens
 * the user-location database. The listener callbacks and getLocation both write the coordinate
 * fields, so whichever ran last decides what readers see. switchLocationService removes the single
 * listener before registering it again, and needs wxLocationManager already fetched.
 */
package com.sylara.handwx;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.sylara.handwx.entry.UserLocationDbAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * Application state shared across the app: tracks the current location
 * (GPS or network provider), the connectivity manager and the user
 * location database.
 */

public class HandWx extends Application {
	/**
	 * Opened in onCreate and closed in onTerminate.
	 */
	public UserLocationDbAdapter wxUserLocationDbAdapter;
	public HandWxLocationListener wxLocationListener;
	public LocationManager wxLocationManager;
	public String wxProvider;
	/**
	 * Microdegrees: each coordinate times 1E6, cast to int, as in getLocation and the listener.
	 */
	public GeoPoint wxPoint;
	public String wxLatString = null;
	public String wxLonString = null;
	/**
	 * Both are written only by the listener's onStatusChanged; wxSatellites holds the "satellites"
	 * extra, which Bundle.getInt returns as 0 when absent.
	 */
	public int wxProviderStatus;
	public int wxSatellites;
	boolean wxGPSEnabled;
	boolean wxNetworkEnabled;
	public ConnectivityManager wxConnectivityManager;
	/**
	 * Minimum time between updates in milliseconds, 300000 being five minutes, used for every
	 * registration in this class.
	 */
	private static final long wxUpdateInterval = 300000;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Start the location services
		wxLocationListener = new HandWxLocationListener();
		
		// Runs first because it also fetches wxLocationManager, which whatIsEnabled() below reads.
		// It registers the network provider and sets wxProvider to it.
		startLocationServices(LocationManager.NETWORK_PROVIDER);
		
		int what = whatIsEnabled();
		// With both providers on, the listener stays on network; only the GPS-only case triggers a
		// switch.
		if (what == Constants.GPS_PROVIDER_ENABLED) {
			// Only GPS is enabled, so move the listener from network to GPS.
			switchLocationService(LocationManager.GPS_PROVIDER, wxUpdateInterval);
		}
		
		// getLocation checks for this marker and retries provider selection on its next call.
		if (what == Constants.NO_PROVIDER_ENABLED) {
			wxProvider = "none";						
		}
		
		startNetworkServices();
		
		// Opened once here and held until onTerminate closes it.
		wxUserLocationDbAdapter = new UserLocationDbAdapter(this);
	    wxUserLocationDbAdapter.open();
	                  
	}
    
	@Override 
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Fetched again before the single listener is detached.
		wxLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		wxLocationManager.removeUpdates(wxLocationListener);
		wxUserLocationDbAdapter.close();
	}
	
	public void startLocationServices(String wxProv) {
		// register the newly created LocationListener
		wxLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Any name other than gps or network, including null, registers GPS but leaves wxProvider
		// unchanged; only a recognised name is recorded.
		if (wxProv == null || !(wxProv.equals(LocationManager.GPS_PROVIDER) || wxProv.equals(LocationManager.NETWORK_PROVIDER))) {
			wxLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, wxUpdateInterval, 8046.7197F, wxLocationListener);
		} else {
			wxLocationManager.requestLocationUpdates(wxProv, wxUpdateInterval, 8046.7197F, wxLocationListener);
			wxProvider = wxProv;
		}
   }
	
	/**
	 * Uses the same provider filter as startLocationServices, but detaches the listener first and
	 * takes its own interval.
	 */
	public void switchLocationService(String wxProv, long wxLocInterval) {
		wxLocationManager.removeUpdates(wxLocationListener);		
		if (wxProv == null || !(wxProv.equals(LocationManager.GPS_PROVIDER) || wxProv.equals(LocationManager.NETWORK_PROVIDER))) {
			wxLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, wxLocInterval, 8046.7197F, wxLocationListener);
		} else {
			wxLocationManager.requestLocationUpdates(wxProv, wxLocInterval, 8046.7197F, wxLocationListener);
			wxProvider = wxProv;
		}
   }
	
	/**
	 * GeoPoint takes microdegrees, so 39.8333 becomes 39833300 and -98.5833 becomes -98583300,
	 * matching the two strings.
	 */
	public void setToCenterOfUS() {
		wxLatString = "39.8333";
		wxLonString = "-98.5833";  
		wxPoint = new GeoPoint(39833300,-98583300);
	}
	
	public Location getLocation() {
			
		// When no provider was in use, it checks again, preferring network when network is on
		// (alone or with GPS) and choosing GPS only when GPS is the sole provider on.
		if (wxProvider.equals("none")) {
			int what = whatIsEnabled();
			if (what == Constants.NETWORK_AND_GPS_PROVIDER_ENABLED || what == Constants.NETWORK_PROVIDER_ENABLED) {
				switchLocationService(LocationManager.NETWORK_PROVIDER, wxUpdateInterval);
			} else if (what == Constants.GPS_PROVIDER_ENABLED) {
				switchLocationService(LocationManager.GPS_PROVIDER, wxUpdateInterval);
			} else {
				wxProvider = "none";
			}
		} 
		
		Location location = null;
		
		// Returns null without touching the coordinate fields when no provider is in use.
		if (wxProvider.equals("none")) {
			location = null;
		} else if (wxProvider != null && (wxProvider.equals(LocationManager.GPS_PROVIDER) || wxProvider.equals(LocationManager.NETWORK_PROVIDER))) {
			// The last known fix may be null; the stored coordinates then keep their earlier
			// values.
			location = wxLocationManager.getLastKnownLocation(wxProvider);
			if (location != null) {
				wxLatString = String.valueOf(location.getLatitude());
				wxLonString = String.valueOf(location.getLongitude());
				// Converts degrees to the integer microdegrees GeoPoint expects; the int cast
				// drops any fraction toward zero.
				wxPoint =  new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
			} 
		} else {		
			// For any other provider name, the GPS fix is read.
			location = wxLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				wxLatString = String.valueOf(location.getLatitude());
				wxLonString = String.valueOf(location.getLongitude());
				wxPoint =  new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
			}
		}
		
		return location;
	}
	
	/**
	 * Returns the Constants code of the enabled location providers: none, network only, GPS only
	 * or both.
	 */
	public int whatIsEnabled() {
		// determines which location providers are enabled
		int result = -1; 
		// Network and GPS both on gives NETWORK_AND_GPS; GPS alone gives GPS; network alone stays
		// NETWORK; neither leaves -1, which is mapped to NO_PROVIDER below.
		if (wxLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			result = Constants.NETWORK_PROVIDER_ENABLED;
		}
		if (wxLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (result == Constants.NETWORK_PROVIDER_ENABLED){
				result = Constants.NETWORK_AND_GPS_PROVIDER_ENABLED;
			} else {
				result = Constants.GPS_PROVIDER_ENABLED;
			}
		} 		
		if (result == -1) result = Constants.NO_PROVIDER_ENABLED; 
		return result;
	}
	
	public void startNetworkServices() {
		wxConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Needs startNetworkServices to have set wxConnectivityManager; true if any reported network
	 * is connected, false for an empty array.
	 */
	public boolean isNetworkAvailable() {
		boolean result = false;
		NetworkInfo[] networkInfo = wxConnectivityManager.getAllNetworkInfo();
		for (int i=0; i < networkInfo.length; i++) {
			if (networkInfo[i].isConnected()) {
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * A single listener is shared by all registrations; every callback updates the application's
	 * public fields.
	 */
	private class HandWxLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			// A null location clears all three coordinate fields, so readers see no position
			// rather than an old one.
			if (location != null) {
				wxLatString = String.valueOf(location.getLatitude());
				wxLonString = String.valueOf(location.getLongitude());
				wxPoint =  new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));						
			} else {
				wxLatString = null;
				wxLonString = null;
				wxPoint = null;
			}
		}
		public void onProviderEnabled(String provider) {
			// Moves from network to GPS when GPS comes back; if wxProvider is already gps or is
			// "none", nothing changes.
			if (provider.equals(LocationManager.GPS_PROVIDER) && wxProvider.equals(LocationManager.NETWORK_PROVIDER)) {
				switchLocationService(LocationManager.GPS_PROVIDER, wxUpdateInterval);
			}
		}
		public void onProviderDisabled(String provider) {
			// Switches to each other enabled provider in list order, so the last one wins; a name
			// other than gps or network registers GPS without changing wxProvider.
			List<String> wxProviders = wxLocationManager.getAllProviders();
			Iterator<String> provIt = wxProviders.iterator();
			while (provIt.hasNext()) {
				String prov = provIt.next();
				if (!prov.equals(provider)) {
					if (wxLocationManager.isProviderEnabled(prov)) {
						switchLocationService(prov, wxUpdateInterval);
					}
				}
			}
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Records the status and satellite count from whichever provider reported them.
			wxProviderStatus = status;
			wxSatellites = extras.getInt("satellites");
		}
	}
}
