/*
 * A SAX handler that turns each strike element of a lightning feed into a Lightning object. Each
 * object holds a map point, the raw coordinate strings, the time and a popup description.
 * startDocument resets the list and getLightning hands it out as an array.
 */
package com.sylara.handwx.stormmap;

import com.google.android.maps.GeoPoint;
import com.sylara.handwx.networkcontent.HandWxContentHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LightningContentHandler extends HandWxContentHandler {
	ArrayList<Lightning> wxLightning;
	boolean stop;
	String elementName;
	
	public void startDocument() throws SAXException {
		wxLightning = new ArrayList<Lightning>();
		setError(false);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException {
		// Setting stop makes the next element abort the parse with a SAXException.
		if (stop)
			throw new SAXException("Parsing canceled.");
		if (uri.equals(""))
			elementName = localName;
		else
			elementName = qName;
		if (elementName.equals("") && ! qName.equals(""))
			elementName = qName;
		if (elementName.equals("strike")) {				
			// <strike lat="32.236433" lon="-92.321533" intensity="5.2" polarity="0"
			//	strikes="0" pop="0.0" amphours="0" step="0" time="2009-05-23 22:36:00"/>			
			String time = atts.getValue("time");
			String lat = atts.getValue("lat");
			String lon = atts.getValue("lon");
			double dlat = Double.valueOf(lat);
			double dlon = Double.valueOf(lon);
			// Degrees become integer microdegrees for GeoPoint; for example, 32.236433 gives
			// 32236433. A missing or malformed lat or lon throws from Double.valueOf.
			int ilat = (int) (dlat * 1E6);
			int ilon = (int) (dlon * 1E6);
			GeoPoint location = new GeoPoint(ilat, ilon);
			Lightning stroke = new Lightning(location, lat, lon, time, "Lightning Strike", "Time: " + time + " UTC\n" + "Location: " + lat + ", " + lon);
			wxLightning.add(stroke);
		}
	}
	
	public Lightning[] getLightning() {
		if (wxLightning != null && wxLightning.size() > 0) {
			Lightning[] lightning = new Lightning[wxLightning.size()];
			for (int i = 0; i < wxLightning.size(); i++) {
				lightning[i] = wxLightning.get(i);
			}
			return lightning;
		}
		// An empty array means a parse found no strikes. null means there is no list, either
		// because startDocument has not run or because nullContent cleared it.
		if (wxLightning != null && wxLightning.size() == 0) return new Lightning[0]; // No data, but no error.
		return null;
	}
	
	public void nullContent() {
		this.wxLightning = null;
	}
}
