/*
 * Base list activity for the main screen that requests the window progress feature and builds the
 * top-level options menu of location entry, refresh, about and settings items. It declares
 * handler, location and row id fields but defines no progress runnables and no item handling.
 */
package com.sylara.handwx.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.SubMenu;
import android.view.Window;

import com.sylara.handwx.Constants;
import com.sylara.handwx.R;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.NetworkContent;

public abstract class MainHandWxListActivity extends ListActivity {
	
	private static final String TAG = "MainHandWxListActivity";
	
	public String wxMainActivityName;
	public int MAIN_ACTIVITY;
	public NetworkContent wxGetNetworkContent;
	public HandWxContentHandler wxContentHandler;
	public boolean wxWindowProgressBar;
    /**
     * Bound to the looper of the constructing thread; nothing in this class posts to it.
     */
    public Handler wxProgressHandler = new Handler();
	public boolean wxUserEntry = false;
	public UserLocation wxUserLocation = new UserLocation();
	public long row_id;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The returned flag records whether the progress feature was granted.
            wxWindowProgressBar = requestWindowFeature(Window.FEATURE_PROGRESS);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// super.onCreateOptionsMenu is not called. The items reuse the ids from HandWxActivity.
    	SubMenu sub_forecasts;
    	// Order 1 places the location entry submenu ahead of the items at order 3.
    	sub_forecasts = menu.addSubMenu(0, Constants.ADD_LOCATION_MENU_ID, 1, R.string.menu_add_location);
    	sub_forecasts.add(0, Constants.BYLATLON_MENU_ID, 1, this.getText(R.string.menu_by_lat_lon));
    	sub_forecasts.add(0, Constants.BYADDRESS_MENU_ID, 2, this.getText(R.string.menu_by_address));
    	sub_forecasts.add(0, Constants.BYZIPCODE_MENU_ID, 3, this.getText(R.string.menu_by_zip_code));
    	sub_forecasts.add(0, Constants.BYCITYSTATE_MENU_ID, 4, this.getText(R.string.menu_by_city_state));
    	// No onOptionsItemSelected is defined here, so the subclass must handle refresh and about.
    	menu.add(0, Constants.CONDITIONS_REFRESH_MENU_ID, 3, this.getText(R.string.menu_refresh));
    	menu.add(0, Constants.ABOUT_MENU_ID, 3, this.getText(R.string.menu_about));
    	menu.add(0, Constants.SETTINGS_MENU_ID, 3, this.getText(R.string.menu_settings));
    	return true;
    }
}
