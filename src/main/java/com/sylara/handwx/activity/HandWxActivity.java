/*
 * Base activity that shows a splash layout and runs a cycling progress bar in the window while a
 * subclass fetches weather conditions, then hands off to updateView. startProgress resets the
 * counter and posts wxUpdateProgress on wxProgressHandler, and that runnable reposts itself every
 * 500 ms until wxDone is true. wxUpdateResults is the finishing step: it cancels pending ticks,
 * hides the bar, sets wxDone and calls updateView. The options menu opens the location entry
 * screens, the storm map and settings, each with its own request code.
 */
package com.sylara.handwx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import com.sylara.handwx.Constants;
import com.sylara.handwx.PreferenceSettingsActivity;
import com.sylara.handwx.R;
import com.sylara.handwx.StormMapActivity;
import com.sylara.handwx.entry.AddressEntry;
import com.sylara.handwx.entry.CityStateEntry;
import com.sylara.handwx.entry.LatLonEntry;
import com.sylara.handwx.entry.ZipEntry;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.NetworkContent;

import java.util.Map;

public abstract class HandWxActivity extends Activity {
	
	private static final String TAG = "HandWxActivity";
	
	public String wxMainActivityName;
	public int MAIN_ACTIVITY;
	public NetworkContent wxGetNetworkContent;
	public HandWxContentHandler wxContentHandler;
	public boolean wxWindowProgressBar;
    public int wxProgress;
    /**
     * Created when the activity is constructed, so it posts to the looper of the constructing
     * thread, and both runnables run on that thread.
     */
    public Handler wxProgressHandler = new Handler();
    /**
     * Set to true only by wxUpdateResults; wxUpdateProgress stops rescheduling itself once it is
     * true.
     */
    public boolean wxDone;
	public int wxProgressCounter;
	public double myLatitude;
	public double myLongitude;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature reports whether the progress feature was granted, and
            // wxUpdateResults checks that result before hiding the bar.
            wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
            setContentView(R.layout.splash);
    }
        
    /**
     * Left to subclasses; intent_bundle carries string parameters and replace_db and context are
     * passed straight through.
     */
    protected abstract void fetchConditions ( Map<String,
    		String> intent_bundle, boolean replace_db, Context context);
    
    protected void startProgress(int delay) {
            // Show the window progress bar and schedule its periodic updates
        	if (!wxWindowProgressBar) {
        		// Retries the feature request if the attempt in onCreate was refused.
        		wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
        	}
            wxProgressCounter = 0;
            setProgress(0);
            setProgressBarVisibility(true);
            // Removing any pending tick first keeps one chain of updates alive; without it a
            // second call would start a parallel chain and the counter would advance twice per
            // interval.
            wxProgressHandler.removeCallbacks(wxUpdateProgress);
            // The first tick runs after delay milliseconds, and later ticks follow every 500 ms.
            wxProgressHandler.postDelayed(wxUpdateProgress, delay);
    }
        
    public final Runnable wxUpdateProgress = new Runnable() {
            public void run() {
            	// Each tick adds 100 on the 0 to 10000 progress scale, so the bar fills after 100
            	// ticks, about 50 seconds. Example: at counter 101 wxProgress is 10100, the
            	// counter is reset to 0 and then incremented to 1, so the next tick shows 100.
            	wxProgress = wxProgressCounter * 100;
            	if (wxProgress > 10000) {
            		wxProgressCounter = 0;
            	}
            	setProgress(wxProgress);
            	if (!wxDone) {
            		// Clearing before reposting leaves at most one queued copy of this runnable.
            		wxProgressHandler.removeCallbacks(this);
            		wxProgressHandler.postDelayed(this, 500);
                    wxProgressCounter++;
            	}
            }
    };
    
	public final Runnable wxUpdateResults = new Runnable() {
		public void run() {
			// Cancelling the next tick before marking done means no queued tick can redraw the bar
			// after it is hidden.
			wxProgressHandler.removeCallbacks(wxUpdateProgress);
        	if (wxWindowProgressBar) {
        		setProgressBarVisibility(false);
        	}
        	wxDone = true;
            updateView();
        }
	};
    
    /**
     * Subclasses render the fetched data here; it is reached through wxUpdateResults once progress
     * state is torn down.
     */
    public abstract void updateView();
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	SubMenu sub_forecasts;
    	// The entry choices sit in a submenu at order 1, ahead of the storm viewer and settings
    	// items.
    	sub_forecasts = menu.addSubMenu(0, Constants.ADD_LOCATION_MENU_ID, 1, R.string.menu_add_location);
    	sub_forecasts.add(0, Constants.BYLATLON_MENU_ID, 2, this.getText(R.string.menu_by_lat_lon));
    	sub_forecasts.add(0, Constants.BYADDRESS_MENU_ID, 3, this.getText(R.string.menu_by_address));
    	sub_forecasts.add(0, Constants.BYZIPCODE_MENU_ID, 4, this.getText(R.string.menu_by_zip_code));
    	sub_forecasts.add(0, Constants.BYCITYSTATE_MENU_ID, 5, this.getText(R.string.menu_by_city_state));
    	menu.add(0, Constants.RADAR_MENU_ID, 2, "Storm Viewer");
    	menu.add(0, Constants.SETTINGS_MENU_ID, 3, "Settings");
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent in;
    	// Item ids and request codes differ, so result handling must key on the request code.
    	switch (item.getItemId()) {
    		case Constants.RADAR_MENU_ID:
    			in = new Intent(this, StormMapActivity.class);
    			// The coordinates go out as double extras; if a subclass never sets them, the
    			// storm map receives 0.0 and 0.0.
    			in.putExtra("latitude", myLatitude);
    			in.putExtra("longitude", myLongitude);
    			this.startActivityForResult(in, Constants.RADAR_ACTIVITY);
    			return true;
    		case Constants.SETTINGS_MENU_ID:
    			in = new Intent(this, PreferenceSettingsActivity.class);
    			this.startActivityForResult(in, Constants.SETTINGS_ACTIVITY);
    			return true;
    		case Constants.BYLATLON_MENU_ID:
	    		in = new Intent(this, LatLonEntry.class);
	     		this.startActivityForResult(in, Constants.LATLON_ACTIVITY);
    			return true;
    		case Constants.BYZIPCODE_MENU_ID:
	    		in = new Intent(this, ZipEntry.class);
	     		this.startActivityForResult(in, Constants.ZIP_ACTIVITY);
    			return true;
    		case Constants.BYCITYSTATE_MENU_ID:
	    		in = new Intent(this, CityStateEntry.class);
	     		this.startActivityForResult(in, Constants.CITYSTATE_ACTIVITY);
    			return true;
    		case Constants.BYADDRESS_MENU_ID:
	    		in = new Intent(this, AddressEntry.class);
	     		this.startActivityForResult(in, Constants.ADDRESS_ACTIVITY);
    			return true;
    		default:
    			// Unrecognised ids return false without calling super, so the framework carries on
    			// with its own handling.
    			return false;
    	}
    }
}
