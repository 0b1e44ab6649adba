/*
 * Regularly purges expired daily-forecast cache entries and shuts the service down once the cache
 * is empty. Creation schedules the first purge two minutes out. Each purge then reschedules itself
 * every cleanInterval while entries remain, or closes the cache and calls stopSelf. A start intent
 * with the icon-cleaning command queues icon deletion on the same handler, so it runs between
 * purges, never during one.
 */
package com.sylara.handwx;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.sylara.handwx.dailyforecast.DailyForecastCache;

import java.util.Date;

public class ForecastCacheService extends Service {

	public static final String TAG = "HandWx ForecastCacheService";
	
    DailyForecastCache wxDailyForecastCache;
	
	/**
	 * 15 * 60000 = 900000 ms between purges while entries remain.
	 */
	public static final long cleanInterval = 15 * Constants.minute;

	Handler cleanHandler = new Handler();
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        wxDailyForecastCache = new DailyForecastCache(this);
        
		// Removing first leaves at most one purge pending.
		cleanHandler.removeCallbacks(cleanForecastDb);
		cleanHandler.postDelayed(cleanForecastDb, 2 * Constants.minute);
		Log.d(TAG, "Forecast cache service clean posted.");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped from outside while entries remain: the pending cleanup goes with the service.
        cleanHandler.removeCallbacks(cleanForecastDb);
        wxDailyForecastCache.close();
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
	 * Example: 2 entries left after the expiry pass reschedules the purge for 900000 ms later; 0
	 * entries closes the cache and stops the service.
	 */
	Runnable cleanForecastDb=new Runnable() {  
    	public void run() {
            long now_gmt = new Date().getTime();
            
			wxDailyForecastCache.deleteExpiredEntries(now_gmt);
			int forecast_entries = wxDailyForecastCache.getCount();
			if (forecast_entries > 0) {
				cleanHandler.removeCallbacks(cleanForecastDb);
				Log.d(TAG, "" + forecast_entries + " images remain in the cache.  Posting a clean operation.");
				cleanHandler.postDelayed(cleanForecastDb, cleanInterval);
			}
			else {
				wxDailyForecastCache.close();
				ForecastCacheService.this.stopSelf();
			}
		}	  
	};   
	
	/**
	 * Runs on the handler's thread after any purge already in progress.
	 */
	Runnable wxCleanIcons=new Runnable() {  
    	public void run() {
				wxDailyForecastCache.deleteIcons();
		}	  
	};   
}
