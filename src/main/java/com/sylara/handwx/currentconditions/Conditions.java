/*
 * Holds one weather observation for a place, mostly as raw strings, and turns those values into
 * display phrases. A provider fills it through the setters, calling setPlace before setOb_time,
 * because setOb_time reads the place's timezone code to parse the observation time. Most phrase
 * getters return a stored phrase when one was set and otherwise build labeled text from the raw
 * fields. The cache class saves those phrases and later rebuilds objects from them. Instances
 * order by observation date.
 */
package com.sylara.handwx.currentconditions;

import android.graphics.Bitmap;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A weather conditions object.
 * 
 */
public class Conditions implements Comparable<Conditions> {

	protected long id;
	protected String title;
	protected String station;
	protected String station_lat;
	protected String station_lon;
	protected String units;
	protected String ob_time;
	protected Date ob_date;
	protected String dew_point;
	protected String temperature;
	protected String relative_humidity;
	protected String wind_direction;
	protected String wind_speed;
	protected String pressure;
	protected String pressure_tendency;
	protected String weather_summary;
	protected String cloud_cover;
	protected String visibility;
	protected String icon_url;
	protected Bitmap icon;	
	protected String apparent_temperature;
	protected String moon_phase;
	protected String sunrise;
	protected String sunset;
    protected Place place;
    protected String humidity_phrase;
    protected String time_phrase;
    protected String wind_phrase;
    protected String dewPoint_phrase;
    /**
     * Set once at construction; getTime_phrase measures "today" against this moment, not against
     * the time of the call.
     */
    protected Date now;
    protected String message;
    protected String TimeZoneID;
	
	public Conditions() {
		units = "";
		ob_time = "";
		ob_date = new Date();
		// The "999" default matches the no-data marker in getDewPoint_phrase, so an object whose
		// dew point was never set yields an empty dew point phrase.
		dew_point = "999";
		temperature = "";
		relative_humidity = "";
		wind_direction = "";
		wind_speed = "";
		pressure = "";
		pressure_tendency = "";
		weather_summary = "";
		cloud_cover = "";
		visibility = "";
		icon_url = "";
		icon = null;		
		apparent_temperature = "";
		moon_phase = "";
		sunrise = "";
		sunset = "";
		message = null;
		time_phrase = "";
		wind_phrase = "";
		dewPoint_phrase = "";
		place = new Place();
		now = new Date();
	}
	
	public String getLatLonTitle() {
		// Zero counts as N or E. Example: lat -33.9 and lon 151.2 give "Current Conditions for
		// 33.9 S 151.2 E".
		double lat = Double.valueOf(place.getLat());
		String latString;
		if (lat < 0)
			latString = "S";
		else
			latString = "N";
		double lon = Double.valueOf(place.getLon());
		String lonString;
		if (lon < 0)
			lonString = "W";
		else
			lonString = "E";
		return "Current Conditions for " + Math.abs(lat) + " " + latString + " " + Math.abs(lon) + " " + lonString;
	}
	
	public String getTitle_phrase() {
		// An id of 1 gets the suffix only once, because a title that already contains it is
		// returned unchanged; e.g. "Boise" becomes "Boise (Current Location)".
		if ((this.getId() == 1) && (!title.contains("Current Location"))) {
			return title + " (Current Location)";
		}
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	public String getStation() {
		return station;
	}
	public String getStation_lat() {
		return station_lat;
	}
	public String getStation_lon() {
		return station_lon;
	}
	public String getUnits() {
		return units;
	}
	public String getOb_time() {
		return ob_time;
	}
	
	public Date getOb_date() {
		return ob_date;
	}
	public String getDew_point() {
		return dew_point;
	}
	public String getRelative_humidity() {
		return relative_humidity;
	}
	public String getWind_direction() {
		return wind_direction;
	}
	public String getWind_speed() {
		return wind_speed;
	}
	public String getPressure() {
		return pressure;
	}
	public String getPressure_tendency() {
		return pressure_tendency;
	}
	public String getWeather_summary_phrase() {
		return weather_summary;
	}
	public String getCloud_cover() {
		return cloud_cover;
	}
	public String getVisibility() {
		return visibility;
	}
	public String getApparent_temperature() {
		// Any units value other than "us" in any case, including the empty default, is labeled
		// Celsius.
		if (getUnits().equalsIgnoreCase("us")) {
			return apparent_temperature + "\u00B0 F";
		}
		else {
			return apparent_temperature + "\u00B0 C";
		}
	}
	public String getMoon_phase() {
		return moon_phase;
	}
	public String getSunrise() {
		return sunrise;
	}
	public String getSunset() {
		return sunset;
	}
	
	public Place getPlace() {
		return place;
	}
	public void setStation(String station) {
		this.station = station;
	}
	public void setStation_lat(String station_lat) {
		this.station_lat = station_lat;
	}
	public void setStation_lon(String station_lon) {
		this.station_lon = station_lon;
	}
	public void setUnits(String units) {
		this.units = units;
	}	
	public void setOb_date(Date ob_date) {
		this.ob_date = ob_date;
	}
	public void setDew_point(String dew_point) {
		this.dew_point = dew_point;
	}
	public void setRelative_humidity(String relative_humidity) {
		this.relative_humidity = relative_humidity;
	}
	public void setWind_direction(String wind_direction) {
		this.wind_direction = wind_direction;
	}
	public void setWind_speed(String wind_speed) {
		this.wind_speed = wind_speed;
	}
	public void setPressure(String pressure) {
		this.pressure = pressure;
	}
	public void setPressure_tendency(String pressure_tendency) {
		this.pressure_tendency = pressure_tendency;
	}
	public void setWeather_summary(String weather_summary) {
		this.weather_summary = weather_summary;
	}
	public void setCloud_cover(String cloud_cover) {
		this.cloud_cover = cloud_cover;
	}
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	public void setApparent_temperature(String apparent_temperature) {
		this.apparent_temperature = apparent_temperature;
	}
	public void setMoon_phase(String moon_phase) {
		this.moon_phase = moon_phase;
	}
	public void setSunrise(String sunrise) {
		// The label is added here, so passing back a value read from getSunrise would give
		// "Sunrise: Sunrise: ..."; for that reason the cache assigns the field directly.
		this.sunrise = "Sunrise: " + sunrise;
	}
	public void setSunset(String sunset) {
		this.sunset = "Sunset: " + sunset;
	}
	
	public void setPlace(Place place) {
		this.place = place;
	}	
	
	public void setOb_time(String ob_time) {
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		 String timezoneID = getPlace().getTimezone();
		 String timeZoneName = "";

		 // Only six codes map to zone names; any other code, or a null one, leaves the name empty
		 // and the parser in the device's default zone.
		 if (timezoneID != null) {
			 if (timezoneID.equals("PST"))
				 timeZoneName = "America/Los_Angeles";
			 else if (timezoneID.equals("MST"))
				 timeZoneName = "America/Denver";
			 else if (timezoneID.equals("CST"))
				 timeZoneName = "America/Chicago";
			 else if (timezoneID.equals("EST"))
				 timeZoneName = "America/New_York";
			 else if (timezoneID.equals("PST-1"))
				 timeZoneName = "America/Anchorage";
			 else if (timezoneID.equals("PST-2"))
				 timeZoneName = "Pacific/Honolulu";	
		 }
		 this.ob_time = ob_time;
		 if (!timeZoneName.equals("")) {
			 df.setTimeZone(TimeZone.getTimeZone(timeZoneName));
		 }

		 // parse with a ParsePosition returns null instead of throwing when the text doesn't match
		 // "yyyy-MM-dd HH:mm:ss", so bad input leaves ob_date null.
		 ob_date = df.parse(ob_time, new ParsePosition(0));
		 // Keeps the resolved zone name, or the empty string when no code matched.
		 TimeZoneID = timeZoneName;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public String getTemperature() {
		return temperature;
	}
	
	public int compareTo(Conditions another) {
		
		// Orders by observation instant, earliest first; equal instants compare as 0.
		Date thisDate = this.getOb_date();
		Date anotherDate = another.getOb_date();
		
		if (thisDate.before(anotherDate)) {
		    return -1;
		} else if (thisDate.after(anotherDate)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public Bitmap getIcon() {
		return icon;
	}

	public String getWind_phrase() {
		// A stored phrase, such as one restored by the cache, wins over building from raw fields.
		// Otherwise a speed of "0" reads as calm, and direction "NW" with speed "12" gives "Wind:
		// NW at 12 mph"; mph is used whatever the units.
		if ((wind_phrase != null) && (!wind_phrase.equals("")))
			return wind_phrase;
		if (getWind_speed().equals(""))
			return "";
		if (getWind_speed().equals("0"))
			return "Wind: calm";
		return "Wind: " + getWind_direction() + " at " + getWind_speed() + " mph";
}
	
	public String getHumidity_phrase() {
		if ((humidity_phrase != null) && (!humidity_phrase.equals("")))
			return humidity_phrase;
		if (getRelative_humidity().equals(""))
			return "";
		// "-999" anywhere in the value is the no-data marker.
		if (getRelative_humidity().contains("-999"))
			return "Humidity: no report";
		return "Humidity: " + getRelative_humidity() + "%";
}
	
	public String getPressure_phrase() {
		String result;
		// Exactly "0" means no report. This getter has no stored-phrase override, so the cache
		// saves the raw pressure and the phrase is rebuilt after loading.
		if (getPressure().equals("0"))
			return "Pressure: no report";
		if (getPressure().equals(""))
			return "";
		if (!getPressure_tendency().equals(""))
			result = "Presssure: " + getPressure() + " inches and " + getPressure_tendency();
		else
			result = "Presssure: " + getPressure() + " inches";
		
		return result;
}
	
	public String getDewPoint_phrase() {
		
		if ((dewPoint_phrase != null) && (!dewPoint_phrase.equals("")))
			return dewPoint_phrase;
		
		// contains matches both "999" and "-999", giving no phrase, while an empty value gives an
		// explicit "no report". Example: "48" with units "us" gives "Dew point: 48° F".
		if (getDew_point().contains("999")) {
			return "";
		}
		else if (getDew_point().equals("")) {
			return "Dew point: no report";			
		}
		else {
			if (getUnits().equalsIgnoreCase("us")) {
				return "Dew point: " + dew_point + "\u00B0 F";
			}
			else {
				return "Dew point: " + dew_point + "\u00B0 C";
			}
		}
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	public String getTime_phrase() {
		
		if ((this.time_phrase != null) && (!this.time_phrase.equals(""))) {
			return this.time_phrase;
		}
		
		
		// Both strings compare now with the observation date. When the station zone and the device
		// zone give the same text, only one is shown; e.g. with place code "EST", a 3:00 PM
		// observation read on a device set to Chicago gives "2:00 PM (3:00 PM)".
		String observed_time = getDayAndHour(now);
		String local_time = getDayAndHourInLocalTimezone(now);
		
		if (local_time.equals(observed_time))
			 return local_time;
		
		else
			return (local_time + " (" + observed_time + ")");
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Formats the observation time in the place's zone, using the same code-to-zone mapping as
	 * setOb_time.
	 */
	public String getDayAndHour(Date now) {
		 DateFormat df;
		 String timezoneID = getPlace().getTimezone();
		 String timeZoneName = "";

		 if (timezoneID != null) {
			 if (timezoneID.equals("PST"))
				 timeZoneName = "America/Los_Angeles";
			 else if (timezoneID.equals("MST"))
				 timeZoneName = "America/Denver";
			 else if (timezoneID.equals("CST"))
				 timeZoneName = "America/Chicago";
			 else if (timezoneID.equals("EST"))
				 timeZoneName = "America/New_York";
			 else if (timezoneID.equals("PST-1"))
				 timeZoneName = "America/Anchorage";
			 else if (timezoneID.equals("PST-2"))
				 timeZoneName = "Pacific/Honolulu";	
		 }
		
		 DateFormat day_format = new SimpleDateFormat("EEEE");
		 // Only weekday names are compared. An observation on the same weekday as now shows the
		 // time alone, e.g. "9:15 AM"; otherwise the weekday is prefixed, e.g. "Tuesday, 9:15 AM".
		 if (timeZoneName != "") {
			 day_format.setTimeZone(TimeZone.getTimeZone(timeZoneName));
		 }
	     String start_day = day_format.format(now);
	     String current_day = day_format.format(getOb_date());
	     if (start_day.equals(current_day)) {
			 df = new SimpleDateFormat("h:mm a");
			 if (timeZoneName != "") {
				 df.setTimeZone(TimeZone.getTimeZone(timeZoneName));
			 }
			 return df.format(getOb_date());
	     }
	     else {
			 df = new SimpleDateFormat("EEEE, h:mm a");
			 if (timeZoneName != "") {
				 df.setTimeZone(TimeZone.getTimeZone(timeZoneName));
			 }
			 return df.format(getOb_date());
	     }
	}

	/**
	 * Same output rules as getDayAndHour, but uses the device's default zone.
	 */
	public String getDayAndHourInLocalTimezone(Date now) {
		 DateFormat df;
		
		 DateFormat day_format = new SimpleDateFormat("EEEE");
		 TimeZone tz = TimeZone.getDefault();
		 day_format.setTimeZone(tz);
	     String start_day = day_format.format(now);
	     String current_day = day_format.format(getOb_date());
	     if (start_day.equals(current_day)) {
			 df = new SimpleDateFormat("h:mm a");
			 df.setTimeZone(tz);
			 return df.format(getOb_date());
	     }
	     else {
			 df = new SimpleDateFormat("EEEE, h:mm a");
			 return df.format(getOb_date());
	     }
	}

	public void setTime_phrase(String time_phrase) {
		this.time_phrase = time_phrase;
	}
	public void setWind_phrase(String wind_phrase) {
		this.wind_phrase = wind_phrase;
	}
	public void setHumidity_phrase(String humidity_phrase) {
		this.humidity_phrase = humidity_phrase;
	}
	
	public void setDewPoint_phrase(String dewPoint_phrase) {
		this.dewPoint_phrase = dewPoint_phrase;
	}	
	public void setProviderMessage(String provider_message) {
		// The provider message replaces the labeled sunset text, so getSunset returns it as given
		// and the cache stores it in the sunset column.
		sunset = provider_message;
	}
	
	
}
