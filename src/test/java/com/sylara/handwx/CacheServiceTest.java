/*
 * Checks that closing the app starts the conditions and forecast cache services. The conditions
 * service then drops an entry older than its limit, keeps the fresh one and keeps running. The
 * forecast service stops itself because its store is empty.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sylara.handwx.currentconditions.ConditionsCache;
import com.sylara.handwx.currentconditions.Conditions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

	@Test
	public void theCacheServicesStartedOnCloseDropStaleEntriesAndStopWhenNothingIsLeft() {
		Weather.start();
		Phone.giveFix(35.4676, -97.5164);
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		CurrentConditionsActivity list = ConditionsTest.loaded(main);
		Conditions stale = list.wxConditionsListAdapter.getItem(0);
		// The new id makes addOrUpdate store the row as a second entry beside the current-location
		// one, hence the count of 2.
		stale.setId(99);
		// Stamped 60 minutes in the past, so it is already stale when the services run.
		list.wxConditionsCache.addOrUpdate(stale, "stale", System.currentTimeMillis() - 60 * Constants.minute);
		assertEquals(2, list.wxConditionsCache.getCount());
		// The map holds the intents of the started services, keyed by short class name.
		Map<String, Intent> started = Phone.closeApp(main);
		assertTrue(started.containsKey(".ConditionsCacheService"));
		assertTrue(started.containsKey(".ForecastCacheService"));

		ServiceController<ConditionsCacheService> conditions = Robolectric.buildService(ConditionsCacheService.class).create();
		ServiceController<ForecastCacheService> forecasts = Robolectric.buildService(ForecastCacheService.class).create();
		// Two minutes of idle time let the services' scheduled work run before anything is
		// checked.
		Phone.idleFor(2 * Constants.minute);
		// The fresh entry stays and its service goes on; the empty forecast store lets its service stop.
		ConditionsCache cache = new ConditionsCache(RuntimeEnvironment.getApplication());
		// A new cache over the same store sees only the current-location row left.
		assertEquals(1, cache.getCount());
		cache.close();
		assertFalse(shadowOf(conditions.get()).isStoppedBySelf());
		assertTrue(shadowOf(forecasts.get()).isStoppedBySelf());
	}
}
