/*
 * Holds one report's location as the text values parsed from the feed, with no conversion or
 * checking. Every field stays null until its setter is called.
 */
package com.sylara.handwx.currentconditions;

/**
 * Where a report is for, as the location element of the feed gives it.
 */
public class Place {
	/**
	 * Coordinates are kept as the feed's text, for example "35.4676", rather than parsed into
	 * numbers.
	 */
	String lat;
	String lon;
	String city;
	String state;
	String zip;
	String country;
	String timezone;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
