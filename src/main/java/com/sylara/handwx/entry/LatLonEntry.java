/*
 * Collects a latitude and a longitude as text. It checks that each parses as a number within range
 * and returns the typed strings to the caller. Entries are saved and restored across recreation,
 * and Enter or D-pad center moves focus down.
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

public class LatLonEntry extends Activity implements View.OnKeyListener {
	EditText lat;
	EditText lon;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		String latv = null;
		String lonv = null;

		if (icicle != null) {
			latv = icicle.getString("lat");
			lonv = icicle.getString("lon");
		}
		setContentView(R.layout.lat_lon_entry);

		lat = (EditText)findViewById(R.id.lat_entry);
		if (latv != null && !latv.equals(""))
			lat.setText(latv);
		else
			lat.setHint(R.string.lat_label);
		lat.setOnKeyListener(this);

		lon = (EditText)findViewById(R.id.lon_entry);
		if (lonv != null && !lonv.equals(""))
			lon.setText(lonv);
		else
			lon.setHint(R.string.lon_label);
		lon.setOnKeyListener(this);
		Button confirmButton = (Button) findViewById(R.id.lat_lon_entry);
		confirmButton.setOnClickListener(fetch);

	}
	
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// lat and lon are set in onCreate, which runs before any state save.
		Editable latv_e = lat.getText();
		if (latv_e.length() > 0) {
			String latv = lat.getText().toString().trim();
			outState.putString("lat", latv);
		}

		Editable lonv_e = lon.getText();
		if (lonv_e.length() > 0) {
			String lonv = lon.getText().toString().trim();
			outState.putString("lon", lonv);
		}
	}

	private View.OnClickListener fetch = new View.OnClickListener() {
		public void onClick(View v) {
			Intent result = new Intent();
			Editable latv_e = lat.getText();
			// Latitude is checked before longitude, so when both are empty only latitude is
			// selected.
			if (latv_e.length() > 0) {
				String latv = lat.getText().toString().trim();
				Editable lonv_e = lon.getText();
				if (lonv_e.length() > 0) {
					String lonv = lon.getText().toString().trim();
					double dlat = 0.0d;
					try {
						// Text that does not parse selects the field and returns without a result.
						dlat = Double.valueOf(latv);
					}
					catch (Exception e) {
						lat.selectAll();
						return;
					}
					// The range is inclusive: 90 and -90 pass, while 90.5 selects the field.
					if (dlat > 90.0d || dlat < -90.0d) {
						lat.selectAll();
						return;
					}
					double dlon = 0.0d;
					try {
						dlon = Double.valueOf(lonv);
					}
					catch (Exception e) {
						lon.selectAll();
						return;
					}
					// Longitude accepts -180 through 180, so 181 selects the field.
					if (dlon < -180.0d || dlon > 180.0d) {
						lon.selectAll();
						return;
					}
					// The trimmed strings are returned, not the parsed doubles, so 45.50 comes
					// back as 45.50.
					result.putExtra("LATITUDE", latv);
					result.putExtra("LONGITUDE", lonv);
					setResult(RESULT_OK, result);
					finish();
				}
				else
					lon.selectAll();
			}
			else
				lat.selectAll();
		}
	};

    /**
     * Consumes the key-down of Enter or D-pad center and moves focus down; other keys return
     * false.
     */
    @Override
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
