package com.sylara.handwx;

import android.app.Activity;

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

	@BeforeClass
	public static void server() {
		Weather.start();
	}

	@Before
	public void started() {
		Phone.giveFix(35.4676, -97.5164);
		main = Phone.launchAccepted();
		list = ConditionsTest.loaded(main);
	}
}
