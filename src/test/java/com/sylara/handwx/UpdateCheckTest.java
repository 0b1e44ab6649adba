/*
 * Checks the version check at launch against the local weather server. With versionCode=2, a
 * dialog offers the update and its positive button starts a view intent to the download link,
 * while default settings show no dialog within the idle time. @After puts the server back on
 * default settings, because Weather.start restarts it only when the settings differ.
 */
package com.sylara.handwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@After
	public void serverBack() {
		Weather.start();
	}

	@Test
	public void aNewerVersionOffersTheUpdateLink() {
		Weather.start("versionCode=2");
		Phone.giveFix(35.4676, -97.5164);
		Activity main = Phone.launchAccepted().get();
		assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getText(R.string.update_available), shadowOf(offer).getTitle());
		assertEquals("A new version of HandWx is available. Would you like to get it now?", shadowOf(offer).getMessage());
		// Clearing the earlier started activities makes the next one read the intent started by
		// the button.
		shadowOf(main).clearNextStartedActivities();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(100);
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost/download?package=com.sylara.handwx", link.getDataString());
	}

	@Test
	public void theSameVersionShowsNothing() {
		Weather.start();
		Phone.giveFix(35.4676, -97.5164);
		Phone.launchAccepted();
		Phone.idle(3000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
