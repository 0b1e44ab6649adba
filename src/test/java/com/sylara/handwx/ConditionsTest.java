/*
 * Drives the current-conditions list end to end against the local Weather server. It covers the
 * current-location row and its fields, saved places, a missing fix, and Back during a load. It
 * also covers rotations that either restore from the cache or fetch again, removal of a place the
 * server rejects, and the half-hourly refresh. loaded, text and app are used by other test
 * classes, which is why they are static and package-visible.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sylara.handwx.currentconditions.Conditions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {

	@BeforeClass
	public static void server() {
		// Started once for the class, so every test here uses the same server.
		Weather.start();
	}

	static CurrentConditionsActivity loaded(ActivityController<? extends Activity> main) {
		// The cast fails with ClassCastException if main's activity is another screen.
		final CurrentConditionsActivity a = (CurrentConditionsActivity) main.get();
		// Fails the test if wxDone is not set within the 20000 limit while the looper idles.
		assertTrue(Phone.idleUntil(() -> a.wxDone, 20000));
		return a;
	}

	static String text(View row, int id) {
		// Assumes the view with this id is a TextView; an id not in the row gives a
		// NullPointerException.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String title(CurrentConditionsActivity a, int position) {
		// Reads the title held by the adapter's Conditions, not the text drawn in the row.
		return a.wxConditionsListAdapter.getItem(position).getTitle_phrase();
	}

	/** Picks Refresh on the list's menu and waits for the load to end. */
	static void refreshed(CurrentConditionsActivity a) {
		Phone.menu(a, 18);
		assertTrue(Phone.idleUntil(() -> a.wxDone, 20000));
	}

	/** Saves two places, Seattle by zip and Denver by city and state, as earlier entries would. */
	static void saveSeattleAndDenver() {
		// Written straight into the database without the entry forms; the list shows them only on
		// its next load.
		app().wxUserLocationDbAdapter.createUserLocation("favorites", "47.6062", "-122.3321", null, "Seattle", "WA", "98101", "zip", "a");
		app().wxUserLocationDbAdapter.createUserLocation("favorites", "39.7392", "-104.9903", null, "Denver", "CO", "80202", "citystate", "b");
	}

	static HandWx app() {
		return (HandWx) RuntimeEnvironment.getApplication();
	}

	@Test
	public void theCurrentLocationComesFirstThenEverySavedPlace() {
		// Coordinates of Oklahoma City; the values checked below are what the server returns for
		// them.
		Phone.giveFix(35.4676, -97.5164);
		CurrentConditionsActivity a = loaded(Phone.launchAccepted());
		// Only the current location, since nothing is saved yet.
		assertEquals(1, a.wxConditionsListAdapter.size());
		assertEquals("Oklahoma City, OK (Current Location)", title(a, 0));
		View row = a.wxConditionsListAdapter.getView(0, null, a.getListView());
		assertEquals("84\u00B0 F", text(row, R.id.conditions_temperature));
		assertEquals("Thunderstorms in the vicinity", text(row, R.id.conditions_weather));
		assertEquals("Wind: S at 18 mph", text(row, R.id.conditions_wind));
		assertEquals("Humidity: 59%", text(row, R.id.conditions_humidity));
		assertEquals("Dew point: 68\u00B0 F", text(row, R.id.conditions_dew_point));
		assertTrue(text(row, R.id.conditions_pressure).contains("29.82"));
		// Sunrise and sunset are matched by pattern, not by an exact time.
		assertTrue(text(row, R.id.conditions_sunrise).matches("Sunrise: \\d+:\\d\\d AM"));
		assertTrue(text(row, R.id.conditions_sunset).matches("Sunset: \\d+:\\d\\d PM"));
		assertFalse(text(row, R.id.conditions_time).isEmpty());
		assertTrue(a.wxConditionsListAdapter.getItem(0).getIcon() != null);

		saveSeattleAndDenver();
		refreshed(a);
		// Denver is listed before Seattle although Seattle was saved first, so the rows do not
		// follow insertion order.
		assertEquals(3, a.wxConditionsListAdapter.size());
		assertEquals("Denver, CO", title(a, 1));
		assertEquals("Seattle, WA", title(a, 2));
	}

	@Test
	public void withNoFixTheRowCarriesTheProviderMessage() {
		// No giveFix here, so the device has no location to report.
		CurrentConditionsActivity a = loaded(Phone.launchAccepted());
		String message = a.getText(R.string.gps_provider_enabled).toString();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Conditions row = a.wxConditionsListAdapter.getItem(0);
		assertTrue(row.getTitle_phrase().startsWith("Unable to find current location."));
		// The no-fix row carries the same provider message as the dialog, in its sunset field.
		assertEquals(message, row.getSunset());
	}

	@Test
	public void backCancelsALoadAndWhenIdleAsksBeforeClosing() {
		Phone.giveFix(35.4676, -97.5164);
		saveSeattleAndDenver();
		// Not waited on, so the load is still running when Back is pressed.
		CurrentConditionsActivity a = (CurrentConditionsActivity) Phone.launchAccepted().get();
		Phone.idle(100);
		// After 100 of idle time the load of three places has not ended.
		assertFalse(a.wxDone);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back ends the load at once instead of closing the activity.
		assertTrue(a.wxDone);
		Thread cancelled = a.wxThread;
		Phone.idle(2000);
		// No row is added after the cancel, not even the current location.
		assertEquals(0, a.wxConditionsListAdapter.size());
		// The saved places are not fetched after it.
		assertSame(cancelled, a.wxThread);
		assertFalse(a.isFinishing());

		// With no load running, Back asks before closing instead of finishing.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getText(R.string.main_exit_message), shadowOf(ask).getMessage());
		// Only the positive button finishes; until it is clicked the activity stays open.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(100);
		assertTrue(a.isFinishing());
	}

	/** Turns the device's location off and rotates: the list comes back from the cache. */
	static CurrentConditionsActivity rotatedWithNoProvider(ActivityController<? extends Activity> main) {
		LocationManager lm = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
		// Location off turns every provider off; the passive one goes first, as nothing listens to it.
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// recreate runs the full destroy and create cycle, as a rotation does.
		main.recreate();
		return loaded(main);
	}

	@Test
	public void aRotationWithNoProviderOnRestoresTheRowsWithTheirLabels() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		loaded(main);
		// With no provider the new activity cannot fetch, so the row, its sunrise and sunset
		// labels and its icon must all come from the cache.
		CurrentConditionsActivity again = rotatedWithNoProvider(main);
		assertEquals(1, again.wxConditionsListAdapter.size());
		assertEquals("Oklahoma City, OK (Current Location)", title(again, 0));
		View row = again.wxConditionsListAdapter.getView(0, null, again.getListView());
		assertTrue(text(row, R.id.conditions_sunrise).matches("Sunrise: \\d+:\\d\\d AM"));
		assertTrue(text(row, R.id.conditions_sunset).matches("Sunset: \\d+:\\d\\d PM"));
		assertNotNull(again.wxConditionsListAdapter.getItem(0).getIcon());
	}

	@Test
	public void aRefreshAfterAFirstStartWithoutAFixKeepsEachPlacesCachedRow() {
		// Starts without a fix, so the first load lists only the no-fix row.
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity a = loaded(main);
		assertTrue(PlacesTest.addByZip(main, "64105"));
		Phone.giveFix(35.4676, -97.5164);
		// This refresh, the first with a fix, must cache both the current location and Kansas
		// City.
		refreshed(a);
		CurrentConditionsActivity again = rotatedWithNoProvider(main);
		// Both rows come back after the rotation, so each was cached even though the first start
		// had no fix.
		assertEquals(2, again.wxConditionsListAdapter.size());
		assertEquals("Oklahoma City, OK (Current Location)", title(again, 0));
		assertEquals("Kansas City, MO", title(again, 1));
	}

	@Test
	public void aStoredPlaceTheServerDoesNotKnowIsRemovedSoThePlacesAfterItLoad() {
		Phone.giveFix(35.4676, -97.5164);
		CurrentConditionsActivity a = loaded(Phone.launchAccepted());
		// A saved place with no coordinates and a zip the server does not know; its row id is kept
		// to check its removal.
		long bad = app().wxUserLocationDbAdapter.createUserLocation("favorites", null, null, null, "Atlantis", "ZZ", "00000", "zip", "a");
		app().wxUserLocationDbAdapter.createUserLocation("favorites", "39.0997", "-94.5786", null, "Kansas City", "MO", "64105", "zip", "b");
		refreshed(a);
		// The first refresh reports the unknown zip and deletes that saved place.
		assertEquals("No weather is known for zip code 00000.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, app().wxUserLocationDbAdapter.fetchUserLocation(bad));
		// Only once Atlantis is gone does a refresh list Kansas City after the current location.
		refreshed(a);
		assertEquals(2, a.wxConditionsListAdapter.size());
		assertEquals("Kansas City, MO", title(a, 1));
	}

	@Test
	public void aRotationWithAProviderOnLoadsTheListAgain() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		loaded(main);
		// Clears earlier toasts, so only one shown after the recreate can match.
		ShadowToast.reset();
		main.recreate();
		CurrentConditionsActivity again = loaded(main);
		// The toast of a fetch, which a restore from the cache does not show.
		assertTrue(ShadowToast.showedToast(again.getText(R.string.location_fix)));
		assertEquals("Oklahoma City, OK (Current Location)", title(again, 0));
	}

	@Test
	public void aFixWithNinesInItsDigitsIsAFix() {
		// A latitude with a run of nines must still be used as a fix and give the Oklahoma City
		// row.
		Phone.giveFix(35.46999, -97.5164);
		assertEquals("Oklahoma City, OK (Current Location)", title(loaded(Phone.launchAccepted()), 0));
	}

	@Test
	public void aCurrentLocationWhoseIconChangedKeepsItsIconInTheCache() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity a = loaded(main);
		// Moves the device to Seattle, so the refreshed current-location row names another place
		// with another icon.
		Phone.giveFix(47.6062, -122.3321);
		refreshed(a);
		CurrentConditionsActivity again = rotatedWithNoProvider(main);
		// The restored row is the newer Seattle one, and the icon stored with it survives the
		// restore.
		assertEquals("Seattle, WA (Current Location)", title(again, 0));
		assertNotNull(again.wxConditionsListAdapter.getItem(0).getIcon());
	}

	@Test
	public void aPlaceSavedBeforeAnyCurrentLocationStaysWhenOneIsFound() {
		// No weather is known where the device first is, so the zip is the first row stored.
		Phone.giveFix(41.88, -87.63);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity a = loaded(main);
		assertTrue(PlacesTest.addByZip(main, "64105"));
		// Waits until the Kansas City row is the only one in the list.
		assertTrue(Phone.idleUntil(() -> a.wxConditionsListAdapter.size() == 1, 20000));
		Phone.giveFix(35.4676, -97.5164);
		refreshed(a);
		// The current location goes in front of the earlier saved place without replacing it.
		assertEquals(2, a.wxConditionsListAdapter.size());
		assertEquals("Oklahoma City, OK (Current Location)", title(a, 0));
		assertEquals("Kansas City, MO", title(a, 1));
	}

	@Test
	public void theHalfHourlyRefreshRunsAfterAFormIsLeftWithoutAnEntry() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity a = loaded(main);
		// The screen that menu item 8 opens is left with Back, without entering anything.
		Phone.menu(a, 8);
		Phone.back(Phone.open(main), main);
		// Kept to compare by identity: a reload puts a new Conditions object in the row even if
		// its values are the same.
		Object shown = a.wxConditionsListAdapter.getItem(0);
		// 1800000 is half an hour in milliseconds: 30 × 60 × 1000.
		Phone.idleFor(1800000);
		assertTrue(Phone.idleUntil(() -> a.wxDone && a.wxConditionsListAdapter.getItem(0) != shown, 20000));
	}

	@Test
	public void aNoFixLoadAfterAServerErrorStillListsTheNoFixRow() {
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity a = loaded(main);
		// A place saved by zip 00501 while there is still no fix; the refresh below fetches it
		// too.
		assertTrue(PlacesTest.addByZip(main, "00501"));
		refreshed(a);
		// The dialog is still the no-provider message, and row 0 is still the no-fix row.
		assertEquals(a.getText(R.string.gps_provider_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(title(a, 0).startsWith("Unable to find current location."));
	}
}
