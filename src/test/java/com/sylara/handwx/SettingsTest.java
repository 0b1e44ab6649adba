package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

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

	@Test
	public void theIntervalIsCheckedAndTurningNotificationsOffCancelsTheAlarm() {
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity list = ConditionsTest.loaded(main);
		AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC, 0, PendingIntent.getService(list, 0, new Intent(list, NotificationService.class), 0));
		Phone.menu(list, 10);
		ActivityController<? extends Activity> settings = Phone.open(main);
		assertTrue(settings.get() instanceof PreferenceSettingsActivity);
		assertTrue(PlacesTest.refused(settings.get(), R.id.interval_entry, "61", R.id.settings_entry));
		assertTrue(PlacesTest.refused(settings.get(), R.id.interval_entry, "4", R.id.settings_entry));
		((CheckBox) settings.get().findViewById(R.id.notification_alarm_checkbox)).setChecked(false);
		assertFalse(((EditText) settings.get().findViewById(R.id.interval_entry)).isEnabled());
		((EditText) settings.get().findViewById(R.id.interval_entry)).setText("30");
		settings.get().findViewById(R.id.settings_entry).performClick();
		Phone.back(settings, main);

		SharedPreferences saved = list.getSharedPreferences("HandWxSettings", 0);
		assertEquals(30, saved.getInt("wxInterval", 0));
		assertFalse(saved.getBoolean("wxNotification", true));
		assertEquals(30, list.wxInterval);
		assertEquals(list.getText(R.string.notification_not_running), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
