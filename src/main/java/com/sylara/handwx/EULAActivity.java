/*
 * Lets the user accept or decline the licence agreement and reports the choice to the activity
 * that started this one for a result.
 */
package com.sylara.handwx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the licence agreement. Accepting stores "wxEULA" false, so onStart of the conditions
 * screen loads from then on; declining returns "wxEULA" true, which closes the app.
 */
public class EULAActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);

		Button yes = (Button) findViewById(R.id.eula_yes);
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(
						Constants.SETTINGS_NAME, MODE_PRIVATE).edit();
				// commit writes synchronously, so the stored flag is already in place when finish
				// returns control to the starting screen.
				editor.putBoolean("wxEULA", false);
				editor.commit();
				// Both buttons return RESULT_OK, so the caller can only tell them apart by the
				// wxEULA extra, not by the result code.
				setResult(RESULT_OK);
				finish();
			}
		});

		Button no = (Button) findViewById(R.id.eula_no);
		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// Declining stores nothing in the settings; the choice is carried only by this
				// result Intent's extra.
				result.putExtra("wxEULA", true);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
