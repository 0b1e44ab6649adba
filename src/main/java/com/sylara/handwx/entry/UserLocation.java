/*
 * Holds one location as string pairs plus a separate numeric row id. fill copies station and place
 * values from Conditions into keys still missing, and getKey hashes every pair into one
 * identifier.
 */
package com.sylara.handwx.entry;

import com.sylara.handwx.currentconditions.Conditions;
import com.sylara.handwx.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class UserLocation extends HashMap<String, String> {

	/**
	 * Kept outside the map, so getKey ignores it.
	 */
	long id;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/** Clears the id too: only a location copied from a stored row carries one. */
	@Override
	public void clear() {
		super.clear();
		id = 0;
	}

	
	public void fill(Conditions wxTemp) {
		// Existing values win; type defaults to favorites.
		if (get("type") == null)
			put("type", "favorites");
		if (get("lat") == null)
			put("lat", wxTemp.getStation_lat()); 
		if (get("lon") == null)
			put("lon", wxTemp.getStation_lon());
		if (get("city") == null)
			put("city", wxTemp.getPlace().getCity());
		if (get("state") == null)
			put("state", wxTemp.getPlace().getState());
		if (get("zip") == null)
			put("zip", wxTemp.getPlace().getZip());
	}

	public String getKey() {
		String s;
		StringBuffer keybuffer = new StringBuffer();
		// HashMap order decides the joined order, with no separators: city=Salemstate=OR.
		Iterator<String> it = keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			keybuffer.append(key + "=" + get(key));
		}
		try {
			s = Util.MD5Encode(keybuffer.toString());
		}
		catch (UnsupportedEncodingException e) {
			// If encoding throws, a readable key made from city and state alone is used.
			s = "city=" + get("city") + "state=" + get("state");	
		}
		return s;
	}
	
}
