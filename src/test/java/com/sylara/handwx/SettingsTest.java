/*
 * Tests the Settings screen that the main menu opens: the hazard alarm's repeat interval and the
 * notifications switch. Both are checked through the alarm that is scheduled and the values saved
 * in "HandWxSettings". notify is also used by NotificationTest to turn notifications off before a
 * hazard is shown.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void server() {
		Weather.start();
	}

	/** Opens Settings from the main menu, turns notifications on or off and saves. */
	static void notify(ActivityController<? extends Activity> main, boolean on) {
		// 10 is the Settings item; the checkbox change counts only once settings_entry is clicked.
		Phone.menu(main.get(), 10);
		ActivityController<? extends Activity> settings = Phone.open(main);
		((CheckBox) settings.get().findViewById(R.id.notification_alarm_checkbox)).setChecked(on);
		settings.get().findViewById(R.id.settings_entry).performClick();
		Phone.back(settings, main);
	}

	@Test
	public void hazardChecksRunAtTheCheckedIntervalUntilNotificationsAreTurnedOff() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity list = ConditionsTest.loaded(main);
		assertEquals(15 * Constants.minute, NotificationTest.alarms().peekNextScheduledAlarm().getIntervalMs());
		Phone.menu(list, 10);
		ActivityController<? extends Activity> settings = Phone.open(main);
		assertTrue(settings.get() instanceof PreferenceSettingsActivity);
		// Intervals of 61 and 4 are refused and 30 is taken, so only values between those pass.
		assertTrue(PlacesTest.refused(settings.get(), R.id.interval_entry, "61", R.id.settings_entry));
		assertTrue(PlacesTest.refused(settings.get(), R.id.interval_entry, "4", R.id.settings_entry));
		assertFalse(PlacesTest.refused(settings.get(), R.id.interval_entry, "30", R.id.settings_entry));
		Phone.back(settings, main);
		assertEquals(30, list.wxInterval);
		// After the return the alarm repeats every 30 minutes, rescheduled from the 15 checked
		// above.
		assertEquals(30 * Constants.minute, NotificationTest.alarms().peekNextScheduledAlarm().getIntervalMs());

		notify(main, false);
		SharedPreferences saved = list.getSharedPreferences("HandWxSettings", 0);
		// The read defaults, 0 and true, differ from the values asserted, so these checks fail
		// unless the values were written.
		assertEquals(30, saved.getInt("wxInterval", 0));
		assertFalse(saved.getBoolean("wxNotification", true));
		assertEquals(list.getText(R.string.notification_not_running), ShadowToast.getTextOfLatestToast());
		// With notifications off, no alarm remains scheduled.
		assertNull(NotificationTest.alarms().peekNextScheduledAlarm());
	}
}
