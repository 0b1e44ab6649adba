/*
 * Tests the first start. A fresh launch of the main screen starts the licence screen, and
 * accepting or declining there decides whether the conditions list loads or the app closes. The
 * choice is recorded under "wxEULA" in "HandWxSettings". A third test opens About from the main
 * menu after accepting.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void acceptingTheAgreementLeadsToTheConditionsList() {
		ActivityController<? extends Activity> main = Phone.launch();
		assertTrue(main.get() instanceof CurrentConditionsActivity);
		// open picks up the licence screen that the main screen started on launch.
		ActivityController<? extends Activity> eula = Phone.open(main);
		assertTrue(eula.get() instanceof EULAActivity);
		eula.get().findViewById(R.id.eula_yes).performClick();
		assertTrue(eula.get().isFinishing());
		Phone.back(eula, main);
		assertFalse(main.get().isFinishing());
		// The read defaults to true, so false shows that accepting stored false.
		assertFalse(main.get().getSharedPreferences("HandWxSettings", 0).getBoolean("wxEULA", true));
		// The list now loads instead of asking again.
		assertEquals(null, shadowOf(main.get()).peekNextStartedActivity());
		// The list is on screen, and no further screen was started.
		assertTrue(((CurrentConditionsActivity) main.get()).getListView().isShown());
	}

	@Test
	public void decliningTheAgreementClosesTheApp() {
		ActivityController<? extends Activity> main = Phone.launch();
		ActivityController<? extends Activity> eula = Phone.open(main);
		eula.get().findViewById(R.id.eula_no).performClick();
		Phone.back(eula, main);
		assertTrue(main.get().isFinishing());
		// Declining leaves "wxEULA" reading true, so the next launch asks again.
		assertTrue(main.get().getSharedPreferences("HandWxSettings", 0).getBoolean("wxEULA", true));
	}

	@Test
	public void aboutOpensFromTheMainMenu() {
		ActivityController<? extends Activity> main = Phone.launchAccepted();
		// 17 is the main menu's About item.
		Phone.menu(main.get(), 17);
		ActivityController<? extends Activity> about = Phone.open(main);
		assertTrue(about.get() instanceof AboutActivity);
		TextView support = (TextView) about.get().findViewById(R.id.support_text);
		assertEquals(about.get().getText(R.string.support), support.getText().toString());
	}
}
