/*
 * Opens the about screen by inflating R.layout.about; it keeps no state, handles no input and sets
 * no result for its caller.
 */
package com.sylara.handwx;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the app is and where to get support.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
