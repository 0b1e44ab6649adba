/*
 * Plays the device's and the user's part for the tests through Robolectric. GPS fixes and network
 * state go in through system-service shadows. Activities start by loading the class named in an
 * intent. A finished activity's result goes back to its parent in the lifecycle order Android
 * uses. open stores the starting intent on the child under "phone.request" and back reads it from
 * there, so a child must come from open before back can route its result. The waiting helpers mix
 * real time with the paused main looper: idle advances the looper in slices while sleeping,
 * stepUntil runs single tasks, and awaitEnd joins threads without touching the looper.
 */
package com.sylara.handwx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
		// Stamping the fix with the current time makes it read as fresh rather than as a time-zero
		// fix.
		fix.setTime(System.currentTimeMillis());
		// simulateLocation makes the fix the provider's last known location and passes it to the
		// listeners that are registered.
		shadowOf(lm).simulateLocation(fix);
	}

	/** Connects or disconnects the device's networks. */
	public static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every NetworkInfo the manager reports is switched, so whichever one the app queries
		// shows the same state.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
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
			// The class is loaded from the intent's explicit component; an intent without a
			// component fails here, and a class that cannot be found becomes an
			// IllegalStateException.
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and becoming visible.
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the activity that the parent asked for last, as the screen on top of it. */
	public static ActivityController<? extends Activity> open(ActivityController<? extends Activity> parent) {
		// getNextStartedActivity takes the parent's record off its list, so each started intent is
		// opened once; when the parent started nothing, null comes back and no child is built.
		Intent next = shadowOf(parent.get()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// The parent pauses before the child is set up and stops after it, as when one activity
		// starts another.
		parent.pause();
		ActivityController<? extends Activity> child = start(next);
		parent.stop();
		// The starting intent is kept on the child because receiveResult in back() needs it to
		// find the request code of startActivityForResult.
		child.get().getIntent().putExtra("phone.request", next);
		return child;
	}

	/**
	 * Closes a finished child and brings its parent back with the child's result, in Android's
	 * order: the child pauses, the parent restarts, gets the result and resumes, and only then
	 * does the child stop and go.
	 */
	public static void back(ActivityController<? extends Activity> child,
			ActivityController<? extends Activity> parent) {
		Activity done = child.get();
		child.pause();
		parent.restart();
		// This is null if the child was not opened through open().
		Intent request = done.getIntent().getParcelableExtra("phone.request");
		shadowOf(parent.get()).receiveResult(request, shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
		parent.resume();
		// The child is destroyed last, so its teardown cannot run before the parent has its
		// result.
		child.stop().destroy();
	}

	/** Closes the app's main screen and gives the services that it started, by short class name. */
	public static Map<String, Intent> closeApp(ActivityController<? extends Activity> main) {
		// finish() comes first, so isFinishing() is true in the pause, stop and destroy callbacks.
		main.get().finish();
		main.pause().stop().destroy();
		Map<String, Intent> started = new HashMap<String, Intent>();
		Application app = RuntimeEnvironment.getApplication();
		// Drains every service start recorded on the application. When two intents have the same
		// short class name, the later one is kept.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			started.put(i.getComponent().getShortClassName(), i);
		}
		return started;
	}

	/** Launches the app and accepts the licence agreement on its screen, as a user would. */
	public static ActivityController<? extends Activity> launchAccepted() {
		ActivityController<? extends Activity> main = launch();
		// On a fresh launch the main screen starts the licence screen itself, and open picks up
		// that start.
		ActivityController<? extends Activity> eula = open(main);
		eula.get().findViewById(R.id.eula_yes).performClick();
		back(eula, main);
		return main;
	}

	/** Idles the main looper until the condition holds, for at most the given time. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		// The deadline is in wall-clock time, not looper time; the condition is checked before
		// each idle, so a condition that is already true returns at once.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(100);
		}
		return true;
	}

	/** Picks an options-menu item as a user would: it must be on the menu the activity builds. */
	public static void menu(Activity activity, int id) {
		// The menu is filled only by the activity's own onCreateOptionsMenu, so an item the
		// activity does not add cannot be picked; onPrepareOptionsMenu is not run.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = find(menu, id);
		if (item == null) {
			throw new AssertionError("menu item " + id + " is not offered");
		}
		activity.onOptionsItemSelected(item);
	}

	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id) {
				return item;
			}
			// The search is depth first: an item's submenu is searched before the items that
			// follow it.
			MenuItem inner = item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The ids of the context menu that a long press on the list position builds. */
	public static List<Integer> contextMenu(ListView list, int position) {
		final List<Integer> ids = new ArrayList<Integer>();
		// A dynamic proxy records the item id (second argument) of each four-argument add. Calls
		// whose return type the proxy fits get the proxy back, so chained calls keep working; all
		// other calls return null.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						ids.add((Integer) args[1]);
					}
					return method.getReturnType().isInstance(proxy) ? proxy : null;
				});
		// The listener set through registerForContextMenu is read from View's private fields, so
		// the list must have one registered.
		Object info = ReflectionHelpers.getField(list, "mListenerInfo");
		View.OnCreateContextMenuListener listener = ReflectionHelpers.getField(info, "mOnCreateContextMenuListener");
		// Row id 0 is passed; the position is what the activity's listener uses.
		listener.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, 0));
		return ids;
	}

	/** Picks a context-menu item for the list position, as after a long press. */
	public static void contextItem(Activity activity, final int id, final int position) {
		// The fake item answers only getItemId and getMenuInfo, the second with the position, a
		// null target view and row id 0; every other call returns null.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] {MenuItem.class}, (proxy, method, args) -> {
					if (method.getName().equals("getItemId")) {
						return id;
					}
					if (method.getName().equals("getMenuInfo")) {
						return new AdapterView.AdapterContextMenuInfo(null, position, 0);
					}
					return null;
				});
		activity.onContextItemSelected(item);
	}

	/**
	 * Runs the main looper one task at a time until the condition holds: for work that reposts
	 * itself with no delay, which idling would never get past.
	 */
	public static boolean stepUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// When nothing is due, idle(10) lets background threads post. Otherwise exactly one
			// task runs, so the condition is checked again between tasks.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				idle(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return true;
	}

	/** Waits, without running the main looper, until the app's background threads have ended. */
	public static void awaitEnd(Thread... threads) {
		for (Thread t : threads) {
			try {
				// join has no timeout, so a thread that never ends blocks the test.
				t.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the clock run on by the given time, running what comes due. */
	public static void idleFor(long millis) {
		// This moves the paused looper's clock and runs every task due within the span; PlacesTest
		// moves it 1800000 ms, which is 30 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets background work land: runs what is due on the main looper over the given time. */
	public static void idle(long millis) {
		// Real time bounds the loop, and each pass moves looper time 100 ms. idle(100) makes about
		// five passes of 20 ms sleep, which is roughly 500 ms of looper time.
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
