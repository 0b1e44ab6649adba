/*
 * Collects a city and a state and returns them to the calling activity without any lookup.
 * Non-empty fields are saved and restored across recreation; empty ones show hints. The button
 * handler checks the city, then the state, and selects the text of the first empty or unrecognized
 * field. On success it returns CITY and STATE with RESULT_OK. Enter or D-pad center moves focus to
 * the next field.
 */
package com.sylara.handwx.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sylara.handwx.R;
import com.sylara.handwx.util.Util;

public class CityStateEntry extends Activity implements View.OnKeyListener {
	EditText wxCity_entry;
	EditText wxState_entry;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String city = null;
		String state = null;

		// On first launch icicle is null, so both fields show their hints.
		if (icicle != null) {
			city = icicle.getString("city");
			state = icicle.getString("state");
		}
		setContentView(R.layout.city_state);

		wxCity_entry = (EditText)findViewById(R.id.city_state_city_entry);
		if (city != null && !city.equals(""))
			wxCity_entry.setText(city);
		else
			wxCity_entry.setHint(R.string.city_state_city_entry_hint);
		wxCity_entry.setOnKeyListener(this);

		wxState_entry = (EditText)findViewById(R.id.city_state_state_entry);
		if (state != null && !state.equals(""))
			wxState_entry.setText(state);
		else
			wxState_entry.setHint(R.string.city_state_state_entry_hint);
		wxState_entry.setOnKeyListener(this);
		
		Button confirmButton = (Button) findViewById(R.id.city_state_entry_button);
		confirmButton.setOnClickListener(fetch);

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		wxCity_entry = (EditText)findViewById(R.id.city_state_city_entry);
		Editable city_e = wxCity_entry.getText();
		// Empty fields are not saved, so after a restore they are null and the hint is used.
		if (city_e.length() > 0) {
			String city = wxCity_entry.getText().toString().trim();
			outState.putString("city", city);
		}

		wxState_entry = (EditText)findViewById(R.id.city_state_state_entry);
		Editable state_e = wxState_entry.getText();
		if (state_e.length() > 0) {
			String state = wxState_entry.getText().toString().trim();
			outState.putString("state", state);
		}
		
	}

	private View.OnClickListener fetch = new View.OnClickListener() {
		public void onClick(View v) {
			wxCity_entry = (EditText)findViewById(R.id.city_state_city_entry);
			Editable city_e = wxCity_entry.getText();
			if (city_e.length() > 0) {
				// City is lower-cased and then passed through Util.capitalize; state is
				// upper-cased before validation, so STATE is returned in upper case.
				String city = Util.capitalize(wxCity_entry.getText().toString().trim().toLowerCase());
				wxState_entry = (EditText)findViewById(R.id.city_state_state_entry);
				Editable state_e = wxState_entry.getText();
				if (state_e.length() > 0) {
					String state = wxState_entry.getText().toString().trim().toUpperCase();
					// An unknown state has its text selected for retyping, and no result is set.
					if (!States.isStateValid(state))
						wxState_entry.selectAll();
					else {
						Intent result = new Intent();
						result.putExtra("CITY", city);
						result.putExtra("STATE", state);
						setResult(RESULT_OK, result);
						finish();
					}
				}
				else
					wxState_entry.selectAll();
			}
			else
				wxCity_entry.selectAll();
		}
	}; 

    /**
     * Consumes only the key-down of Enter or D-pad center; everything else returns false for
     * normal handling.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Capture carriage return and move on to the next field
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Move to the next field
            	(v.focusSearch(View.FOCUS_DOWN)).requestFocus();
                return true;
			default:
				break;
            }
        }
        return false;
    }

}
