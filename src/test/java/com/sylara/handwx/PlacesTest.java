/*
 * Tests adding places to the conditions list through the entry forms the main menu opens: zip,
 * city and state, latitude and longitude, and address. Each form is opened with Phone.open, filled
 * in, submitted and brought back with Phone.back. refused separates a rejected entry from an
 * accepted one. The list's wxDone flag and adapter size show when a fetch has landed. Other tests
 * cover the place limit, storage across a new launch, and fetches that overlap, fail, find no
 * network or end after the app has closed. main and list come from ListScreen.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;

import com.sylara.handwx.entry.AddressEntry;
import com.sylara.handwx.entry.CityStateEntry;
import com.sylara.handwx.entry.LatLonEntry;
import com.sylara.handwx.entry.ZipEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends ListScreen {
	/** Types into a field, presses the form's button and says whether the form refused it. */
	static boolean refused(Activity form, int field, String text, int button) {
		EditText edit = (EditText) form.findViewById(field);
		edit.setText(text);
		form.findViewById(button).performClick();
		// A refused entry leaves the form open with the whole text selected, as 0 to 4 for "6410";
		// an accepted entry finishes the form. With "" any caret at 0 counts as a refusal.
		return !form.isFinishing() && edit.getSelectionStart() == 0 && edit.getSelectionEnd() == text.length();
	}

	/** Enters a zip on the main menu's form and returns to the list: whether the form took it. */
	static boolean enterZip(ActivityController<? extends Activity> main, String zip) {
		// 8 is the options item that opens ZipEntry.
		Phone.menu(main.get(), 8);
		ActivityController<? extends Activity> form = Phone.open(main);
		// back() runs whether the zip was taken or not, so the form always closes before the
		// method returns.
		boolean accepted = !refused(form.get(), R.id.zip_entry, zip, R.id.zip_entry_button);
		Phone.back(form, main);
		return accepted;
	}

	/** Adds a place by zip through the main menu's form and waits for the list to load it. */
	static boolean addByZip(ActivityController<? extends Activity> main, String zip) {
		final CurrentConditionsActivity list = (CurrentConditionsActivity) main.get();
		// The && stops at a refused zip, so there is no wait; otherwise wxDone must hold within 20
		// s.
		return enterZip(main, zip) && Phone.idleUntil(() -> list.wxDone, 20000);
	}

	static String fieldAfterRotation(ActivityController<? extends Activity> form, int field) {
		// recreate() destroys and rebuilds the activity as a rotation does, so the field shows
		// what the form's saved state brought back.
		form.recreate();
		return ((EditText) form.get().findViewById(field)).getText().toString();
	}

	void added(ActivityController<? extends Activity> form, String title) {
		// The form must have finished itself, which means it accepted the entry. The list then
		// holds two rows, with the new place at position 1.
		assertTrue(form.get().isFinishing());
		Phone.back(form, main);
		assertTrue(Phone.idleUntil(() -> list.wxDone, 20000));
		assertEquals(2, list.wxConditionsListAdapter.size());
		assertEquals(title, ConditionsTest.title(list, 1));
	}

	@Test
	public void aPlaceAddedByZipIsListedAndStoredForTheNextStart() {
		Phone.menu(list, 8);
		ActivityController<? extends Activity> form = Phone.open(main);
		assertTrue(form.get() instanceof ZipEntry);
		// "6410" has four digits and is refused; "64105" has five and is taken.
		assertTrue(refused(form.get(), R.id.zip_entry, "6410", R.id.zip_entry_button));
		assertEquals("6410", fieldAfterRotation(form, R.id.zip_entry));
		assertFalse(refused(form.get(), R.id.zip_entry, "64105", R.id.zip_entry_button));
		added(form, "Kansas City, MO");

		// A fresh launch reads the stored places, so the second row there shows the zip was saved,
		// not only listed.
		CurrentConditionsActivity next = ConditionsTest.loaded(Phone.launch());
		assertEquals(2, next.wxConditionsListAdapter.size());
		assertEquals("Kansas City, MO", ConditionsTest.title(next, 1));
	}

	@Test
	public void aPlaceAddedByCityAndState() {
		Phone.menu(list, 4);
		ActivityController<? extends Activity> form = Phone.open(main);
		assertTrue(form.get() instanceof CityStateEntry);
		((EditText) form.get().findViewById(R.id.city_state_city_entry)).setText("denver");
		assertTrue(refused(form.get(), R.id.city_state_state_entry, "ZZ", R.id.city_state_entry_button));
		assertEquals("ZZ", fieldAfterRotation(form, R.id.city_state_state_entry));
		assertEquals("denver", ((EditText) form.get().findViewById(R.id.city_state_city_entry)).getText().toString());
		assertFalse(refused(form.get(), R.id.city_state_state_entry, "co", R.id.city_state_entry_button));
		// The city was typed as "denver" and comes back capitalised in the CITY result extra.
		assertEquals("Denver", shadowOf(form.get()).getResultIntent().getStringExtra("CITY"));
		added(form, "Denver, CO");
	}

	@Test
	public void aPlaceAddedByLatitudeAndLongitude() {
		Phone.menu(list, 7);
		ActivityController<? extends Activity> form = Phone.open(main);
		assertTrue(form.get() instanceof LatLonEntry);
		((EditText) form.get().findViewById(R.id.lon_entry)).setText("-122.3321");
		// A latitude of 91 is beyond 90 and refused; 47.6062 is taken, with the longitude
		// -122.3321 already filled in.
		assertTrue(refused(form.get(), R.id.lat_entry, "91", R.id.lat_lon_entry));
		assertEquals("91", fieldAfterRotation(form, R.id.lat_entry));
		assertFalse(refused(form.get(), R.id.lat_entry, "47.6062", R.id.lat_lon_entry));
		added(form, "Seattle, WA");
	}

	@Test
	public void aPlaceAddedByAddressGoesOnWithCityAndStateWithoutAGeocoder() {
		Phone.menu(list, 5);
		ActivityController<? extends Activity> form = Phone.open(main);
		assertTrue(form.get() instanceof AddressEntry);
		// An empty address is refused; refused matches it on the caret at 0.
		assertTrue(refused(form.get(), R.id.address_address_entry, "", R.id.address_entry_button));
		((EditText) form.get().findViewById(R.id.address_address_entry)).setText("200 Main St");
		((EditText) form.get().findViewById(R.id.address_city_entry)).setText("miami");
		assertTrue(refused(form.get(), R.id.address_state_entry, "XX", R.id.address_entry_button));
		assertEquals("200 Main St", fieldAfterRotation(form, R.id.address_address_entry));
		assertFalse(refused(form.get(), R.id.address_state_entry, "fl", R.id.address_entry_button));
		// With no geocoder the form shows geo_code_message and still adds the place by city and
		// state.
		assertEquals(form.get().getText(R.string.geo_code_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		added(form, "Miami, FL");
	}

	@Test
	public void atElevenStoredPlacesTheMenuShowsTheLimit() {
		// Ten places, "Place 1" to "Place 10" with keys k1 to k10, go straight into the database
		// without any form.
		for (int i = 1; i < 11; i++) {
			ConditionsTest.app().wxUserLocationDbAdapter.createUserLocation("favorites", null, null, null,
					"Place " + i, "OK", null, "citystate", "k" + i);
		}
		Phone.menu(list, 8);
		// At the limit, item 8 starts no form and only the max_conditions toast appears.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(list.getText(R.string.max_conditions), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaceTheServerDoesNotKnowLeavesTheSavedPlacesStored() {
		assertTrue(addByZip(main, "64105"));
		assertTrue(addByZip(main, "98101"));
		ConditionsTest.refreshed(list);
		assertTrue(addByZip(main, "00501"));
		assertEquals("No weather is known for zip code 00501.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The next launch still lists three rows, so the unknown zip 00501 removed neither saved
		// place, and Seattle stays at position 2.
		CurrentConditionsActivity next = ConditionsTest.loaded(Phone.launch());
		assertEquals(3, next.wxConditionsListAdapter.size());
		assertEquals("Seattle, WA", ConditionsTest.title(next, 2));
	}

	@Test
	public void aPlaceEnteredWhileTheListLoadsIsFetchedOnceTheLoadEnds() {
		// No weather is known where the device is, so the list stays empty and each return to it
		// starts a new load: the entry comes back while that load runs.
		Phone.giveFix(41.88, -87.63);
		// The relaunch replaces the main and list that ListScreen set up, so that the new fix is
		// the one used.
		main = Phone.launch();
		list = ConditionsTest.loaded(main);
		assertEquals(0, list.wxConditionsListAdapter.size());
		assertTrue(addByZip(main, "64105"));
		assertTrue(Phone.idleUntil(() -> list.wxConditionsListAdapter.size() == 1, 20000));
		// The zip's row is at position 0, because the device's point gave no row.
		assertEquals("Kansas City, MO", ConditionsTest.title(list, 0));
	}

	@Test
	public void aPlaceAddedAfterAFailedFetchIsStoredAtItsOwnPoint() {
		Phone.menu(list, 7);
		ActivityController<? extends Activity> form = Phone.open(main);
		((EditText) form.get().findViewById(R.id.lon_entry)).setText("-87.63");
		// The point 41.88, -87.63 has no weather, so this fetch fails with a "No weather is known
		// for the point" dialog.
		assertFalse(refused(form.get(), R.id.lat_entry, "41.88", R.id.lat_lon_entry));
		Phone.back(form, main);
		assertTrue(Phone.idleUntil(() -> list.wxDone, 20000));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("No weather is known for the point"));
		assertTrue(addByZip(main, "64105"));
		assertEquals("Kansas City, MO", ConditionsTest.title(list, 1));
		// Context item 13 at position 2 starts the storm map; a map centred on Kansas City shows
		// the place was stored at its own coordinates.
		Phone.contextItem(list, 13, 2);
		GeoPoint center = ((StormMapActivity) Phone.open(main).get()).wxMap.getMapCenter();
		// getLatitudeE6 is in millionths of a degree; 39099700 / 1E6 gives 39.0997, and the check
		// allows 0.001.
		assertEquals(39.0997, center.getLatitudeE6() / 1E6, 0.001);
		assertEquals(-94.5786, center.getLongitudeE6() / 1E6, 0.001);
	}

	@Test
	public void aPlaceEnteredWhileTheDevicePlaceIsFetchedIsListedAfterIt() {
		// The stand-in holds each answer for 3 s, so the form returns while the first fetch runs.
		Weather.start("conditionsDelay=3000");
		main = Phone.launch();
		list = (CurrentConditionsActivity) main.get();
		assertTrue(enterZip(main, "64105"));
		// Just after the form returns nothing is listed yet, because the first fetch is still
		// held.
		assertEquals(0, list.wxConditionsListAdapter.size());
		// The 30 s limit covers two answers held 3 s each, plus the looper passes.
		assertTrue(Phone.idleUntil(() -> list.wxDone && list.wxConditionsListAdapter.size() == 2, 30000));
		// The device's place stays first even though the entry came back while it was still being
		// fetched.
		assertEquals("Oklahoma City, OK (Current Location)", ConditionsTest.title(list, 0));
		assertEquals("Kansas City, MO", ConditionsTest.title(list, 1));
		assertFalse(list.isFinishing());
	}

	@Test
	public void aLoadThatFindsNoNetworkEndsSoTheNextEntryIsFetched() {
		// A refresh: the fix is there, the network is not.
		Phone.network(false);
		// Item 18 starts a load with the network off; idle(1000) lets it end in the check_network
		// dialog.
		Phone.menu(list, 18);
		Phone.idle(1000);
		assertEquals(list.getText(R.string.check_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Phone.network(true);
		assertTrue(addByZip(main, "64105"));
		// The half-hourly refresh.
		Phone.network(false);
		// The looper clock moves 1800000 ms, 30 minutes, and the refresh that comes due runs with
		// no network.
		Phone.idleFor(1800000);
		Phone.network(true);
		assertTrue(addByZip(main, "98101"));
		// The network goes while the saved places load: their first fetch finds none.
		Thread before = list.wxThread;
		Phone.menu(list, 18);
		// stepUntil runs single tasks until a new wxThread replaces the old one; awaitEnd then
		// joins it before the network is cut.
		assertTrue(Phone.stepUntil(() -> list.wxThread != before, 5000));
		Phone.awaitEnd(list.wxThread);
		Phone.network(false);
		Phone.idle(500);
		Phone.network(true);
		assertTrue(addByZip(main, "80202"));
		// An entry made while the list is idle.
		Phone.network(false);
		assertTrue(enterZip(main, "33131"));
		Phone.network(true);
		assertTrue(addByZip(main, "33131"));
		// Five rows: the device's place plus 64105, 98101, 80202 and 33131; the offline entry of
		// 33131 added no row of its own.
		assertEquals(5, list.wxConditionsListAdapter.size());
	}

	@Test
	public void aFetchThatEndsAfterTheAppClosedIsDropped() {
		Weather.start("conditionsDelay=2000");
		main = Phone.launch();
		list = (CurrentConditionsActivity) main.get();
		// idle(100) lets the launch start its fetch, so that wxThread is set.
		Phone.idle(100);
		Thread fetch = list.wxThread;
		Phone.closeApp(main);
		// The fetch ends after the app has closed; idle(500) runs anything it posted, and the list
		// must stay empty.
		Phone.awaitEnd(fetch);
		Phone.idle(500);
		assertEquals(0, list.wxConditionsListAdapter.size());
	}
}
