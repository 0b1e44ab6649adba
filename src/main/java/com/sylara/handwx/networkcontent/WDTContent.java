package com.sylara.handwx.networkcontent;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.entry.UserLocationDbAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds request URLs by appending query parameters to the base URL. A base ending in "?" gets no
 * leading "&".
 */
public class WDTContent extends NetworkContent {
	public WDTContent (String url, HandWxContentHandler content_handler) {
		super(url, content_handler);
	}
	public String getURL(UserLocation userLocation, boolean reverse_geocode, Context ctx) {
		String url = getBaseURL();
		String country="US";
// order of precedence: if reverse geocode rquested then try zip, then city state else
// search key if latlon supplied and a specific search key was selected
// zip
// city
			try {
			if (reverse_geocode) {
				// there can be multiple returns for a location,
				// try first to find one with a zip, then one filled in
				Geocoder coder = new Geocoder(ctx);
				List<Address> addresses = null;
				// Asks for up to 20 addresses. A lat or lon that is not a number, or a lookup
				// failure, sets the message and leaves addresses null.
				try {
					// Call the synchronous getFromLocation() method by passing in the lat/long values.
					addresses = coder.getFromLocation(Double.valueOf(userLocation.get(UserLocationDbAdapter.KEY_LAT)), Double.valueOf(userLocation.get(UserLocationDbAdapter.KEY_LON)), 20);
				} catch (NumberFormatException ex) {
					contentHandler.setMessage(ex.getMessage());
				} catch (IOException ex) {
					contentHandler.setMessage(ex.getMessage());
				}
				String city = null;
				String state = null;
				String zip = null;
				if (addresses != null) {
					// Stops at the first address with a zip, or with both city and state. If none
					// qualifies, nothing is appended and the base URL comes back unchanged.
					for (int i = 0; i < addresses.size(); i++) {
						city = addresses.get(i).getLocality();
						state = addresses.get(i).getAdminArea();
						zip = addresses.get(i).getPostalCode();
						if (zip != null || (city != null && state != null)) break;
					}
				}
				// A zip takes precedence over city and state; e.g. base "...?" with zip 12345
				// gives "...?ZIP=12345".
				if (zip != null) {
					if (url.endsWith("?")) {
						url += "ZIP="+zip;
					} else {
						url += "&ZIP="+zip;
					}
				} else if (city != null && state != null) {
					if (url.endsWith("?")) {
						// City and state are URL-encoded; the country is appended as is.
						url += "CITY="+URLEncoder.encode(city, "UTF-8")+"&STATE="+URLEncoder.encode(state, "UTF-8")+"&COUNTRY="+country;
					} else {
						url += "&CITY="+URLEncoder.encode(city, "UTF-8")+"&STATE="+URLEncoder.encode(state, "UTF-8")+"&COUNTRY="+country;
					}
				}
			} else {
				// KEY_SEARCH must be set, because the comparisons below call equals on it.
				String search_key = userLocation.get(UserLocationDbAdapter.KEY_SEARCH);
// based on search key try specific key
// order of preference: latlon, zip, citystate
				if (search_key.equals("latlon") && userLocation.get(UserLocationDbAdapter.KEY_LAT) != null && userLocation.get(UserLocationDbAdapter.KEY_LON) != null) {
					if (url.endsWith("?")) {
						url += "GEOPOINT="+userLocation.get(UserLocationDbAdapter.KEY_LAT)+","+userLocation.get(UserLocationDbAdapter.KEY_LON);
					} else {
						url += "&GEOPOINT="+userLocation.get(UserLocationDbAdapter.KEY_LAT)+","+userLocation.get(UserLocationDbAdapter.KEY_LON);
					}
				} else if (search_key.equals("zip") && userLocation.get(UserLocationDbAdapter.KEY_ZIP) != null) {
					if (url.endsWith("?")) {
						url += "ZIP="+userLocation.get(UserLocationDbAdapter.KEY_ZIP);
					} else {
						url += "&ZIP="+userLocation.get(UserLocationDbAdapter.KEY_ZIP);
					}
				} else {
					if (url.endsWith("?")) {
						url += "CITY="+URLEncoder.encode(userLocation.get(UserLocationDbAdapter.KEY_CITY), "UTF-8");
					} else {
						url += "&CITY="+URLEncoder.encode(userLocation.get(UserLocationDbAdapter.KEY_CITY), "UTF-8");
					}
					url += "&STATE="+userLocation.get(UserLocationDbAdapter.KEY_STATE);
					url += "&COUNTRY="+country;
				}
			}
			} catch (UnsupportedEncodingException e) {
				// Returns an empty string rather than a partly built URL.
				return "";
			}
		return url;
	}
}
