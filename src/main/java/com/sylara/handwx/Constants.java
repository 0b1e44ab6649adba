/*
 * Holds the app-wide constants: location provider states, buffer and unit sizes, the minute used
 * for cache timing, and the integer codes named for activities and menu items.
 */
package com.sylara.handwx;

import android.location.LocationManager;
import android.view.Menu;

public class Constants {
	/**
	 * The combined state 3 equals NETWORK_PROVIDER_ENABLED | GPS_PROVIDER_ENABLED, so each single
	 * flag can be tested as a bit of it.
	 */
	public final static int NO_PROVIDER_ENABLED = 0;
	public final static int NETWORK_PROVIDER_ENABLED = 1;
	public final static int GPS_PROVIDER_ENABLED = 2;
	public final static int NETWORK_AND_GPS_PROVIDER_ENABLED = 3;
	
    /**
     * 4 * 1024 = 4096 bytes.
     */
    public final static int IO_BUFFER_SIZE = 4 * 1024;
    
    public final static int MAX_CONDITIONS = 11;
    
    /**
     * One minute in milliseconds (60 * 1000 = 60000), the unit that Date.getTime() and Handler
     * delays use; the cache services' 15-minute interval comes to 900000 ms.
     */
    public final static long minute = 60 * 1000;
    
    /**
     * Meters in a statute mile; dividing meters by this gives miles, e.g. 3218.688 / 1609.344 = 2.
     */
    public final static float metersPerMile = 1609.344f;
    
    /**
     * Platform name of the network-based location provider.
     */
    public final static String PROVIDER = LocationManager.NETWORK_PROVIDER;
    
    public static final String SETTINGS_NAME = "HandWxSettings";

    // Activities
    public final static int CONDITIONS_ACTIVITY = 2;
    /**
     * Activity codes are listed out of numeric order, but no two values in this group are equal.
     */
    public final static int CITYSTATE_ACTIVITY = 7;
    public final static int SUMMARY_FORECAST_ACTIVITY = 1;
    public final static int ADDRESS_ACTIVITY = 6;
    public final static int LATLON_ACTIVITY = 5;
    public final static int ZIP_ACTIVITY = 4;
    public final static int HAZARD_ACTIVITY = 3;
    public final static int SETTINGS_ACTIVITY = 8;
    public final static int RADAR_ACTIVITY = 9;
    public final static int DETAILED_FORECAST_ACTIVITY = 12;
    public final static int DAILY_FORECAST_ACTIVITY = 13;
    public final static int ABOUT_ACTIVITY = 14;
    public final static int EULA_ACTIVITY = 15;
    
    /**
     * Menu IDs are offsets from Menu.FIRST, and each offset from 0 to 17 is taken exactly once;
     * daily forecast is +15 and remove is +14.
     */
    public final static int ADD_LOCATION_MENU_ID = Menu.FIRST;
    public final static int CONDITIONS_MENU_ID = Menu.FIRST + 1;
    public final static int HAZARDS_MENU_ID = Menu.FIRST + 2;
    public final static int BYCITYSTATE_MENU_ID = Menu.FIRST + 3;
    public final static int BYADDRESS_MENU_ID = Menu.FIRST + 4;
    public final static int BYCURRENTLOC_MENU_ID = Menu.FIRST + 5;
    public final static int BYLATLON_MENU_ID = Menu.FIRST + 6;
    public final static int BYZIPCODE_MENU_ID = Menu.FIRST + 7;
    public final static int RADAR_MENU_ID = Menu.FIRST + 8;
    public final static int SETTINGS_MENU_ID = Menu.FIRST + 9;
    public final static int DETAILED_FORECAST_MENU_ID = Menu.FIRST + 10;
    public final static int EXTENDED_FORECAST_MENU_ID = Menu.FIRST + 11;
    public final static int STORM_MAP_MENU_ID = Menu.FIRST + 12;
   public final static int WATCH_WARN_MENU_ID = Menu.FIRST + 13;
    public final static int DAILY_FORECAST_MENU_ID = Menu.FIRST + 15;
    public final static int REMOVE_MENU_ID = Menu.FIRST + 14;
    public final static int ABOUT_MENU_ID = Menu.FIRST + 16;
    public final static int CONDITIONS_REFRESH_MENU_ID = Menu.FIRST + 17;
    
    /**
     * These two are also built from Menu.FIRST rather than from the activity numbering above, so
     * they equal SETTINGS_MENU_ID and DETAILED_FORECAST_MENU_ID.
     */
    public final static int HAZARD_LIST_ACTIVITY = Menu.FIRST + 9;
    public final static int HAZARD_SHOW_ACTIVITY = Menu.FIRST + 10;
}
