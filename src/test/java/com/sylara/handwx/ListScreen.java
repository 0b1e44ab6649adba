/*
 * Shared setup for list tests: every test starts from a fresh launch whose conditions list has
 * finished loading. showHazard walks from that list to one hazard's screen and keeps the hazard
 * list's controller for the Back steps that follow.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.sylara.handwx.wwa.WatchesWarningsList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that start on the loaded conditions list: the weather stand-in runs, the
 * device has a fix in Oklahoma City and the agreement was accepted on its screen.
 */
public abstract class ListScreen {
	ActivityController<? extends Activity> main;
	CurrentConditionsActivity list;
	/**
	 * Set by showHazard, so a test can later finish the hazard list and go back from it.
	 */
	ActivityController<? extends Activity> hazards;

	@BeforeClass
	public static void server() {
		Weather.start();
	}

	/** Puts the weather stand-in back to its defaults after a test that changed or stopped it. */
	@After
	public void serverBack() {
		Weather.start();
	}

	@Before
	public void started() {
		Phone.giveFix(35.4676, -97.5164);
		main = Phone.launchAccepted();
		list = ConditionsTest.loaded(main);
	}

	/** Long press on the first row, Hazards, and a tap on the first hazard: its screen. */
	ActivityController<? extends Activity> showHazard() {
		// Item 14 at position 1, the current-location row.
		Phone.contextItem(list, 14, 1);
		hazards = Phone.open(main);
		ListView view = ((WatchesWarningsList) hazards.get()).getListView();
		// Waits for the list to receive its adapter, which happens once the hazards have loaded.
		assertTrue(Phone.idleUntil(() -> view.getAdapter() != null, 20000));
		assertEquals(3, view.getAdapter().getCount()); // the header, the hazard, the footer
		// Taps position 1, the hazard itself, passing its view and item id as a real tap would.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, view.getAdapter().getItemId(1));
		return Phone.open(hazards);
	}
}
