package com.sylara.handwx.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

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
	public boolean wxUserEntry = false;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	SubMenu sub_forecasts;
    	sub_forecasts = menu.addSubMenu(0, 1, 1, R.string.menu_add_location);
    	sub_forecasts.add(0, 7, 1, this.getText(R.string.menu_by_lat_lon));
    	sub_forecasts.add(0, 5, 2, this.getText(R.string.menu_by_address));
    	sub_forecasts.add(0, 8, 3, this.getText(R.string.menu_by_zip_code));
    	sub_forecasts.add(0, 4, 4, this.getText(R.string.menu_by_city_state));
    	// No item 9 is added here, so case 9 only runs if a subclass adds it.
    	menu.add(0, 10, 3, getText(R.string.menu_settings));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent in;
    	switch (item.getItemId()) {
    		case 10:
    			in = new Intent(this, PreferenceSettingsActivity.class);
    			this.startActivityForResult(in, 8);
    			return true;
    		// wxUserLocation is never assigned in this class. A subclass must set it before item 9
    		// can be chosen.
    		case 9:
    			// Every launch except Settings sets wxUserEntry to true first. Nothing in this
    			// class sets it back to false.
    			wxUserEntry = true;
    			in = new Intent(this, StormMapActivity.class);
    			in.putExtra("latitude", wxUserLocation.get("lat"));
    			in.putExtra("longitude", wxUserLocation.get("lon"));
    			this.startActivityForResult(in, 9);
    			return true;
    		case 7:
    			wxUserEntry = true;
	    		in = new Intent(this, LatLonEntry.class);
	     		// Request codes match HandWxActivity: lat/lon 5, zip 4, city/state 7, address 6,
	     		// settings 8, storm 9.
	     		this.startActivityForResult(in, 5);
    			return true;
    		case 8:
    			wxUserEntry = true;
	    		in = new Intent(this, ZipEntry.class);
	     		this.startActivityForResult(in, 4);
    			return true;
    		case 4:
    			wxUserEntry = true;	
	    		in = new Intent(this, CityStateEntry.class);
	     		this.startActivityForResult(in, 7);
    			return true;
    		case 5:
    			wxUserEntry = true;
	    		in = new Intent(this, AddressEntry.class);
	     		this.startActivityForResult(in, 6);
    			return true;
    		default:
    			return false;
    	}
    }
    
    protected abstract void fetchConditions();

}
