/*
 * Base list activity that pairs the progress-bar cycle of HandWxActivity with a storm-map menu
 * keyed by row_id. startProgress posts wxUpdateProgress, which reposts itself every 500 ms until
 * wxDone is true. wxUpdateResults cancels it, hides the bar, sets wxDone and calls updateView.
 * fetchForecasts and updateView are left to subclasses, and the storm map is opened with a list
 * row id rather than coordinates.
 */
package com.sylara.handwx.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.sylara.handwx.Constants;
import com.sylara.handwx.PreferenceSettingsActivity;
import com.sylara.handwx.R;
import com.sylara.handwx.StormMapActivity;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.NetworkContent;

public abstract class HandWxListActivity extends ListActivity {
	
	private static final String TAG = "HandWxListActivity";
	
	public String wxMainActivityName;
	public int MAIN_ACTIVITY;
	public NetworkContent wxGetNetworkContent;
	public HandWxContentHandler wxContentHandler;
	public boolean wxWindowProgressBar;
    public int wxProgress;
    public Handler wxProgressHandler = new Handler();
    public boolean wxDone;
	public int wxProgressCounter;
	public boolean wxUserEntry = false;
	public LocationManager wxLocationManager;
	/**
	 * Created eagerly here, whereas the expandable list base leaves it null.
	 */
	public UserLocation wxUserLocation = new UserLocation();
	/**
	 * Sent to the storm map as a long extra; it is 0 until a subclass assigns it.
	 */
	public long row_id;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The result decides later whether wxUpdateResults hides the bar.
            wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
    }
        
    protected abstract void fetchForecasts ();
    
    protected void startProgress(int delay) {
            // Show the window progress bar and schedule its periodic updates
        	if (!wxWindowProgressBar) {
        		wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
        	}
            wxProgressCounter = 0;
            setProgress(0);
            setProgressBarVisibility(true);
            // Cancelling first keeps a single update chain, so a repeat call restarts the counter
            // at 0 instead of adding a second chain.
            wxProgressHandler.removeCallbacks(wxUpdateProgress);
            wxProgressHandler.postDelayed(wxUpdateProgress, delay);
    }
        
    public final Runnable wxUpdateProgress = new Runnable() {
            public void run() {
            	// Same scale as HandWxActivity: 100 per 500 ms tick, full at counter 100. Past
            	// 10000 the counter wraps to 0 and the next tick shows 100.
            	wxProgress = wxProgressCounter * 100;
            	if (wxProgress > 10000) {
            		wxProgressCounter = 0;
            	}
            	setProgress(wxProgress);
            	if (!wxDone) {
            		// At most one copy of this runnable stays queued.
            		wxProgressHandler.removeCallbacks(this);
            		wxProgressHandler.postDelayed(this, 500);
                    wxProgressCounter++;
            	}
            }
    };
    
	public final Runnable wxUpdateResults = new Runnable() {
		public void run() {
			// Cancelling before setting wxDone leaves no queued tick that could redraw the bar.
			wxProgressHandler.removeCallbacks(wxUpdateProgress);
        	if (wxWindowProgressBar) {
        		setProgressBarVisibility(false);
        	}
        	wxDone = true;
            updateView();
        }
	};
    
    public abstract void updateView();
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	// Only the storm map item is added here. The settings case is reached only if a subclass
    	// adds an item with that id.
    	menu.add(0, Constants.RADAR_MENU_ID, 0, this.getText(R.string.menu_storm_viewer));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent in;
    	switch (item.getItemId()) {
    		case Constants.SETTINGS_MENU_ID:
    			in = new Intent(this, PreferenceSettingsActivity.class);
    			this.startActivityForResult(in, Constants.SETTINGS_ACTIVITY);
    			return true;
    		case Constants.RADAR_MENU_ID:
    			in = new Intent(this, StormMapActivity.class);
    			// The row id is sent in place of the latitude and longitude extras used by
    			// HandWxActivity.
    			in.putExtra("row_id", row_id);
    			this.startActivityForResult(in, Constants.RADAR_ACTIVITY);
    			return true;
    		default:
    			// Other ids return false and skip super.
    			return false;
    	}
    }
    
}
