/*
 * Holds one lightning stroke. The GeoPoint is for drawing on the map, and lat, lon, time, name and
 * description are kept as the feed's text. Every field is set once in the constructor and read
 * through getters only.
 */
package com.sylara.handwx.stormmap;

import com.google.android.maps.GeoPoint;

/**
 * One lightning stroke: where it struck, as a map point and as the feed's text, and when (UTC).
 */
public class Lightning {
	/**
	 * Holds the same place as lat and lon; the constructor does not check that the two agree.
	 */
	GeoPoint location;
	String lat;
	String lon;
	String time;
	String name;
	String description;

	public Lightning(GeoPoint location, String lat, String lon, String time,
			String name, String description) {
		this.location = location;
		this.lat = lat;
		this.lon = lon;
		this.time = time;
		this.name = name;
		this.description = description;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
