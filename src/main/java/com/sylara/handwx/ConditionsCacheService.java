/*
 * Keeps the current-conditions cache from going stale. When the service is created it schedules a
 * cleanup two minutes later. Each cleanup deletes entries whose expiry has passed, then either
 * reschedules itself or, once nothing is left, closes the cache and stops the service. A start
 * command only queues icon deletion on the same handler, so icon deletion and cleanup never run at
 * the same time.
 */
package com.sylara.handwx;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sylara.handwx.currentconditions.ConditionsCache;

import java.util.Date;

public class ConditionsCacheService extends Service {

	public static final String TAG = "Handwx ConditionsCacheService";
	
    ConditionsCache wxConditionsCache;
	
	private static final long cleanInterval = 15 * Constants.minute;

	/**
	 * Created while the service is constructed on the main thread, so every runnable posted here
	 * runs one at a time on that thread's looper.
	 */
	Handler cleanHandler = new Handler();
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        wxConditionsCache = new ConditionsCache(this);
        
		// Clearing first keeps a single pending cleanup; the first pass runs 2 * 60000 = 120000 ms
		// after creation.
		cleanHandler.removeCallbacks(cleanConditionsDb);
		cleanHandler.postDelayed(cleanConditionsDb, 2 * Constants.minute);
		Log.d(TAG, "Conditions cache service clean posted.");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped from outside while entries remain: the pending cleanup goes with the service.
        cleanHandler.removeCallbacks(cleanConditionsDb);
        wxConditionsCache.close();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null) {
        	Bundle extras = intent.getExtras();
        	if (extras != null) {
        		String command = extras.getString("command");
        		// Only the "clean_icons" command is acted on; any other value, or none, is ignored.
        		if ("clean_icons".equals(command)) {
        			cleanHandler.post(wxCleanIcons);
        		}
        	}
        }
    
    }
    
	/**
	 * Example: with 3 entries left after the expiry pass, the next pass runs 900000 ms later. With
	 * 0 left, the cache is closed and the service stops itself, so a later start creates it again
	 * and schedules a fresh cleanup.
	 */
	Runnable cleanConditionsDb=new Runnable() {  
	    	public void run() {
	            long now_gmt = new Date().getTime();
	            
				wxConditionsCache.deleteExpiredEntries(now_gmt);
				int conditions_entries = wxConditionsCache.getCount();
				if (conditions_entries > 0) {
					cleanHandler.removeCallbacks(cleanConditionsDb);
					Log.d(TAG, "" + conditions_entries + " images remain in the cache.  Posting a clean operation.");
					cleanHandler.postDelayed(cleanConditionsDb, cleanInterval);
				}
				else {
					wxConditionsCache.close();
					ConditionsCacheService.this.stopSelf();
				}
			}	  
	};   
	
	Runnable wxCleanIcons=new Runnable() {  
    	public void run() {
				wxConditionsCache.deleteIcons();
		}	  
	};   
	
}
