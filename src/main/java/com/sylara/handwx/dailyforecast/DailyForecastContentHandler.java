/*
 * Handles SAX events for a forecast XML document, building a list of DailyForecast objects.
 * startElement records the current tag name and starts a fresh text buffer. characters collects
 * text only for a fixed set of tags, and endElement stores the buffered text into the current
 * forecast or into the document's single Place. Closing a daily_summary sets the title and wind
 * text, then keeps the forecast unless both temperatures contain "999". Icon URLs gather in a set
 * that getImages downloads after parsing, and getStop cancels parsing by throwing from either
 * element callback.
 */
package com.sylara.handwx.dailyforecast;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;

import com.sylara.handwx.currentconditions.Place;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DailyForecastContentHandler extends HandWxContentHandler {

	private static final String TAG = "HandWxDailyForecastCH";

	/**
	 * Filled from the location element's attributes and text; supplies the city and state for each
	 * forecast title.
	 */
	Place wxPlace;
	DailyForecast wxDailyForecast;
	List<DailyForecast> wxDailyForecasts = new ArrayList<DailyForecast>();
	StringBuffer elementContents;
	HashSet<String> wxIcons;
	String elementName;
	/**
	 * Held across a daily_summary's child elements until it closes, then cleared for the next day.
	 */
	String wind = null, wind_dir = null;
	String high, low;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one element's text across several calls, so pieces are appended to the
		// buffer rather than replacing it.
		if (elementName.equals("summary_date") || elementName.equals("high")
				|| elementName.equals("low") || elementName.equals("wnd_spd")
				|| elementName.equals("wnd_dir_eng")
				|| elementName.equals("pop_next_12") || elementName.equals("wx")
				|| elementName.equals("location") || elementName.equals("wx_icon")) {
			char tch[] = new char[length];
			int j = 0;
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}
			elementContents.append(new String(tch));
		}

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (getStop()) {
			throw new SAXException("Parsing canceled.");
		}
		String endElementName;
		// Without a namespace URI the local name is used, falling back to the qualified name when
		// the parser reports an empty local name.
		if (uri.equals("")) {
			endElementName = localName;
			if (endElementName.equals("") && !name.equals("")) {
				endElementName = name;
			}
		} else {
			endElementName = name;
		}
		// Dates arrive as MM/dd/yyyy. Comparing them as formatted strings against now and now plus
		// 24 hours ignores the time of day; other dates show as weekday, day, month and year. If
		// parsing fails, the raw text is shown and valid_date stays 0.
		if (endElementName.equals("summary_date")) {
			Date now = new Date();
			// 1000 * 60 * 60 * 24 is 86,400,000 milliseconds, which fits in an int.
			Date later = new Date(now.getTime() + 1000 * 60 * 60 * 24);
			String date = elementContents.toString();
			DateFormat indf = new SimpleDateFormat("MM/dd/yyyy");
			DateFormat df = new SimpleDateFormat("EEEE dd-MMM-yyyy");
			Date forecast_date;
			String shownDate;
			try {
				forecast_date = indf.parse(date);
				shownDate = df.format(forecast_date);
				wxDailyForecast.setValid_date(forecast_date.getTime());
			} catch (ParseException e) {
				wxDailyForecast.setDate_string(date);
				return;
			}
			if (indf.format(now.getTime()).equals(
					indf.format(forecast_date.getTime()))) {
				wxDailyForecast.setDate_string("Today");
			} else if (indf.format(later.getTime()).equals(
					indf.format(forecast_date.getTime()))) {
				wxDailyForecast.setDate_string("Tomorrow");
			} else {
				wxDailyForecast.setDate_string(shownDate);
			}
		} else if (endElementName.equals("high")) {
			wxDailyForecast.setHigh(elementContents.toString());
		} else if (endElementName.equals("location")) {
			wxPlace.setCity(elementContents.toString());
		} else if (endElementName.equals("low")) {
			wxDailyForecast.setLow(elementContents.toString());
		} else if (endElementName.equals("wnd_spd")) {
			wind = elementContents.toString();
		} else if (endElementName.equals("wnd_dir_eng")) {
			wind_dir = elementContents.toString();
		} else if (endElementName.equals("pop_next_12")) {
			// A value of "30" is shown as "30% chance of precipitation".
			wxDailyForecast.setPop(elementContents.toString()
					+ "% chance of precipitation");
		} else if (endElementName.equals("wx")) {
			wxDailyForecast.setSummary(elementContents.toString());
		} else if (endElementName.equals("wx_icon")) {
			wxDailyForecast.setIcon_url(elementContents.toString());
			// A set is used, so a URL shared by several days is fetched once by getImages.
			wxIcons.add(elementContents.toString());
		} else if (endElementName.equals("daily_summary")) {
			wxDailyForecast.setTitle("Forecast for " + wxPlace.getCity() + ", "
					+ wxPlace.getState());
			String w;
			// wind must be a decimal integer, or Integer.valueOf throws NumberFormatException.
			// Speed "12" with direction "NW" gives "Wind: NW at 12 mph", while 5 or less gives
			// "Wind: calm".
			if (Integer.valueOf(wind).intValue() > 5)
				w = "Wind: " + wind_dir + " at " + wind + " mph";
			else {
				w = "Wind: calm";
			}
			wxDailyForecast.setWind(w);
			wind = null;
			wind_dir = null;
			// A day is kept if at least one temperature lacks "999"; both high and low must have
			// been set by this point.
			if (!wxDailyForecast.getHigh().contains("999")
					|| !wxDailyForecast.getLow().contains("999")) {
				wxDailyForecasts.add(wxDailyForecast);
			}
		}

	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		super.endPrefixMapping(prefix);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		Log.d(TAG, "Parsing error: " + e.toString());
		super.error(e);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		if (elementName.equals("summary_date") || elementName.equals("high")
				|| elementName.equals("low") || elementName.equals("wnd_spd")
				|| elementName.equals("wnd_dir_eng")
				|| elementName.equals("pop_next_12") || elementName.equals("wx")
				|| elementName.equals("location") || elementName.equals("wx_icon")) {
			char tch[] = new char[length];
			int j = 0;
			for (int i = start; i < start + length; i++) {
				tch[j] = ch[i];
				j++;
			}
			elementContents.append(new String(tch));
		}
	}

	@Override
	public void notationDecl(String name, String publicId, String systemId)
			throws SAXException {
		super.notationDecl(name, publicId, systemId);
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		super.processingInstruction(target, data);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		return super.resolveEntity(publicId, systemId);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		super.skippedEntity(name);
	}

	@Override
	public void startDocument() throws SAXException {
		// Resets the per-document state. The forecast list is created with the handler and not
		// cleared here, so it lasts for the handler's lifetime.
		wxDailyForecast = new DailyForecast();
		wxPlace = new Place();
		wxDailyForecast.setPlace(wxPlace);
		wxIcons = new HashSet<String>();
		setError(false);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (getStop()) {
			throw new SAXException("Parsing canceled.");
		}
		if (uri.equals("")) {
			elementName = localName;
			if (elementName.equals("") && !name.equals("")) {
				elementName = name;
			}
		} else {
			elementName = name;
		}
		// The location's coordinates, timezone, region, country and zip code come from attributes;
		// its text becomes the city in endElement.
		if (elementName.equals("location")) {
			elementContents = new StringBuffer();
			wxPlace.setLat(attributes.getValue("lat"));
			wxPlace.setLon(attributes.getValue("lon"));

			wxPlace.setTimezone(attributes.getValue("timezone"));

			wxPlace.setState(attributes.getValue("region"));
			wxPlace.setCountry(attributes.getValue("country"));
			wxPlace.setZip(attributes.getValue("zipcode"));
		} else if (elementName.equals("daily_summary")) {
			// A new forecast object begins each day; the text buffer is left as is, since no text
			// is collected for this tag.
			wxDailyForecast = new DailyForecast();
		} else {
			elementContents = new StringBuffer();
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		super.startPrefixMapping(prefix, uri);

	}

	@Override
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) throws SAXException {
		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
	}

	@Override
	public void nullContent() {
		// After this, getForecastsAsMaps returns an empty list and getForecasts returns null.
		this.wxDailyForecasts = null;
	}

	public ArrayList<HashMap<String, SpannableString>> getForecastsAsMaps() {
		ArrayList<HashMap<String, SpannableString>> forecasts = new ArrayList<HashMap<String, SpannableString>>();
		Iterator<DailyForecast> forecastIt;
		if (wxDailyForecasts == null) {
			return forecasts;
		}
		forecastIt = wxDailyForecasts.iterator();
		while (forecastIt.hasNext()) {
			DailyForecast fc = forecastIt.next();
			if (fc.getHigh().contains("999") && fc.getLow().contains("999")) {
				continue;
			}
			forecasts.add(fc.getAsMap());
		}
		return forecasts;
	}

	/**
	 * Downloads each collected icon URL through Util.fetchImage. A failed download still adds the
	 * URL, mapped to a null bitmap.
	 */
	public HashMap<String, Bitmap> getImages() {
		Iterator<String> iconIt;
		HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
		iconIt = wxIcons.iterator();
		while (iconIt.hasNext()) {
			String icon = iconIt.next();
			Bitmap bm = null;
			try {
				bm = Util.fetchImage(icon);
			} catch (IOException e) {
			}
			images.put(icon, bm);
		}
		return images;

	}

	public List<DailyForecast> getForecasts() {
		return wxDailyForecasts;
	}

}
