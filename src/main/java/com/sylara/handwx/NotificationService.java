package com.sylara.handwx;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.UserLocationDbAdapter;
import com.sylara.handwx.util.Util;
import com.sylara.handwx.wwa.GetWatchesWarnings;
import com.sylara.handwx.wwa.WWA;
import com.sylara.handwx.wwa.WWAContentHandler;
import com.sylara.handwx.wwa.WWADbAdapter;
import com.sylara.handwx.wwa.WWAServerFailed;
import com.sylara.handwx.wwa.WatchesWarningsList;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * One-shot service. onCreate() resolves a location and starts a worker thread that queries the
 * hazards server and stores a new hazard. The result is then posted back to this service's thread,
 * which may notify and always calls stopSelf().
 */
public class NotificationService extends Service {

	GetWatchesWarnings wxGetHazards;
	UserLocation wxUserLocation;
	UserLocationDbAdapter wxUserEntryDbAdapter;
	NotificationManager wxNotificationManager;
    WWADbAdapter wxHazardsDbAdapter;
    WWAContentHandler wxHazardContentHandler;
    LocationManager wxLocationManager; 
    boolean wxNotificationNeeded = false;
    /**
     * Created on the thread that constructs the service, so posted runnables run there rather than
     * on the worker.
     */
    final Handler wxUpdateHandler = new Handler();
    private static final String TAG = "HandWxNotificationService";

    @Override
    public void onCreate() {
        wxNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        wxHazardsDbAdapter = new WWADbAdapter(this);
		wxUserEntryDbAdapter = new UserLocationDbAdapter(this);
		wxUserEntryDbAdapter.open();
		
		wxUserLocation = new UserLocation();
				
		wxLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		int what = whatIsEnabled();
		Location loc;
		// Uses the last GPS fix whenever GPS is enabled, otherwise the last network fix. Neither
		// call starts new updates.
		if (what == Constants.NETWORK_AND_GPS_PROVIDER_ENABLED || what == Constants.GPS_PROVIDER_ENABLED) {
			loc = wxLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else {
			loc = wxLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		wxUserLocation.put("type", "location");
		wxUserLocation.put("search", "latlon");

		if (loc != null) {
			String latVal = String.valueOf(loc.getLatitude());
	        wxUserLocation.put("lat", latVal);
	        Log.d(TAG, "Setting location lat: " + latVal);
	        String lonVal= String.valueOf(loc.getLongitude());
	        wxUserLocation.put("lon", lonVal);
	        Log.d(TAG, "Setting location lon: " + lonVal);
	    } else {
	    	// With no fix, falls back to stored location row 1. A null result leads to the failure
	    	// notification.
	    	wxUserLocation = wxUserEntryDbAdapter.fetchUserLocation(1);
	    }
        
	    wxHazardContentHandler = new WWAContentHandler();
    	wxGetHazards = new GetWatchesWarnings(getText(R.string.hazards_url).toString(), wxHazardContentHandler);
            
    	// The server query and database work run off the service's main thread.
    	Thread thr = new Thread(null, mTask, "NotificationService");
        thr.start();
    }
    
	public int whatIsEnabled() {
		// determines which location providers are enabled
		int result = -1; 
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
	
	Runnable mTask = new Runnable() {
        public void run() {
        	// update the database and app
        	        	       	
        	wxHazardsDbAdapter.open();
    		long now = System.currentTimeMillis();
    		Date dateRightNow = new Date(now);
    		Log.d(TAG, " Now = " + now + " Date Time = " + dateRightNow.toString());
    		// delete expired hazards
    		if (wxHazardsDbAdapter.deleteExpiredHazards(now)) {
    			Log.d(TAG,"Finished deleting expired hazards.");
    		} else {
    			Log.d(TAG,"No expired hazards found.");
    		}
    		
    		if (wxUserLocation != null) {
    			// query the watches/warnings server by user location
    			
    			String wxURL = wxGetHazards.getURL(wxUserLocation, false, NotificationService.this);
    			wxGetHazards.fetchContent(wxURL);
    	    	WWA hazardItem = wxHazardContentHandler.getHazard();
    	    	
    	    	Log.d(TAG,"Checking hazard");
    	    	if (hazardItem != null) {
        			// server responded
        			Log.d(TAG,"Hazard service successfully contacted.");
        			// Only a response with every field present is stored; anything else clears the
        			// stored hazard.
        			if (hazardItem.getExpires() != null &&
        					hazardItem.getLocation() != null &&
        					hazardItem.getText() != null &&
        					hazardItem.getTitle() != null &&
        					hazardItem.getWwa() != null &&
        					hazardItem.getZip() != null
        			) {
        				// interesting info.  Let's process it
        				Log.d(TAG,"Starting info processing");
        				
        				// If encoding fails, every hazard gets this same id, so only the first one
        				// is ever treated as new.
        				String info_id = "NOTUNIQUEENCODINGERROR";    					
						try {
							// The id is the MD5 of the hazard's text form, so an identical hazard
							// fetched again matches the stored row.
							info_id = Util.MD5Encode(hazardItem.toString());
						} catch (UnsupportedEncodingException e) {
						}

    					Cursor hazardCursor;
    					hazardCursor = wxHazardsDbAdapter.fetchHazard(info_id);
    					Log.d(TAG,"Looking to add: " + info_id + " Event: " + hazardItem.getTitle() + " Expires: " + hazardItem.getExpires());
    					// A null cursor is treated as no stored copy. A hazard is added only if it
    					// is new and its expiry parses and is still in the future.
    					Date expires = wxHazardsDbAdapter.NWSDateStringToDate(hazardItem.getExpires());
    					if (hazardCursor == null && expires != null && now < expires.getTime()) {
    						Log.d(TAG,"Adding: " + info_id + " " + hazardItem.getTitle() + " " +hazardItem.getExpires());
    					    // add or update entry
    						wxHazardsDbAdapter.deleteHazardByLocationID(1);      							
    						wxHazardsDbAdapter.createHazard(info_id, 1, hazardItem.getZip(), hazardItem.getLocation(), hazardItem.getTitle(), hazardItem.getWwa(), hazardItem.getText(), hazardItem.getExpires());      				
							wxNotificationNeeded = true;
    					} else {
    						Log.d(TAG,"Skipped: " + info_id);
    						// clean up this unused cursors
    						if (hazardCursor != null) {
								hazardCursor.close();
							}
    					}				
        			} else {
        				// server's response was useless, so nuke the stored hazard
        				// and cancel the notification
        				wxHazardsDbAdapter.deleteHazardByLocationID(1);        				
        				// Same id as showNotification(), so this removes the severe-weather
        				// notification.
        				wxNotificationManager.cancel(R.string.notification_ID);
        			}	
        			
        			// Clears the flag when nothing is stored, so no notification is shown for an
        			// empty table.
        			if (wxHazardsDbAdapter.countHazards() <= 0) {
						// No hazards now
        				wxNotificationNeeded = false;
					}
        		} else {
        			// couldn't contact the server, so get out of the way
        			showFailureNotification();
        		}
    		} else {
    			// couldn't find the user location for some reason, so get out of the way
    			showFailureNotification();
    		}
    		wxHazardsDbAdapter.close();
    		wxUserEntryDbAdapter.close();
    		// Notification and stopSelf() happen on the handler's thread, after both adapters are
    		// closed, on every path.
    		wxUpdateHandler.post(wxUpdateResults);
        }
    };
    
    final Runnable wxUpdateResults = new Runnable() {
        public void run() { 
        	wxUpdateHandler.removeCallbacks(wxUpdateResults);
          	if (wxNotificationNeeded) {
        		showNotification();		
        	} 
        	// Stops the service whether or not a notification was shown.
        	stopSelf();
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) {
            boolean handled = false;
            try {
                // A RemoteException is swallowed and the transaction reports unhandled.
                handled = super.onTransact(code, data, reply, flags);
            } catch (RemoteException e) {
            }
            return handled;
        }
    };

    /** 
     * Show a notification that the weather service was 
     * unable to be contacted. 
     */
    private void showFailureNotification() {
        // These strings are defined in strings.xml
        CharSequence title = getText(R.string.notification_server_failure);
        CharSequence text = getText(R.string.notification_server_failure_details);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.wdt_favicon, text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, WWAServerFailed.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title, text,
                    contentIntent);

        // Send the notification.
        // We use a string id because it is a unique number.
        wxNotificationManager.notify(R.string.notification_server_failed_ID, notification);

    }
    
	/** 
	 * Show a notification displaying the currently active watch/warning/advisory 
	 * in a status bar icon.
	*/
    private void showNotification() {
        // This is the title of the notification
        CharSequence title = getText(R.string.notification_severe_weather);

        // This is the message of the notification
        CharSequence text = getText(R.string.notification_severe_weather_details);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.wdt_favicon, text,
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, WatchesWarningsList.class);
        intent.putExtra("intent_source", "service");
        // Row 1 matches the location id used in createHazard().
        intent.putExtra("row_id", 1L);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, title, text,
                    contentIntent);

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        wxNotificationManager.notify(R.string.notification_ID, notification);
    }
}
