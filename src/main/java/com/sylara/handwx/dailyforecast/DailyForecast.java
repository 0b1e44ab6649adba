/*
 * Holds one day's forecast, mostly as display-ready strings plus a numeric valid date, a Place and
 * an icon bitmap. getAsMap converts it into SpannableStrings keyed by field name for display. The
 * date is set in bold, and temperature labels are bolded. A temperature whose text contains "999"
 * is treated as absent.
 */
package com.sylara.handwx.dailyforecast;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.sylara.handwx.currentconditions.Place;

import java.util.HashMap;

public class DailyForecast {

	String title;
	String date_string;
	/**
	 * Kept as text, not numbers; a value containing "999" marks a missing temperature, and
	 * getAsMap calls contains on both, so neither may be null.
	 */
	String high, low;
	/**
	 * Millisecond timestamp of the forecast day; stays 0 if never set.
	 */
	long valid_date;
	String wind;
	String pop;
	String summary;
	String icon_url;
	Place place;
	Bitmap icon;

	public String getDate_string() {
		return date_string;
	}

	public String getWind() {
		return wind;
	}

	public String getPop() {
		return pop;
	}

	public String getSummary() {
		return summary;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setDate_string(String date) {
		this.date_string = date;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	public void setPop(String pop) {
		this.pop = pop;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	/**
	 * Fills seven keys: title, date_string, temp, wind, pop, summary and icon_url. date_string,
	 * high and low must be non-null, because their length or contents are read directly.
	 */
	public HashMap<String, SpannableString> getAsMap() {
		HashMap<String, SpannableString> forecastMap;
		forecastMap = new HashMap<String, SpannableString>();
		forecastMap.put("title", new SpannableString(this.getTitle()));
		String dateS = this.getDate_string();
		SpannableString ds = new SpannableString(dateS);
		// The whole date is bold.
		ds.setSpan(new StyleSpan(Typeface.BOLD), 0, dateS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		forecastMap.put("date_string", ds);
		String temps;
		SpannableString temp;
		// Both temperatures missing yields plain "No forecast" text with no bold span.
		if (low.contains("999") && high.contains("999")) {
			temp = new SpannableString("No forecast");
		} else {
			if (low.contains("999")) {
				temp = new SpannableString("Hi: " + high + "° F");
				// Only one value is present, so the span covers the first three characters, the
				// label and its colon, for example "Hi:" in "Hi: 60° F".
				temp.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			} else {
				if (high.contains("999")) {
					temp = new SpannableString("Lo: " + low + "° F");
					temp.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				} else {
					// With low "40" and high "60" this gives "Lo: 40° F   Hi: 60° F". That makes
					// lostart 0, loend 2, histart 12 and hiend 14. Only "Lo" and "Hi" are bold
					// here, not their colons.
					temps = "Lo: " + low + "° F   Hi: " + high + "° F";
					int histart = temps.indexOf("Hi:");
					int lostart = temps.indexOf("Lo:");
					int hiend = temps.indexOf("Hi") + 2;
					int loend = temps.indexOf("Lo:") + 2;
					temp = new SpannableString(temps);
					temp.setSpan(new StyleSpan(Typeface.BOLD), lostart, loend,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					temp.setSpan(new StyleSpan(Typeface.BOLD), histart, hiend,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);

				}
			}
		}
		forecastMap.put("temp", temp);
		forecastMap.put("wind", new SpannableString(this.getWind()));
		forecastMap.put("pop", new SpannableString(this.getPop()));
		forecastMap.put("summary", new SpannableString(this.getSummary()));
		forecastMap.put("icon_url", new SpannableString(this.getIcon_url()));
		return forecastMap;

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHigh() {
		return high;
	}

	public String getLow() {
		return low;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public long getValid_date() {
		return valid_date;
	}

	public void setValid_date(long valid_date) {
		this.valid_date = valid_date;
	}

}
