/*
 * Builds the lightning request URL by appending a GEOBOUNDS parameter to the base URL given to the
 * constructor; the response itself is parsed by the content handler passed in alongside it.
 */
package com.sylara.handwx.stormmap;

import android.content.Context;

import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.NetworkContent;

public class GetLightning extends NetworkContent {
	public GetLightning(String url, HandWxContentHandler contentHandler) {
		super(url, contentHandler);
	}
	
	public String getURL(UserLocation location, boolean use_reverse_geocode, Context context) {
		String localURL = super.getBaseURL(); 
		// A base URL that ends in '?' takes the parameter directly; any other base URL gets it
		// joined with '&'. The bounds go in the order north, east, south, west.
		if (localURL.endsWith("?"))
			localURL = localURL + "GEOBOUNDS=" + location.get("north_lat") + "," +
            	location.get("east_lon") + "," + location.get("south_lat") + "," + location.get("west_lon");
		else
			localURL = localURL + "&GEOBOUNDS=" + location.get("north_lat") + "," +
        	location.get("east_lon") + "," + location.get("south_lat") + "," + location.get("west_lon");
		return localURL;
	}
}
