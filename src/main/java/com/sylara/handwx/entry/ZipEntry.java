/*
 * Activity that asks for a US ZIP code and returns it to the activity that started it. A valid
 * 5-digit or ZIP+4 entry is cut to its first five digits and returned under the extra "ZIPCODE"
 * with RESULT_OK before the activity finishes; empty or invalid input keeps the activity open with
 * the text selected. Typed text survives recreation through the "zipcode" key in the saved state.
 */
package com.sylara.handwx.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylara.handwx.R;

public class ZipEntry extends Activity implements View.OnKeyListener {
	/**
	 * Looked up again in onSaveInstanceState and in the click handler, because onCreate fills a
	 * local variable of the same name rather than this field.
	 */
	EditText	zip;
	@Override
	protected void onCreate (Bundle icicle) {
		super.onCreate(icicle);

		String zipcode = null;
		if (icicle != null)
			zipcode = icicle.getString("zipcode");

		setContentView(R.layout.zip);

		EditText zip = (EditText) this.findViewById(R.id.zip_entry);
		// Restored text wins; otherwise the field shows the hint.
		if (zipcode != null && !zipcode.equals(""))
			zip.setText(zipcode);
		else
			zip.setHint(getText(R.string.zip_entry_hint));

		zip.setOnKeyListener(this);

		Button confirmButton = (Button) this.findViewById(R.id.zip_entry_button);
		confirmButton.setOnClickListener(fetch);

			}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		zip = (EditText) this.findViewById(R.id.zip_entry);
		if (zip.getText().length() > 0) {
			// Saved only when something was typed, so an empty field falls back to the hint after
			// recreation.
			String zipcode = zip.getText().toString().trim();

			// save the text
			savedInstanceState.putString("zipcode", zipcode);
		}
	}
	public boolean isZipValid(String zip) {
		// check for 5 or 9 digit zip
		String zipCodePattern = "\\d{5}(-\\d{4})?";
		// matches() must cover the whole string: "12345" and "12345-6789" pass, while "1234" or
		// "12345-67" fail.
		return zip.matches(zipCodePattern);
	}
	/** Called when a hard keyboard key is pressed. */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// only process keydown events - ignore keyup
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER: {
					// move focus to the next view below
					view.focusSearch(View.FOCUS_DOWN).requestFocus();
					// Returning true consumes Enter and D-pad center, so they only move focus and
					// are not handled further.
					return true;
				}
			}
		}
		return false;
	}

	private View.OnClickListener fetch = new View.OnClickListener() {
		public void onClick(View arg0) {

			zip = (EditText) ZipEntry.this.findViewById(R.id.zip_entry);
			if (zip.getText().length() > 0) {
				String zipcode = zip.getText().toString().trim();
				if (!isZipValid(zipcode)) {
					zip.selectAll();
				} else {
					// "12345-6789" becomes "12345", so the result always holds five digits.
					if (zipcode.contains("-")) {
						zipcode = zipcode.substring(0, zipcode.indexOf("-"));
					}
					Intent zipIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("ZIPCODE", zipcode);
					zipIntent.putExtras(bundle);

					ZipEntry.this.setResult(RESULT_OK, zipIntent);
// call finish and let parent manage whats next
					finish();
				}
			} else {
				zip.selectAll();
			}
			return;
		}
	};
}
