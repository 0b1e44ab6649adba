/*
 * Exercises the long-press menu on rows of the conditions list. It covers the daily forecast and
 * its cache, the hazard list and a hazard's screen, a place with no hazards, and removal of a
 * place together with its stored hazards. It also checks that a hazard survives a rotation and
 * that leaving hazards mid-download does no harm.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylara.handwx.dailyforecast.DailyForecastCache;
import com.sylara.handwx.wwa.WWADbAdapter;
import com.sylara.handwx.wwa.WatchesWarningsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LongPressTest extends ListScreen {
	@Test
	public void dailyForecastListsTheDaysWithTheirWindAndRain() {
		// Item 16 at position 1 opens the daily forecast for the current location.
		Phone.contextItem(list, 16, 1);
		final ActivityController<? extends Activity> forecast = Phone.open(main);
		final DailyForecastActivity days = (DailyForecastActivity) forecast.get();
		assertTrue(Phone.idleUntil(() -> days.wxDone, 20000));
		ListAdapter adapter = days.getListAdapter();
		// The server gives four days; the first two are named Today and Tomorrow.
		assertEquals(4, adapter.getCount());
		View today = adapter.getView(0, null, days.getListView());
		assertEquals("Today", ConditionsTest.text(today, R.id.daily_forecast_time));
		assertEquals("Thunderstorms likely", ConditionsTest.text(today, R.id.daily_forecast_summary));
		// Checked only to contain 86, as the text holds more than the number.
		assertTrue(ConditionsTest.text(today, R.id.daily_forecast_temperature).contains("86"));
		assertEquals("Tomorrow", ConditionsTest.text(adapter.getView(1, null, days.getListView()), R.id.daily_forecast_time));
		assertEquals("Wind: S at 18 mph", ConditionsTest.text(today, R.id.daily_forecast_wind));
		assertEquals("60% chance of precipitation", ConditionsTest.text(today, R.id.daily_forecast_pop));
	}

	@Test
	public void aForecastOpenedAgainWithinAMinuteComesFromItsCachedDaysUnderThePlacesId() {
		// Two rounds: the first fetches and caches the days, the second runs with the server
		// stopped.
		for (int i = 0; i < 2; i++) {
			Phone.contextItem(list, 16, 1);
			ActivityController<? extends Activity> forecast = Phone.open(main);
			DailyForecastActivity days = (DailyForecastActivity) forecast.get();
			assertTrue(Phone.idleUntil(() -> days.wxDone, 20000));
			assertEquals(4, days.getListAdapter().getCount());
			Phone.idle(500);
			forecast.get().finish();
			Phone.back(forecast, main);
			// The second time, the days can only come from the cache.
			Weather.stop();
		}
		DailyForecastCache cache = new DailyForecastCache(list);
		// Cached days are looked up by the place's id and its stored key, here place 1.
		String key = ConditionsTest.app().wxUserLocationDbAdapter.fetchUserLocation(1).getKey();
		java.util.Set<Long> dates = new java.util.HashSet<Long>();
		for (com.sylara.handwx.dailyforecast.DailyForecast day : cache.getForecasts(1, key)) {
			dates.add(day.getValid_date());
		}
		assertEquals(4, cache.getCount());
		// Four rows with four different dates show the second open did not store the days again.
		assertEquals(4, dates.size());
		cache.close();
	}

	@Test
	public void hazardsAreFetchedStoredListedAndShownInFull() {
		ActivityController<? extends Activity> shown = showHazard();
		ListView view = ((WatchesWarningsList) hazards.get()).getListView();
		assertEquals("Tornado Watch", ConditionsTest.text(view.getAdapter().getView(1, null, view), R.id.title));
		assertEquals("Tornado Watch", ((TextView) shown.get().findViewById(R.id.title)).getText().toString());
		assertEquals("Location: Oklahoma City, OK", ((TextView) shown.get().findViewById(R.id.location)).getText().toString());
		assertTrue(((TextView) shown.get().findViewById(R.id.expires)).getText().toString().startsWith("Expires: "));
		assertTrue(((TextView) shown.get().findViewById(R.id.text)).getText().toString().contains("tornado watch"));
	}

	@Test
	public void hazardsOpenedAgainListTheSameHazardOnce() {
		for (int i = 0; i < 2; i++) {
			// showHazard asserts three items each round, so fetching the same hazard again must
			// not add a row.
			ActivityController<? extends Activity> shown = showHazard();
			shown.get().finish();
			Phone.back(shown, hazards);
			hazards.get().finish();
			Phone.back(hazards, main);
			Phone.idle(1000); // a second later: the server's expiry has whole seconds
		}
	}

	@Test
	public void withNoHazardsTheDialogSaysSo() {
		// Denver by zip, for which no hazards are listed, becomes position 2.
		assertTrue(PlacesTest.addByZip(main, "80202"));
		Phone.contextItem(list, 14, 2);
		ActivityController<? extends Activity> hazards = Phone.open(main);
		// Its result is not asserted; the check below fails instead if no dialog appears.
		Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(hazards.get().getText(R.string.notification_no_watches_or_warnings),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void removeDeletesThePlaceAndItsHazardsAndIsNotOfferedOnTheFirstRow() {
		assertTrue(PlacesTest.addByZip(main, "80202"));
		// Remove, item 15, is not offered for the current-location row.
		assertFalse(Phone.contextMenu(list.getListView(), 1).contains(15));
		// The saved place's menu offers exactly these items in this order.
		assertEquals(Arrays.asList(16, 13, 14, 15), Phone.contextMenu(list.getListView(), 2));
		// Position 2 in the menu is index 1 in the adapter.
		long id = ((com.sylara.handwx.currentconditions.Conditions) list.wxConditionsListAdapter.getItem(1)).getId();
		WWADbAdapter wwa = new WWADbAdapter(list);
		wwa.open();
		// Expires far in the future, so only the removal can delete it.
		wwa.createHazard("x", id, "80202", "Denver, CO", "Wind Advisory", "ADVISORY", "Strong winds.", "2099-01-01 00:00:00");
		Phone.contextItem(list, 15, 2);
		assertEquals(1, list.wxConditionsListAdapter.size());
		assertEquals(null, ConditionsTest.app().wxUserLocationDbAdapter.fetchUserLocation(id));
		// The place's stored hazards are deleted with it.
		assertEquals(0, wwa.countHazards(id));
		wwa.close();
	}

	@Test
	public void aHazardKeepsItsScreenThroughARotation() {
		ActivityController<? extends Activity> shown = showHazard();
		// The recreated screen shows the same hazard without a new tap.
		shown.recreate();
		assertEquals("Tornado Watch", ((TextView) shown.get().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void hazardsLeftWhileTheyDownloadAreStoredAndNothingBreaks() {
		// Restarts the server with its hazard reply held back by 2000, so the download is still
		// running when the screen is left.
		Weather.start("hazardsDelay=2000");
		Phone.contextItem(list, 14, 1);
		ActivityController<? extends Activity> hazards = Phone.open(main);
		WatchesWarningsList screen = (WatchesWarningsList) hazards.get();
		// The download thread is a private field; reflection gives the test a handle on it.
		Thread download = ReflectionHelpers.getField(screen, "wxThread");
		final Throwable[] failed = new Throwable[1];
		// Records any exception the thread throws after its screen is gone, so the test can fail
		// on it.
		download.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
		screen.finish();
		Phone.back(hazards, main);
		// Waits for the download to end before checking what it left behind.
		Phone.awaitEnd(download);
		Phone.idle(500);
		assertEquals(null, failed[0]);
		WWADbAdapter wwa = new WWADbAdapter(list);
		wwa.open();
		// The hazard was stored for place 1 even though its screen had closed.
		assertEquals(1, wwa.countHazards(1));
		wwa.close();
	}
}
