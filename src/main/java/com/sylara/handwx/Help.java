/*
 * Shows the help layout, whose single button finishes the activity and returns to the screen
 * underneath.
 */
package com.sylara.handwx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Lists the storm map's key commands; the button closes it.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		Button close = (Button) findViewById(R.id.help_button);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No result is set, so a caller that started this for a result gets
				// RESULT_CANCELED.
				finish();
			}
		});
	}
}
