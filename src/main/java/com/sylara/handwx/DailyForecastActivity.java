/*
 * Shows the daily forecast for one user location as a list, either restored from the local
 * forecast cache or downloaded. onCreate takes the location from saved state, from a stored row
 * named by the launching intent, or from the application's current latitude and longitude, and
 * then chooses between restoreForecasts and fetchForecasts. Both loaders run on a worker thread
 * that fills wxForecastBeans, the row maps and the icon map, then post wxUpdateResults to
 * wxUpdateHandler so the result is handled on the main thread. updateView binds the rows or
 * reports a connection failure, then queues wxCacheForecast to write the shown forecasts back to
 * the cache.
 */
package com.sylara.handwx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.Window;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sylara.handwx.activity.HandWxListActivity;
import com.sylara.handwx.activity.ImageViewBinder;
import com.sylara.handwx.dailyforecast.DailyForecast;
import com.sylara.handwx.dailyforecast.DailyForecastCache;
import com.sylara.handwx.dailyforecast.DailyForecastContentHandler;
import com.sylara.handwx.dailyforecast.GetDailyForecasts;
import com.sylara.handwx.entry.UserLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DailyForecastActivity extends HandWxListActivity { 
	
	private static final String TAG = "HandWxDailyForecast";
	
	Thread wxThread;
	
	GetDailyForecasts wxGetDailyForecasts;
	DailyForecastContentHandler wxDailyForecastContentHandler;
	/**
	 * Row maps for the adapter, one per forecast. Either loader sets this to null on failure, and
	 * updateView treats null the same as an empty result.
	 */
	ArrayList < HashMap <String, SpannableString> > wxDailyForecasts = new ArrayList < HashMap <String, SpannableString> >();
	List<DailyForecast> wxForecastBeans;
	
	DailyForecastCache wxDailyForecastCache;
	
	// hash table of bitmaps
	HashMap<String, Bitmap> wxIcons = new HashMap<String, Bitmap>();
	
	SimpleAdapter wxDailyForecastListAdapter;
	ImageViewBinder wxImageViewBinder;
	
	TextView wxHeader;
	TextView wxFooter;
	
	/**
	 * Parallel arrays: the value under from[i] in each row map is shown in the view with id to[i],
	 * so the six entries must stay in the same order. icon_url, the key used in wxIcons, goes to
	 * the icon view.
	 */
	private static String[] from = new String[] {"date_string", "temp", "wind", "pop", "summary", "icon_url"};
	private static int[] to = new int[] {R.id.daily_forecast_time, R.id.daily_forecast_temperature, R.id.daily_forecast_wind, R.id.daily_forecast_pop, R.id.daily_forecast_summary, R.id.daily_forecast_icon};

	boolean wxReverseGeocode = false;
	/**
	 * True when onCreate should restore from the cache instead of downloading; restoreForecasts
	 * clears it when it finishes.
	 */
	boolean wxRestore = false;
	
	Handler wxUpdateHandler = new Handler();
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// Closes the cache opened in onCreate; wxCacheForecast writes to it, so it stays open
    	// until here.
    	wxDailyForecastCache.close();
    }

    /** Called when the activity is first created. */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        wxUserLocation = new UserLocation();
		wxDailyForecastCache = new DailyForecastCache(this);
        
		// After a recreation, every saved string is copied back into the location, mirroring
		// onSaveInstanceState. Restore is chosen here without onCreate's age check, which
		// restoreForecasts still applies.
		if (savedInstanceState != null) {
			Set<String> keys = savedInstanceState.keySet();
			for (String key : keys) {
				String value = savedInstanceState.getString(key);
				wxUserLocation.put(key, value);
			}
			wxRestore = true;
		}
		else {
			Intent intent = getIntent();
			Bundle extras = null;
			if (intent != null) {
				extras = intent.getExtras();
			}
			if (extras != null) {
				// A row_id extra names a stored location, which replaces the empty one created
				// above.
				row_id = extras.getLong("row_id");
				wxUserLocation = ((HandWx) getApplication()).wxUserLocationDbAdapter.fetchUserLocation(row_id);
			}
			else {
		        // Latitude and longitude are used only when both are known; otherwise the location
		        // stays empty.
		        if ( (((HandWx) this.getApplication()).wxLatString != null) && (((HandWx) this.getApplication()).wxLonString != null)) {
					wxUserLocation.put("lat", ((HandWx) this.getApplication()).wxLatString);
					wxUserLocation.put("lon", ((HandWx) this.getApplication()).wxLonString);
		        }
			}
			
			// A cache written less than a minute ago is restored; an older one is fetched again, as
			// is a missing one, whose creation time getCreationTime gives as later than now.
			long creation_date = wxDailyForecastCache.getCreationTime(wxUserLocation.getId(), wxUserLocation.getKey());
			long now = (new Date()).getTime();
			// Example with now = 100000: a creation time of 70000 gives 130000 > 100000, so the
			// cache is restored; 10000 gives 70000, so the forecast is downloaded.
			if (((creation_date + Constants.minute) > now) && (creation_date <= now)) {
				wxRestore = true;
			}
		}
    	
        // Window features must be requested before setContentView, so this comes first.
        wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
        
        setContentView(R.layout.daily_forecast_list);

        // This first adapter uses the three_hour_forecast row layout; updateView later builds a
        // new one with daily_forecast.
        wxDailyForecastListAdapter = new SimpleAdapter(this, wxDailyForecasts, R.layout.three_hour_forecast, from, to);
        wxImageViewBinder = new ImageViewBinder(wxIcons, this); 
        wxDailyForecastListAdapter.setViewBinder(wxImageViewBinder);
        
        // Header and footer are added as non-selectable views (the false argument). They start
        // with a placeholder naming the current location or the city and state, and updateView
        // replaces it with the first forecast's title.
        wxHeader = new TextView(this);
        wxHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        if (wxUserLocation.get("type").equals("location")) {
	        wxHeader.setText(R.string.current_subtext);
	        getListView().addHeaderView(wxHeader, null, false);
        }
        else {
        	wxHeader.setText(this.getText(R.string.city_state_subtext) + " " + wxUserLocation.get("city") + ", " + wxUserLocation.get("state"));
        	getListView().addHeaderView(wxHeader, null, false);
        }
        
        wxFooter = new TextView(this);
        wxFooter.setGravity(Gravity.CENTER_HORIZONTAL);
        if (wxUserLocation.get("type").equals("location")) {
	        wxFooter.setText(R.string.current_subtext);
	        getListView().addFooterView(wxFooter, null, false);
        }
        else {
        	wxFooter.setText(this.getText(R.string.city_state_subtext) + " " + wxUserLocation.get("city") + ", " + wxUserLocation.get("state"));
        	getListView().addFooterView(wxFooter, null, false);
        }
        
        // Stays false until updateView has handled this load.
        wxDone = false;
        if (wxRestore) {
        	restoreForecasts();
        }
        else {
        	fetchForecasts();
        }
     }
     
	 @Override
	 protected void onStart() {
		 super.onStart();
	 }
     
	  /**
	   * Reads the cached forecasts on a worker thread. The age is checked again because time has
	   * passed since onCreate, and because a restore from saved state skipped that check; only the
	   * upper bound is tested here. An empty or stale cache falls back to fetchForecasts, which
	   * starts its own thread.
	   */
	  protected void restoreForecasts() {
		  wxThread = new Thread() {
		     public void run() {
		    	 try {
					long creation_date = wxDailyForecastCache.getCreationTime(wxUserLocation.getId(), wxUserLocation.getKey());
					long now = (new Date()).getTime();
					if ((creation_date + Constants.minute) > now) {
						wxForecastBeans = wxDailyForecastCache.getForecasts(wxUserLocation.getId(), wxUserLocation.getKey());
	 	   		    	wxDailyForecasts = new ArrayList<HashMap<String, SpannableString>>();
				    	if (wxForecastBeans.size() > 0) {
							for (DailyForecast forecastBean : wxForecastBeans) {
								wxDailyForecasts.add(forecastBean.getAsMap());
								// Icons are keyed by their URL, the same value the icon_url column
								// holds.
								wxIcons.put(forecastBean.getIcon_url(), forecastBean.getIcon());
							}
				    		wxUpdateHandler.post(wxUpdateResults);
				    	}
				    	else {
				    		fetchForecasts();
				    	}
					}
					else {
						fetchForecasts();
					}
				} catch (Exception e) {
					// A null list makes updateView show the connection dialog.
					wxDailyForecasts = null;
					wxUpdateHandler.post(wxUpdateResults);
				}
				finally {
					// Cleared on every path so the flag does not carry over to a later load.
					wxRestore = false;
				}
		    	
		    	return;
		     }//run
		  };//THREAD

	      wxThread.start();
	      startProgress(500);
	  }

	  @Override
      protected void fetchForecasts() {
		  wxThread = new Thread() {
		     public void run() {

			    	try {
				    	wxDailyForecastContentHandler = new DailyForecastContentHandler();
				    	wxGetDailyForecasts = new GetDailyForecasts(DailyForecastActivity.this.getText(R.string.daily_forecast_url).toString(), wxDailyForecastContentHandler);
			    		wxGetDailyForecasts.setGo();
			    		String search = wxUserLocation.get("search");
			    		// getURL sees the search mode forced to zip, and the caller's value is put
			    		// back right after it. If getURL throws, the catch runs before that line
			    		// and the location keeps zip.
			    		wxUserLocation.put("search", "zip");
			    		String url = wxGetDailyForecasts.getURL(wxUserLocation, wxReverseGeocode, DailyForecastActivity.this);
			    		wxUserLocation.put("search", search);
			    		wxGetDailyForecasts.fetchContent(url);
	 	   		    	wxForecastBeans = wxDailyForecastContentHandler.getForecasts();
	 	   		    	wxDailyForecasts = wxDailyForecastContentHandler.getForecastsAsMaps();
			    		if ((wxDailyForecasts != null) && (wxDailyForecasts.size() > 0)) {
			    			// The icon map is replaced only when rows arrived, so an empty result
			    			// keeps the icons already loaded.
			    			wxIcons =  wxDailyForecastContentHandler.getImages();
			    		}
					} catch (Exception e) {
						wxDailyForecasts = null;
					}
			    	
			    	// The parser and fetcher are released once their results are held in fields.
			    	wxDailyForecastContentHandler = null;
			    	wxGetDailyForecasts = null;
			    	
		    		wxUpdateHandler.post(wxUpdateResults);
		     }//run
		  };//THREAD

	      wxThread.start();
	      startProgress(500);
	  }
	  
	 @Override
	 public void updateView() {

	    // A non-empty result gets a new adapter with the daily_forecast layout, and the first
	    // row's title goes to both header and footer.
	    if ( (wxDailyForecasts != null) && (wxDailyForecasts.size() > 0)) {
	    	 wxDailyForecastListAdapter = new SimpleAdapter(this, wxDailyForecasts, R.layout.daily_forecast, from, to);
	    	 wxHeader.setText(wxDailyForecasts.get(0).get("title"));
	    	 wxFooter.setText(wxDailyForecasts.get(0).get("title"));
	         wxDailyForecastListAdapter.setViewBinder(wxImageViewBinder); 
	         setListAdapter(wxDailyForecastListAdapter);
	         // Posted rather than run inline, so the database writes run on the main thread only
	         // after the list has been set.
	         wxUpdateHandler.post(wxCacheForecast);
	    }
	    else {
	        // Any null or empty result ends here; the OK button only closes the dialog.
	        new AlertDialog.Builder(this)
	    	.setTitle(R.string.connect_forecast_title)
	    	.setIcon(R.drawable.weathertop_icon)
	    	.setMessage(R.string.connection_forecast_message)
	        .setPositiveButton(R.string.ok, 
	        	      new DialogInterface.OnClickListener() {
	        	    	  public void onClick(DialogInterface dialog, int whichButton) {
	        	    	  }
	        	      }
	        ) 
	        .setCancelable(true)
	        .show();
	    }
	    // Set in both branches, so a failed load also counts as finished.
	    wxDone = true;
	}
	  
    /**
     * Writes every shown forecast with one creation time taken now, then stores the icons.
     * Forecasts that came from the cache are written again with this new time.
     */
    public final Runnable wxCacheForecast=new Runnable() {  
    	public void run() {
            long creation_time = (new Date()).getTime();
            for (DailyForecast wxForecastBean: wxForecastBeans) {
            	wxDailyForecastCache.addOrUpdate(wxUserLocation.getId(), wxUserLocation.getKey(), creation_time, wxForecastBean);
            }
            wxDailyForecastCache.addIcons(wxIcons);
		}	  
	}; 

	/**
	 * Saves each location field as a string, such as lat and lon, so that onCreate can rebuild the
	 * location from the bundle after a recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Set<String> keys = wxUserLocation.keySet();
		for (String key : keys) {
			String value = wxUserLocation.get(key);
			outState.putString(key, value);
		}
	}
}
