/*
 * Runs the app from its launcher activity under Robolectric with native graphics, so views really
 * draw. It follows each screen the current one opens until none is opened. It then writes a PNG of
 * the last screen's window and prints every visible, non-empty text on it.
 */
package com.sylara.handwx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: starts the weather stand-in (stopped again when the run
 * ends), gives the device a GPS fix (-Dhandwx.fix=lat,lon), launches
 * the launcher activity, follows each screen it opens, then saves target/handwx-screen.png and
 * prints the texts on the screen. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandWxStart {

	@Test
	public void start() throws Exception {
		Weather.start();
		// handwx.fix is "lat,lon", for example "47.6062,-122.3321"; without it the fix is Oklahoma
		// City, and a value with no comma fails at fix[1].
		String[] fix = System.getProperty("handwx.fix", "35.4676,-97.5164").split(",");
		Phone.giveFix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
		ActivityController<? extends Activity> top = Phone.launch();
		Phone.idle(3000);
		// Phone.open(top) gives the controller of a screen top has started, or null when there is
		// none; the loop stops at the first null and top is then the last screen reached.
		for (ActivityController<? extends Activity> next = Phone.open(top); next != null; next = Phone.open(top)) {
			top = next;
			Phone.idle(3000);
		}
		View screen = top.get().getWindow().getDecorView();
		// Sized to the decor view as laid out, so the image has the window's size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/handwx-screen.png");
		// PNG is lossless, so the quality of 100 has no effect; target must already exist or
		// FileOutputStream throws.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + top.get().getClass().getSimpleName() + " (target/handwx-screen.png)");
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// Depth-first: a shown TextView with text is printed, and buttons are included because
		// Button extends TextView.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
