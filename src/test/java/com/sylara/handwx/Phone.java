package com.sylara.handwx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Does the phone's part for the tests and the start: the device's GPS fix, launching activities
 * as Android would, and handing a finished activity's result back to the one that started it.
 */
public class Phone {

	public static void giveFix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	/** Starts the app from its launcher entry. */
	public static ActivityController<? extends Activity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.sylara.handwx");
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the activity that the parent asked for last, as the screen on top of it. */
	public static ActivityController<? extends Activity> open(ActivityController<? extends Activity> parent) {
		Intent next = shadowOf(parent.get()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		parent.pause();
		ActivityController<? extends Activity> child = start(next);
		parent.stop();
		child.get().getIntent().putExtra("phone.request", next);
		return child;
	}

	/** Closes a finished child and brings its parent back with the child's result. */
	public static void back(ActivityController<? extends Activity> child,
			ActivityController<? extends Activity> parent) {
		Activity done = child.get();
		child.pause().stop().destroy();
		Intent request = done.getIntent().getParcelableExtra("phone.request");
		shadowOf(parent.get()).receiveResult(request, shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
		parent.restart().resume();
	}

	/** Lets background work land: runs what is due on the main looper over the given time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
