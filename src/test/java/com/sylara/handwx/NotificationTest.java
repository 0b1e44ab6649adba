/*
 * Tests the background hazard check that runs from an alarm. Closing a shown hazard schedules a
 * repeating alarm. fireAlarm builds NotificationService from the intent saved in that alarm, and
 * each test waits for the service to stop itself before reading what it posted or stored. A tap on
 * a notification is acted out by starting the activity named in its content intent. The main, list
 * and hazards controllers and showHazard come from ListScreen.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sylara.handwx.wwa.WWADbAdapter;
import com.sylara.handwx.wwa.WWAServerFailed;
import com.sylara.handwx.wwa.WatchesWarningsList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends ListScreen {

	/**
	 * Restarts Weather after every test, because the server-down test calls Weather.stop() and
	 * later tests need answers.
	 */
	@After
	public void serverBack() {
		Weather.start();
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Through this shadow a test can read the alarm the app scheduled without any time passing.
	 */
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm that closing a shown hazard sets, as Android would. */
	static ServiceController<NotificationService> fireAlarm() {
		// getNextScheduledAlarm removes the alarm from the shadow's list, unlike
		// peekNextScheduledAlarm, and gives null when none is set, so an alarm must already be
		// scheduled.
		Intent service = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		// Only create() is driven, so the check this test waits for has to begin in the service's
		// creation.
		return Robolectric.buildService(NotificationService.class, service).create();
	}

	/** Shows the first place's hazard and closes it, which sets the alarm. */
	void closeAHazard() {
		// showHazard comes from ListScreen, and hazards is the screen that the hazard screen
		// returns to.
		ActivityController<? extends Activity> shown = showHazard();
		shown.get().finish();
		Phone.back(shown, hazards);
	}

	@Test
	public void theAlarmSetOnClosingAHazardStoresANewHazardAndItsNotificationOpensTheList() {
		closeAHazard();
		// The device has moved where another hazard is in force.
		Phone.giveFix(25.7617, -80.1918);
		// The default repeat interval is 15 minutes; SettingsTest checks the same value before it
		// changes it to 30.
		assertEquals(15 * Constants.minute, alarms().peekNextScheduledAlarm().getIntervalMs());
		ServiceController<NotificationService> service = fireAlarm();
		// 20000 is a wall-clock ceiling; idleUntil runs the main looper in slices, so results the
		// service's background work posts can land.
		assertTrue(Phone.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000));
		// The notification is looked up by R.string.notification_ID, a string resource id used as
		// the notification id.
		Notification posted = shadowOf(notifications()).getNotification(R.string.notification_ID);
		assertNotNull(posted);
		WWADbAdapter wwa = new WWADbAdapter(service.get());
		wwa.open();
		assertEquals(1, wwa.countHazards(1));
		wwa.close();

		// The intent saved in the PendingIntent is started through Phone.start, as a tap would
		// start it.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("service", tap.getStringExtra("intent_source"));
		ActivityController<? extends Activity> list = Phone.start(tap);
		ListView view = ((WatchesWarningsList) list.get()).getListView();
		// getView(1, null, view) builds row 1 fresh from the adapter, without the list having to
		// lay it out.
		assertEquals("Heat Advisory", ((TextView) view.getAdapter().getView(1, null, view)
				.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void withTheServerDownTheFailureNotificationOpensTheServerFailedScreen() {
		closeAHazard();
		// The server stops only after the alarm is set, so it is the check itself that fails.
		Weather.stop();
		ServiceController<NotificationService> service = fireAlarm();
		// The check ends, so that the next alarm runs one again.
		assertTrue(Phone.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000));
		// The failure notice has its own id, notification_server_failed_ID, separate from the
		// hazard notification.
		Notification failed = shadowOf(notifications()).getNotification(R.string.notification_server_failed_ID);
		Intent tap = shadowOf(failed.contentIntent).getSavedIntent();
		Activity shown = Phone.start(tap).get();
		assertTrue(shown instanceof WWAServerFailed);
		assertEquals("HandWx will try again in 30 minutes",
				((TextView) shown.findViewById(R.id.notification_retry)).getText().toString());
	}

	@Test
	public void withNotificationsOffClosingAHazardSetsNoAlarm() {
		// Notifications are turned off through the Settings screen before any hazard is shown.
		SettingsTest.notify(main, false);
		closeAHazard();
		// peek leaves the alarm list as it is; null means nothing was scheduled.
		assertNull(alarms().peekNextScheduledAlarm());
	}
}
