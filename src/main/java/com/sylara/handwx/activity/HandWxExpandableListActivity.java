/*
 * Base expandable-list activity that builds the shared options menu and routes each choice to a
 * location entry screen, the storm map or settings through startActivityForResult. Before every
 * launch except settings it sets wxUserEntry to true, and nothing in this class sets it back.
 * wxLocationManager and wxUserLocation are held for subclasses, and the storm map case reads its
 * coordinates from wxUserLocation. fetchConditions is left to subclasses.
 */
package com.sylara.handwx.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.sylara.handwx.Constants;
import com.sylara.handwx.PreferenceSettingsActivity;
import com.sylara.handwx.R;
import com.sylara.handwx.StormMapActivity;
import com.sylara.handwx.entry.AddressEntry;
import com.sylara.handwx.entry.CityStateEntry;
import com.sylara.handwx.entry.LatLonEntry;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.ZipEntry;
import com.sylara.handwx.networkcontent.NetworkContent;

public abstract class HandWxExpandableListActivity extends ExpandableListActivity {

	private static final String TAG = "HandWxExpandableListActivity";
	
	public NetworkContent wxGetNetworkContent;
	public String wxMainActivityName;
	public int MAIN_ACTIVITY;
	public LocationManager wxLocationManager;
	public UserLocation wxUserLocation;
	/**
	 * Starts false and is only ever set to true in this class.
	 */
	public boolean wxUserEntry = false;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	SubMenu sub_forecasts;
    	// The submenu orders run 1 to 4 here, where HandWxActivity uses 2 to 5; order only affects
    	// placement inside the submenu.
    	sub_forecasts = menu.addSubMenu(0, Constants.ADD_LOCATION_MENU_ID, 1, R.string.menu_add_location);
    	sub_forecasts.add(0, Constants.BYLATLON_MENU_ID, 1, this.getText(R.string.menu_by_lat_lon));
    	sub_forecasts.add(0, Constants.BYADDRESS_MENU_ID, 2, this.getText(R.string.menu_by_address));
    	sub_forecasts.add(0, Constants.BYZIPCODE_MENU_ID, 3, this.getText(R.string.menu_by_zip_code));
    	sub_forecasts.add(0, Constants.BYCITYSTATE_MENU_ID, 4, this.getText(R.string.menu_by_city_state));
    	// No storm map item is added here, so that case only runs if a subclass adds it.
    	menu.add(0, Constants.SETTINGS_MENU_ID, 3, getText(R.string.menu_settings));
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
    		// wxUserLocation is never assigned in this class. A subclass must set it before the storm
    		// map item can be chosen.
    		case Constants.RADAR_MENU_ID:
    			// The flag is set before the launch, so it is already true when a result comes
    			// back.
    			wxUserEntry = true;
    			in = new Intent(this, StormMapActivity.class);
    			// Coordinates are looked up under the keys lat and lon and forwarded under
    			// latitude and longitude.
    			in.putExtra("latitude", wxUserLocation.get("lat"));
    			in.putExtra("longitude", wxUserLocation.get("lon"));
    			this.startActivityForResult(in, Constants.RADAR_ACTIVITY);
    			return true;
    		case Constants.BYLATLON_MENU_ID:
    			wxUserEntry = true;
	    		in = new Intent(this, LatLonEntry.class);
	     		this.startActivityForResult(in, Constants.LATLON_ACTIVITY);
    			return true;
    		case Constants.BYZIPCODE_MENU_ID:
    			wxUserEntry = true;
	    		in = new Intent(this, ZipEntry.class);
	     		this.startActivityForResult(in, Constants.ZIP_ACTIVITY);
    			return true;
    		case Constants.BYCITYSTATE_MENU_ID:
    			wxUserEntry = true;	
	    		in = new Intent(this, CityStateEntry.class);
	     		this.startActivityForResult(in, Constants.CITYSTATE_ACTIVITY);
    			return true;
    		case Constants.BYADDRESS_MENU_ID:
    			wxUserEntry = true;
	    		in = new Intent(this, AddressEntry.class);
	     		this.startActivityForResult(in, Constants.ADDRESS_ACTIVITY);
    			return true;
    		default:
    			// Unhandled ids return false without calling super.
    			return false;
    	}
    }
    
    /**
     * Takes no arguments, unlike the map, flag and context form declared in HandWxActivity.
     */
    protected abstract void fetchConditions();

}
