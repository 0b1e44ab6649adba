/*
 * Feeds hand-written XML to the app's SAX handlers and checks what they make of it. The cases are
 * conditions text with units, missing readings and messages, forecast days, and version
 * parameters. Two more cover the message left by an unreachable server and the order in which
 * WDTContent picks request parameters.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylara.handwx.currentconditions.Conditions;
import com.sylara.handwx.currentconditions.ConditionsContentHandler;
import com.sylara.handwx.currentconditions.GetCurrentConditions;
import com.sylara.handwx.dailyforecast.DailyForecast;
import com.sylara.handwx.dailyforecast.DailyForecastContentHandler;
import com.sylara.handwx.entry.UserLocation;
import com.sylara.handwx.networkcontent.HandWxContentHandler;
import com.sylara.handwx.networkcontent.WDTContent;
import com.sylara.handwx.version.VersionContentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

	@Before
	public void accepted() {
		// Each test starts with the app launched and the agreement accepted before any handler
		// runs.
		Phone.launchAccepted();
	}

	static void parse(HandWxContentHandler handler, String xml) throws Exception {
		// A new parser on every call, while callers may pass the same handler again; the
		// conditions test relies on it starting afresh with each document.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	static UserLocation place(String... pairs) {
		UserLocation l = new UserLocation();
		// Arguments go name, value, name, value; an odd count fails at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			l.put(pairs[i], pairs[i + 1]);
		}
		return l;
	}

	@Test
	public void conditionsTakeTheUnitsAndMarkAMissingReadingAndAMessage() throws Exception {
		ConditionsContentHandler h = new ConditionsContentHandler();
		parse(h, "<c><location region=\"CO\" lat=\"1\" lon=\"2\">Denver</location><units>US</units><temp>61</temp></c>");
		Conditions c = h.getConditions();
		assertFalse(h.isError());
		assertEquals("61\u00B0 F", c.getTemperature());
		assertEquals("Denver, CO", c.getTitle_phrase());
		// The later documents have no units element: -999 reads as no report and 15 as Celsius, so
		// the earlier US setting is not carried over.
		parse(h, "<c><temp>-999</temp></c>");
		assertEquals("No report.", h.getConditions().getTemperature());
		parse(h, "<c><temp>15</temp></c>");
		assertEquals("15\u00B0 C", h.getConditions().getTemperature());
		parse(h, "<c><message>Unknown place.</message></c>");
		assertEquals("Unknown place.", h.getConditions().getMessage());
		// A message element alone marks the parse as an error.
		assertTrue(h.isError());
	}

	@Test
	public void anUnreachableServerLeavesTheConnectionMessage() {
		ConditionsContentHandler h = new ConditionsContentHandler();
		// Nothing listens on port 1 of localhost, so the fetch fails to connect.
		GetCurrentConditions get = new GetCurrentConditions("http://localhost:1/conditions?", h);
		get.fetchContent("http://localhost:1/conditions?ZIP=80202");
		assertEquals("Could not connect to server.  Please try later.", h.getConditions().getMessage());
		assertTrue(h.isError());
	}

	@Test
	public void forecastDaysAreNamedAndSlowWindIsCalm() throws Exception {
		DailyForecastContentHandler h = new DailyForecastContentHandler();
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM/dd/yyyy");
		long day = 24 * 60 * 60 * 1000L;
		String[] dates = {f.format(new java.util.Date()), f.format(new java.util.Date(System.currentTimeMillis() + day)),
				f.format(new java.util.Date(System.currentTimeMillis() + 3 * day))};
		StringBuilder xml = new StringBuilder("<f><location region=\"OK\">Tulsa</location>");
		// 999 stands for a missing temperature: day two has neither and is dropped, while day
		// three keeps its high of 70.
		String[][] days = {{dates[0], "80", "60", "18"}, {dates[1], "999", "999", "5"}, {dates[2], "70", "999", "3"}};
		for (String[] d : days) {
			xml.append("<daily_summary><summary_date>" + d[0] + "</summary_date><high>" + d[1] + "</high><low>" + d[2]
					+ "</low><wnd_spd>" + d[3] + "</wnd_spd><wnd_dir_eng>S</wnd_dir_eng><pop_next_12>10</pop_next_12>"
					+ "<wx>Sunny</wx><wx_icon>x</wx_icon></daily_summary>");
		}
		parse(h, xml.append("</f>").toString());
		List<DailyForecast> forecasts = h.getForecasts();
		assertEquals(2, forecasts.size()); // a day with neither temperature is dropped
		assertEquals("Today", forecasts.get(0).getDate_string());
		assertEquals("Wind: S at 18 mph", forecasts.get(0).getWind());
		assertEquals("Forecast for Tulsa, OK", forecasts.get(0).getTitle());
		// Only the weekday prefix is checked; the rest of the date string is not.
		assertTrue(forecasts.get(1).getDate_string().startsWith(new java.text.SimpleDateFormat("EEEE")
				.format(new java.util.Date(System.currentTimeMillis() + 3 * day))));
		// A speed of 3 is reported as calm, while 18 keeps its direction and speed.
		assertEquals("Wind: calm", forecasts.get(1).getWind());
	}

	@Test
	public void theUpdateLinkParametersAreCollected() throws Exception {
		VersionContentHandler h = new VersionContentHandler();
		parse(h, "<v><versionCode>7</versionCode><parameter><name>id</name><value>x</value></parameter>"
				+ "<parameter><name>ref</name><value>y</value></parameter></v>");
		assertEquals(7, h.getVersionInfo().getVersionCode());
		// Each parameter's name and value become one entry of the VersionInfo map.
		assertEquals("x", h.getVersionInfo().get("id"));
		assertEquals("y", h.getVersionInfo().get("ref"));
	}

	@Test
	public void requestUrlsFollowTheSearchKeyOrder() {
		WDTContent c = new WDTContent("http://h/c?", new ConditionsContentHandler());
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// With search latlon and coordinates present, GEOPOINT is used and the zip is ignored.
		assertEquals("http://h/c?GEOPOINT=1.5,2.5", c.getURL(place("search", "latlon", "lat", "1.5", "lon", "2.5", "zip", "73102"), false, ctx));
		// With search zip, the zip is used and the coordinates are ignored.
		assertEquals("http://h/c?ZIP=73102", c.getURL(place("search", "zip", "lat", "1.5", "lon", "2.5", "zip", "73102"), false, ctx));
		// Without the searched-for field, either search falls back to city and state, with the
		// space encoded as + and COUNTRY=US added.
		assertEquals("http://h/c?CITY=Kansas+City&STATE=MO&COUNTRY=US",
				c.getURL(place("search", "latlon", "city", "Kansas City", "state", "MO"), false, ctx));
		assertEquals("http://h/c?CITY=Tulsa&STATE=OK&COUNTRY=US", c.getURL(place("search", "zip", "city", "Tulsa", "state", "OK"), false, ctx));
		// A base URL that already has a query gets & before the new parameter, while one ending in
		// ? gets nothing.
		c.setBaseURL("http://h/c?k=1");
		assertEquals("http://h/c?k=1&ZIP=73102", c.getURL(place("search", "zip", "zip", "73102"), false, ctx));
	}
}
